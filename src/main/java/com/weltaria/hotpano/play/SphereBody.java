package com.weltaria.hotpano.play;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import com.weltaria.hotpano.user.HttpChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A sphere seen from its centre, textured with one equirectangular panorama. The image is read on
 * a worker thread (loadResource from a local file, loadResourceNet from a URL) and uploaded as a
 * texture on the next frame; yaw and pitch turn the view.
 */
public class SphereBody extends AbstractBody {
	private static final int STACKS = 32, SLICES = 64;
	private final String path;
	private FloatBuffer vertices, texCoords;
	private ShortBuffer indices;
	private volatile Bitmap bitmap;
	private int texture = 0;
	private volatile float yaw = 0, pitch = 0;

	public SphereBody(String path) {
		this.path = path;
		float[] v = new float[(STACKS + 1) * (SLICES + 1) * 3];
		float[] t = new float[(STACKS + 1) * (SLICES + 1) * 2];
		short[] idx = new short[STACKS * SLICES * 6];
		int vi = 0, ti = 0, ii = 0;
		for (int i = 0; i <= STACKS; i++) {
			double lat = Math.PI * i / STACKS;
			for (int j = 0; j <= SLICES; j++) {
				double lng = 2 * Math.PI * j / SLICES;
				v[vi++] = (float) (Math.sin(lat) * Math.cos(lng));
				v[vi++] = (float) Math.cos(lat);
				v[vi++] = (float) (Math.sin(lat) * Math.sin(lng));
				// Seen from inside, looking ahead (-z), the longitude grows to the right, and u with it,
				// so the image is not mirrored.
				t[ti++] = (float) j / SLICES;
				t[ti++] = (float) i / STACKS;
				if (i < STACKS && j < SLICES) {
					short a = (short) (i * (SLICES + 1) + j), b = (short) (a + SLICES + 1);
					idx[ii++] = a; idx[ii++] = b; idx[ii++] = (short) (a + 1);
					idx[ii++] = b; idx[ii++] = (short) (b + 1); idx[ii++] = (short) (a + 1);
				}
			}
		}
		vertices = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertices.put(v).position(0);
		texCoords = ByteBuffer.allocateDirect(t.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoords.put(t).position(0);
		indices = ByteBuffer.allocateDirect(idx.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indices.put(idx).position(0);
	}

	/** Drags turn the view; the pitch stops at straight up and straight down. */
	public void rotate(float dyaw, float dpitch) {
		yaw = (yaw + dyaw) % 360;
		pitch = Math.max(-90, Math.min(90, pitch + dpitch));
	}

	@Override
	public void onCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// A new GL context holds no textures, so the image is uploaded again.
		texture = 0;
	}

	@Override
	public void render(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if (texture == 0) {
			Bitmap b = bitmap;
			if (b == null || b.isRecycled()) {
				return;
			}
			// loadTexture recycles what it uploads: a copy goes up, so a new GL context gets the image too.
			texture = loadTexture(gl, b.copy(b.getConfig(), false));
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glRotatef(pitch, 1, 0, 0);
		gl.glRotatef(yaw, 0, 1, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawElements(GL10.GL_TRIANGLES, STACKS * SLICES * 6, GL10.GL_UNSIGNED_SHORT, indices);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/** Reads the local image file. */
	@Override
	public void loadResource(final IResourceLoadListener listener) {
		new Thread() {
			public void run() {
				InputStream in = null;
				try {
					File f = new File(path);
					listener.setTotalSize((int) f.length());
					in = new FileInputStream(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
				read(in, listener);
			}
		}.start();
	}

	/** Downloads the image from its URL. */
	@Override
	public void loadResourceNet(final IResourceLoadListener listener) {
		new Thread() {
			public void run() {
				read(new HttpChannel().downLoad(path), listener);
			}
		}.start();
	}

	private void read(InputStream in, IResourceLoadListener listener) {
		Bitmap b = null;
		if (in != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while (listener.isActive() && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					listener.setLoadedSize(out.size());
				}
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Config.RGB_565;
				byte[] data = out.toByteArray();
				b = resize(BitmapFactory.decodeByteArray(data, 0, data.length, o));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!listener.isActive()) {
			if (b != null) {
				b.recycle();
			}
			return;
		}
		bitmap = b;
		listener.compled(this, b != null);
	}

	@Override
	public void destroy() {
		Bitmap b = bitmap;
		bitmap = null;
		if (b != null) {
			b.recycle();
		}
	}
}
