// Stand-in for zbar's net.sourceforge.zbar.Symbol (zbar can't be had here): one decoded code,
// its symbology type and its text.
package net.sourceforge.zbar;

public class Symbol {
	public static final int EAN13 = 13;
	public static final int QRCODE = 64;
	public static final int CODE128 = 128;

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
