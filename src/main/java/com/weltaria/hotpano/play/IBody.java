/*
 * Defines a drawable GL object: setup and render calls on a GL10, texture loading from a URI or
 * resource id, a Context pair, teardown, and resource loading that reports to a listener.
 */
package com.weltaria.hotpano.play;

import android.content.Context;
import android.net.Uri;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface IBody {
	public void render(GL10 gl);
	public void onCreated(GL10 gl,EGLConfig config);
	public int loadTexture(GL10 gl,Uri imgUrl);
	public int loadTexture(GL10 gl, int id);  
	public Context getContext();
	public void setContext(Context context);
	public void destroy();
	public void loadResource(IResourceLoadListener listener);
}
