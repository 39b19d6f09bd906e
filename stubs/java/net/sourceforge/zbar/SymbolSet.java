// Stand-in for zbar's net.sourceforge.zbar.SymbolSet (zbar can't be had here): the codes found
// by the last ImageScanner.scanImage.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	final List<Symbol> symbols = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
