// Stand-in for zbar's net.sourceforge.zbar.ImageScanner (zbar can't be had here). It hands the
// decoding of a Y800 frame (its first width*height bytes are the grey values) on to zxing core,
// looking for QR, CODE128 and EAN-13 codes (zbar reads all three by default). The density
// settings are accepted; zxing picks its own.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found; getResults then holds them. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
				image.height, 0, 0, image.width, image.height, false);
		try {
			Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			int type = r.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Symbol.QRCODE
					: r.getBarcodeFormat() == BarcodeFormat.EAN_13 ? Symbol.EAN13 : Symbol.CODE128;
			results.symbols.add(new Symbol(type, r.getText()));
		} catch (NotFoundException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
