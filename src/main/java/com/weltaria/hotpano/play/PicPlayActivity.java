/*
 * Sets up the title bar buttons from the extras, then builds a SphereBody from the image path and
 * hands it to renderView's renderer. It also starts loading the image on the body's worker thread.
 * Drags feed rotate(), and the renderer draws the body each frame on the GL thread. The loader
 * reports back through an IResourceLoadListener whose isActive reads the active flag, so
 * destroying the screen stops a pending load.
 */
package com.weltaria.hotpano.play;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays one panorama. Extras: "url" (a local thumbnail path, or the community image URL), "name",
 * "net" (true for a community panorama) and "local" (true while a local one is not uploaded).
 * The full image textures a SphereBody drawn in renderView; a drag turns the view.
 */
public class PicPlayActivity extends Activity {
	/**
	 * Request code that ties the rename result back in onActivityResult.
	 */
	private static final int EDIT_NAME = 1;
	private HotApplication app;
	private GLSurfaceView renderView;
	private TextView title, loading;
	private Button left, edit, upload;
	private SphereBody body;
	private String url;
	/**
	 * Read by the loader thread through isActive(). It is set false in onDestroy so a load still
	 * running discards its image.
	 */
	private boolean active = true;
	private float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_play);
		app = (HotApplication) getApplication();
		renderView = (GLSurfaceView) findViewById(R.id.renderView);
		title = (TextView) findViewById(R.id.title);
		loading = (TextView) findViewById(R.id.playdownload);
		left = (Button) findViewById(R.id.left);
		edit = (Button) findViewById(R.id.editname);
		upload = (Button) findViewById(R.id.right);

		url = getIntent().getStringExtra("url");
		boolean net = getIntent().getBooleanExtra("net", false);
		title.setText(getIntent().getStringExtra("name"));
		// Only a local panorama is renamed, and only one not yet uploaded is uploaded.
		edit.setVisibility(net ? View.GONE : View.VISIBLE);
		// Visible only when net is false and "local" is true.
		upload.setVisibility(!net && getIntent().getBooleanExtra("local", false) ? View.VISIBLE : View.GONE);

		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PicPlayActivity.this, EditNameActivity.class);
				// The rename screen receives the thumbnail path, not the full image path.
				i.putExtra("url", url);
				startActivityForResult(i, EDIT_NAME);
			}
		});
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A user who is not signed in gets a toast and stays on this screen.
				if (!app.isOnline()) {
					Toast.makeText(PicPlayActivity.this, R.string.play_nologgin, Toast.LENGTH_LONG).show();
					return;
				}
				Intent i = new Intent(PicPlayActivity.this, UploadActivity.class);
				i.putExtra("url", url);
				startActivity(i);
			}
		});

		// A local panorama plays its full image, kept beside the thumbnail in Images.
		body = new SphereBody(net ? url : url.replace("/Thumbs/", "/Images/"));
		body.setContext(this);
		renderView.setRenderer(new GLSurfaceView.Renderer() {
			// These renderer callbacks run on the GL thread, not the UI thread.
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				body.onCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				// 70 degrees vertical field of view. The near plane (0.1) and far plane (10)
				// enclose SphereBody's unit-radius sphere seen from its centre. Math.max keeps a
				// zero height from dividing by zero.
				GLU.gluPerspective(gl, 70, (float) width / Math.max(1, height), 0.1f, 10f);
			}

			public void onDrawFrame(GL10 gl) {
				body.render(gl);
			}
		});
		renderView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_MOVE) {
					// Turns 0.2 degrees per pixel: a 100 px drag to the left adds 20 to the yaw.
					body.rotate((lastX - e.getX()) * 0.2f, (lastY - e.getY()) * 0.2f);
				}
				// Updated on every event, including the touch-down, so the first move is measured
				// from where the finger landed.
				lastX = e.getX();
				lastY = e.getY();
				return true;
			}
		});

		loading.setVisibility(View.VISIBLE);
		IResourceLoadListener listener = new IResourceLoadListener() {
			// Size reports are ignored; no progress is shown.
			public void setTotalSize(int totalSize) {
			}

			public void setLoadedSize(int loadedSize) {
			}

			public void compled(IBody b, final boolean success) {
				// compled is called on the loader thread, so view changes are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// On failure the loading text stays, and nothing is drawn.
						if (success) {
							loading.setVisibility(View.GONE);
						}
					}
				});
			}

			public boolean isActive() {
				return active;
			}
		};
		if (net) {
			body.loadResourceNet(listener);
		} else {
			body.loadResource(listener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The rename screen returns the new name in its "name" extra.
		if (requestCode == EDIT_NAME && resultCode == RESULT_OK && data != null) {
			title.setText(data.getStringExtra("name"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView must be told of pause and resume so its GL thread stops and restarts with
		// the activity.
		renderView.onResume();
	}

	@Override
	protected void onPause() {
		renderView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared before destroy() so a load finishing later drops its bitmap instead of storing
		// it.
		active = false;
		body.destroy();
		super.onDestroy();
	}
}
