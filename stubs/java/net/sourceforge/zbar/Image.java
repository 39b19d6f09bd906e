// Stand-in for zbar's net.sourceforge.zbar.Image (zbar can't be had here): a frame of the given
// size holding the bytes that ImageScanner reads; the format CameraCodeActivity gives is "Y800"
// (8-bit grey), the only one it reads.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
