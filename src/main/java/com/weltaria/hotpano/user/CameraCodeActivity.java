/*
 * Shows a portrait camera preview with a framed scan area, decodes each preview frame with ZBar,
 * and sends an accepted CODE128 or QR value to the account service for activation. The preview
 * callback stops the preview as soon as the scanner finds any symbol. It then either restarts
 * scanning or starts the miniActivate task with the decoded text. That task runs the activation
 * off the main thread, reports the outcome, and posts to update2, which closes the screen. onPause
 * releases the camera and onResume opens a new one with a new preview view.
 */
package com.weltaria.hotpano.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.UserActivity;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;

public class CameraCodeActivity extends AbstractLoginActivity{
	private Camera mCamera;
	private HotApplication app;
	 private Handler autoFocusHandler;
	 private SVDraw svd;
	 private AccountService accountService = new AccountService();
    TextView scanText;
    Button scanButton;
    public Handler update2;
    ImageScanner scanner;
    
    /**
     * Ends up true only when the last symbol of a scan is CODE128 or QR; it decides whether
     * activation starts.
     */
    private boolean barcodeScanned = false;
    /**
     * Guards doAutoFocus. It is cleared before the camera is released or the preview stops, so a
     * queued focus request does not touch a released camera.
     */
    private boolean previewing = true;
    
    static {
        // Loads the native iconv library before any ImageScanner is created, since the ZBar
        // Android bindings depend on it.
        System.loadLibrary("iconv");
    } 
    private String code;
    private CameraPreview mPreview;
   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        app =(HotApplication)getApplication();       
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 makes ZBar scan only every third line in each direction, trading some
        // accuracy for speed on each frame.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview is added before svd so that the overlay frame sits above the camera image.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        int height = getWindowManager().getDefaultDisplay().getHeight();
        int width =getWindowManager().getDefaultDisplay().getWidth();
        // Arguments follow SVDraw's (height, width) order; the overlay uses them to place its
        // frame.
        svd =new SVDraw(this,height,width);
        FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
        preview.addView(svd);
        scanText = (TextView)findViewById(R.id.scanText);

        scanButton = (Button)findViewById(R.id.ScanButton);
        // Created here on the main thread, so its messages, and the finish() they trigger, run on
        // that thread even when sent from the background task.
        update2=new updateview2();
        scanButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	 finish();
            }
        });
       
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume opens the camera again, with a new preview for it.
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCamera == null) {
            // Drops any focus request still queued for the released camera before the new camera
            // starts its own cycle.
            autoFocusHandler.removeCallbacks(doAutoFocus);
            mCamera = getCameraInstance();
            previewing = true;
            FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
            preview.removeView(mPreview);
            mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
            // Index 0 puts the new preview under the svd overlay, keeping the frame visible.
            preview.addView(mPreview, 0);
        }
    }

	/** A safe way to get an instance of the Camera object. */
	@SuppressLint("NewApi")
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
			// Camera.open() returns null on a device with no back-facing camera; the loop then
			// opens a front-facing one. Any exception leaves null, so callers get null rather than
			// an exception.
			if (c == null) {

				int cameraCount = 0;
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				cameraCount = Camera.getNumberOfCameras();
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					Camera.getCameraInfo(camIdx, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						c = Camera.open(camIdx);
					}
				}
			}
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			
		}
		return c; // returns null if camera is unavailable
	}
    private void releaseCamera() {
        if (mCamera != null ) {
            // Cleared first so that doAutoFocus stops before the camera goes away. The callback is
            // detached so that no frame arrives after release.
            previewing = false;
        	mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Runnable doAutoFocus = new Runnable() {
            public void run() {
            // Skips focusing while no preview runs, which also ends the one-second focus loop
            // until previewing is set again.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
            }
    };
	
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            
            // Y800 is 8-bit grayscale. ZBar reads the first width*height bytes of the frame, which
            // in the default preview format are its luminance plane.
            Image barcode2 = new Image(size.width, size.height, "Y800");
            barcode2.setData(data);
    
            // scanImage returns the number of symbols found, so 0 means the next frame is tried.
            int result = scanner.scanImage(barcode2);
                
            if (result != 0) {
                // Any find stops the preview and frame delivery at once, so later frames cannot
                // start a second activation while this result is handled.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
              
               SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                	Log.d("", "tyep "+sym.getType());
                	// Only CODE128 and QR codes are accepted and sent to activation; any other
                	// symbol restarts preview and focusing.
                	if(sym.getType()==Symbol.CODE128||sym.getType()==Symbol.QRCODE){
                		code=sym.getData().toString();
                	 scanText.setText(sym.getType()+" barcode 1 result "+ sym.getData() ); 
                   barcodeScanned=true;
                	}
                	else
                	{
                        barcodeScanned = false;
                        scanText.setText("Scanning...");
                        mCamera.setPreviewCallback(previewCb);
                        mCamera.startPreview();
                        previewing = true;
                        mCamera.autoFocus(autoFocusCB);
                	}
                }
                
                // When a scan yields several symbols, only the value and flag left by the last one
                // count here.
                if (barcodeScanned)
                    new  miniActivate (CameraCodeActivity.this).execute(code);
    
            }
        }
       };

   
    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus, successful or not, schedules the next one in one second, so
            // focusing repeats while previewing.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Runs the activation for a scanned code. It is built with this activity as a weak target and
     * executed with the code as its only parameter.
     */
    class miniActivate extends NetworkWeakAsyncTask<Object,Void,Void,CameraCodeActivity>{

	     public miniActivate(CameraCodeActivity target) {
			super(target);
		}
 

			@Override
		    protected Void doTask(CameraCodeActivity target, Object... params) {
		    	String code = (String) params[0];
		    	IResult result =accountService.activate(code, app.getAccountID());
		    	
		    	// On success the response Data, kept as raw JSON text, is stored as the account's
		    	// lens list. A broadcast whose action is the UserActivity class name, with type 0,
		    	// tells that screen to refresh.
		    	if(result.getRetState()==HttpResult.SUCCESS){
		    		try {
						target.saveAccountLens(result.getJsonArray().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		
					 //通知主页面更新
		        	Intent i=new Intent();
		            i.setAction(UserActivity.class.getName());
                    i.putExtra("type", 0);
		            sendBroadcast(i);
					target.toast(getString(R.string.user_activation_sucess));
		    	}else{
		    		// Only FAIL shows the server message; other states end silently.
		    		switch(result.getRetState()){
		    		case HttpResult.FAIL:
		    			target.toast(result.getMessage());
		    			break;
		    		}
		    	}
		    	Handler update2= CameraCodeActivity.this.update2;
		        Message msg = new Message();
		        msg.what = 0;
		        // Posted whatever the state, so the activity finishes after each attempt that gets
		        // this far. An exception from activate skips this step, because
		        // NetworkWeakAsyncTask catches it.
		        update2.sendEmptyMessage(0);
				return null;
			}
	 }
    /**
     * Closes the activity on any message it receives.
     */
    class updateview2 extends Handler{

		@Override
		public void handleMessage(Message msg) {
			finish();
			super.handleMessage(msg);
		}
    }

}
