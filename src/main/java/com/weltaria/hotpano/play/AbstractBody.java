/*
 * Turns raw image resources into OpenGL ES 1.x textures and gives IBody empty defaults for
 * everything else. loadTexture(gl, id) calls loadBitmap, which reads the resource through context
 * as RGB_565 and passes it to resize. resize scales each side down to a power of two.
 * loadTexture(gl, bitmap) then uploads the result and recycles it. setContext must be called
 * before any resource-id load.
 */
package com.weltaria.hotpano.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractBody implements IBody{
	/**
	 * Set only through setContext and read by loadBitmap, so a null here fails the first
	 * resource-id texture load.
	 */
	protected Context context;
	@Override
	public void render(GL10 gl) {
		
	}
	
	public void onCreated(GL10 gl,EGLConfig config){
		
	}
	
	@Override
	public int loadTexture(GL10 gl, Uri uri) {
	
		// No texture is created for a URI here; the result is always 0.
		return 0;
	}
	
	@Override
	public int loadTexture(GL10 gl,int id){
		// The bitmap is already power-of-two sized by loadBitmap, and the overload below recycles
		// it after upload.
		Bitmap bitmap=this.loadBitmap(id);
		return this.loadTexture(gl, bitmap);
	}
	
	/**
	 * Needs a current GL context on the calling thread. Creates one texture name, sets nearest
	 * minify, linear magnify, edge clamping and replace mode, uploads level 0 and returns the
	 * name.
	 */
	protected int loadTexture(GL10 gl,Bitmap bitmap){
		int [] textures=new int[1];
		gl.glGenTextures(1, textures, 0);;
		gl.glBindTexture(GL10.GL_TEXTURE_2D,textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is recycled once its pixels are on the GPU, so callers must not touch the
		// passed bitmap afterwards.
		bitmap.recycle();
		
		return textures[0];
	}
	
	/**
	 * Copies the w by h region at (x, y) into a new RGB_565 bitmap at the origin. Source and
	 * target rectangles are the same size, so nothing is scaled.
	 */
	protected Bitmap cut(Bitmap bitmap, int x, int y, int w, int h) {
		bitmap.getConfig();
		Bitmap padded = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(padded);
		Rect rect = new Rect();
		rect.left = x;
		rect.top = y;
		rect.right = rect.left + w;
		rect.bottom = rect.top + h;
		
		Rect rect2 = new Rect();
		rect2.left = 0;
		rect2.top = 0;
		rect2.right = rect2.left + w;
		rect2.bottom = rect2.top + h;
		canvas.drawBitmap(bitmap, rect, rect2, null);
		return padded;
	}
	
	protected Bitmap resize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		try {
			// A side that is already a power of two is kept; any other side is rounded down by
			// prevPowerOf2.
			boolean flag = !isPowerOf2(w) || !isPowerOf2(h);
			if (flag) {
				// Example: 600 by 300 becomes 512 by 256.
				int w2 = prevPowerOf2(w);
				int h2 = prevPowerOf2(h);
				
				Config config=bitmap.getConfig();
				
				Log.i("bitmap size", w + " " + h + " " + w2 + " " + h2);
				if (config == null) {
					config = Config.RGB_565;
				}
				// Large sources (at least 512 by 512 pixels) always use RGB_565, the two-byte
				// format, whatever the source format.
				if (w * h >= 512 * 512)
					config = Config.RGB_565;
				Bitmap tmp = Bitmap.createBitmap(w2, h2, config);
				Canvas canvas = new Canvas(tmp);
				Rect rect = new Rect();
				rect.left = 0;
				rect.top = 0;
				rect.right = rect.left + w;
				rect.bottom = rect.top + h;
				
				Rect rect2 = new Rect();
				rect2.left = 0;
				rect2.top = 0;
				rect2.right = rect2.left + w2;
				rect2.bottom = rect2.top + h2;
				// The whole source is drawn into the smaller target, so the image is scaled down,
				// not cropped.
				canvas.drawBitmap(bitmap, rect, rect2, null);
				// The original is recycled here, so the caller gets back a different object from
				// the one it passed in.
				bitmap.recycle();
				bitmap = tmp;
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;

	}
	
	protected Bitmap loadBitmap(int id){
		InputStream in=context.getResources().openRawResource(id);
		Bitmap bitmap = null;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes at full resolution; any shrinking is left to resize.
			o.inSampleSize = 1;
			o.inPreferredConfig=Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(in, null, o);
				
			bitmap = resize(bitmap);

		}
		finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;

	}
	
	
	 /**
	  * For positive num, -num & num keeps only the lowest set bit, which equals num only when a
	  * single bit is set. Example: 12 gives 4, so false; 8 gives 8, so true.
	  */
	 public static boolean isPowerOf2(int num) {
		return (-num & num) == num;
	}

	/**
	 * Lowers i by one, copies its highest set bit into every lower bit, then adds one. Example:
	 * 600 becomes 599, spreads to 1023 and returns 1024. An exact power such as 512 returns
	 * itself.
	 */
	public static int nextPowerOf2(int i) {
		int n = 1;
		i--;
		i |= i >>> 16;
		i |= i >>> 8;
		i |= i >>> 4;
		i |= i >>> 2;
		i |= i >>> 1;
		return n + i;
	}
	/**
	 * Example: 600 has next power 1024, halved to 512. An exact power such as 256 is returned
	 * unchanged.
	 */
	public static int prevPowerOf2(int i){
		return isPowerOf2(i)?nextPowerOf2(i):nextPowerOf2(i)>>1;
	}

	@Override
	public Context getContext() {
		
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context=context;
	}
	
	public void destroy(){
		
	}

	@Override
	public void loadResource(IResourceLoadListener listener) {
		
	}
	
	public void loadResourceNet(IResourceLoadListener listener)
	{
		
	}
}
