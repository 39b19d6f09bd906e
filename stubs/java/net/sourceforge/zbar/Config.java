// Stand-in for zbar's net.sourceforge.zbar.Config (zbar can't be had here): the scanner
// settings CameraCodeActivity passes to ImageScanner.setConfig.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
