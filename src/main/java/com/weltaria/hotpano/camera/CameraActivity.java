/*
 * Guides a user through a panorama capture of four shots by tracking device orientation and moving
 * on-screen markers toward the next shooting pose. The inner MyRenderer turns each rotation-vector
 * sensor event into pitch, yaw and roll in degrees and passes them to captureLoc and
 * captureLocMove. Those methods reposition the marker views and enable the shutter. Once the pose
 * is held after the first shot, they queue the takePic runnable, which calls PanoCamera. The shot
 * count in picount drives the progress labels, the leave dialog and the database record written in
 * onDestroy, unless the dialog's confirm path cleared close.
 */
package com.weltaria.hotpano.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.DatabaseHelper;
import com.weltaria.hotpano.view.RotateImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("NewApi")
public class CameraActivity extends Activity {
	public static HotApplication app;// 提供全局应用上下文
	public  Preview preview;
	public ProgressBar progress;
	public  ImageView ivquan2;
	public  ImageView ivquan3;
	private Button left;
	private Button rihgt;
	private ImageView iv_fanxiang;
	private ImageView buttonClick;
	private TextView textNum;
	private TextView textStab;
	private ImageView buttonback;
	private ImageView help;
	private AnimationDrawable animDance;
	private boolean isone=true;
	private RotateImageView ivquan;
	private RotateImageView imgTips;
	private ImageView line;
	private  ImageView image_bg;
	private MyRenderer mRenderer;
	private SensorManager mSensorManager;
	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null outside that span.
	 */
	static CameraActivity m_instance ;
	int picount=1;
	boolean canTake=true;
	boolean canStart=true;
	private boolean close= true;
	private Handler myHandler= new Handler();
	/**
	 * Yaw in degrees at the moment the last shot was triggered; captureLocMove measures the turn
	 * toward the next shot from it.
	 */
	private double yaw2;
	/**
	 * Last yaw seen while pitch and roll were both inside tolerance; copied into yaw4 when the
	 * shutter button starts a capture, and imgTips is rotated by yaw4 minus the current yaw.
	 */
	private double yaw3;
	private double yaw4;

	/**
	 * Posted with a one-second delay by takePic(p, y, r) and removed by removeHandler if the pose
	 * drifts, so a shot fires only after the pose has been held for that second.
	 */
	Runnable takePic = new Runnable()
	{   
		public void run()
		{      yaw2=mRenderer.y;
		PanoCamera.instance().takePicture();
		}
	};

	public static CameraActivity instance(){
		return m_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		android.view.Window window =this.getWindow();
		window.setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.camera);


		app = (HotApplication) getApplication();// 获得全局应用上下文

		m_instance = this;
		PanoCamera.instance().setWindowManager((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		PanoCamera.instance().setContentResolver(getContentResolver());
		left=(Button) this.findViewById(R.id.left);
		iv_fanxiang=(ImageView) this.findViewById(R.id.fanxiang);
		rihgt=(Button) this.findViewById(R.id.right);
		help=(ImageView) this.findViewById(R.id.camera_help);
		buttonback=(ImageButton) this.findViewById(R.id.buttonback);
		textNum= (TextView) this.findViewById(R.id.textnum);
		textStab= (TextView) this.findViewById(R.id.tvtixing);
		progress = (ProgressBar) this.findViewById(R.id.progress);
		ivquan = new RotateImageView(this);
		imgTips = new RotateImageView(this);
		ivquan2 = new ImageView(this);  
		ivquan3 = new ImageView(this);  
		ivquan.setImageResource(R.drawable.imagecaptureflash1);
		ivquan2.setImageResource(R.drawable.imagecapturelocflag);
		ivquan3.setImageResource(R.drawable.imagecaptureflash);
		imgTips.setImageResource(R.drawable.radarvisual);
		ivquan2.setVisibility(View.INVISIBLE);
		imgTips.setVisibility(View.GONE);


		ivquan3.setVisibility(View.GONE);

		// The preview size is set later in onResume through setPreviewRT, not here.
		preview = (Preview) this.findViewById(R.id.preview);

		line = new ImageView(this);
		image_bg = new ImageView(this);
		image_bg.setImageResource(R.drawable.imagecapturebg);
		image_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_TOP, R.id.test);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		line.setImageResource(R.drawable.profile_line);
		image_bg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		((RelativeLayout) findViewById(R.id.nr)).addView(line, lp);
		((RelativeLayout) findViewById(R.id.nr)).addView(image_bg);
		// Adds ivquan3, ivquan2 and ivquan in that order, so ivquan is drawn on top.
		addCapture();

		buttonClick=(ImageButton)this.findViewById(R.id.buttonClick);
		buttonClick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// canStart is never set back in this class, so the button can start only one capture.
				// Later shots come from the timed auto-capture.
				if (canTake&&canStart){
					canTake = false;
					canStart=false;

					progress.setVisibility(View.VISIBLE);
					yaw4=yaw3;  

					yaw2=mRenderer.y;
					PanoCamera.instance().takePicture();
				}

			}
		});

		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (picount>1) {
					creteDialog();
				} else finish();	

			}
		});
		buttonback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (picount>1) {
					creteDialog();
				} else finish();		
			}
		});

		rihgt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String language = Locale.getDefault().getLanguage();
				String	country = Locale.getDefault().getCountry();
				// The alternate help animation is used only when the language is not "zh" and the
				// country is not "CN".
				if (!language.equals("zh")&&!country.equals("CN")) {
					help.setBackgroundResource(R.anim.camera_help_es);	
				}else {
					help.setBackgroundResource(R.anim.camera_help);
					}  
				animDance = (AnimationDrawable) help.getBackground();  
				help.setVisibility((View.VISIBLE));
				animDance.start();		
			}
		});
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				help.setVisibility((View.GONE));
				animDance=null;
				help.setBackgroundDrawable(null);
			}
		});
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// Built after mSensorManager is assigned because its constructor looks up the
		// rotation-vector sensor through that field.
		mRenderer = new MyRenderer();


	}


	//显示参考图
	private void captureLoc(double p, double y, double r){
		// Moves the ivquan marker vertically by 1.5 pixels per degree of pitch. Example:
		// thetop=100 and p=2 give top=97.
		int top;
		int bottom;
		int left;
		int right;
		// The base rectangle is recorded once, on the first call after ivquan has been laid out
		// (getLeft() not 0). Until then the method returns without moving anything. captureLocMove
		// uses the same base, which stays 0 until it is recorded.
		if(isone&&ivquan.getLeft()!=0){
			theleft=ivquan.getLeft();
			thetop=ivquan.getTop();
			theright=ivquan.getRight();
			thebottom=ivquan.getBottom();
			isone=false;
		}
		else if(isone) return;
		left=theleft;
		top=(int) (thetop-1.5*p);
		right=theright;
		bottom=(int) (thebottom-1.5*p);

		// Level means |p|<4 and |r|<6. Any other pose cancels a queued shot through removeHandler
		// and shows the stability hint.
		if(Math.abs(p)<4){


			if(Math.abs(r)<6){
			ivquan.layout(theleft, thetop, theright, thebottom);
			textStab.setVisibility((View.GONE));
			yaw3=y;
			}
			else {	
				removeHandler();
				ivquan.layout(left, top, right, bottom);
				textStab.setVisibility((View.VISIBLE));
			}
		}	else  {
			removeHandler();
			ivquan.layout(left, top, right, bottom);
			textStab.setVisibility((View.VISIBLE));
		}

		imgTips.setDegree((int)(yaw4-y));
		ivquan.setDegree((int)r);	
		takePic(p, r);	

	}

	private int theleft;
	private int thetop;
	private int theright;
	private int thebottom;


	/**
	 * Places ivquan2 horizontally at 1.5 pixels per degree, relative to a target 90 degrees of yaw
	 * past yaw2. Example: yaw2=10 and y=100 give yy=-90, so the offset is 1.5*(90-90)=0 and the
	 * marker sits on the base rectangle.
	 */
	private void captureLocMove(double p, double y, double r){
		// Unwraps across the ±180 seam. Example: yaw2=170 and y=-170 become y=190, so yaw2-y=-20
		// instead of 340.
		if(yaw2>90&&y<-90) y=360+y;
		double yy;
		int top;
		int bottom;
		int left;
		int right;
		// A difference of 90 or more is shifted down by 360. Example: yaw2=100 and y=5 give 95, so
		// yy=-265.
		if((yaw2-y)<90) yy=yaw2-y;else yy=yaw2-y-360;


		left=(int) (theleft+1.5*(90+yy));
		top=thetop;
		right=(int) (theright+1.5*(90+yy));
		bottom=thebottom;


		// The aligned test uses yaw2-y+90 directly, not yy, and the same value is passed to
		// takePic as its yaw argument.
		if(Math.abs(p)<4&&Math.abs(yaw2-y+90)<4){
			if(Math.abs(r)<6)	ivquan2.layout(theleft, thetop, theright, thebottom);
			else {
				removeHandler();
				ivquan2.layout(left, top, right, bottom);
			}	
		}	else  {
			removeHandler();
			ivquan2.layout(left, top, right, bottom);
		}

		takePic(p, yaw2-y+90, r);

	}

	@SuppressWarnings("deprecation")
	private void takePic(double p, double r ) {
		boolean is = Math.abs(p) < 4 && Math.abs(r) < 6;
		if (is) {
			buttonClick.setClickable(true);
			buttonClick.setBackgroundResource(R.drawable.imagecapturetoolimagecaph);
		}
		else {
			buttonClick.setClickable(false);
			buttonClick.setBackgroundResource(R.drawable.imagecapturetoolimagecapdis);
		}
	}
	
	private void takePic(double p, double y, double r ) {
		// picount != 1 means this auto-capture never starts the sequence; the first shot comes
		// from the shutter button. canTake stays false after queueing until removeHandler runs, so
		// a held pose queues at most one runnable.
		if (Math.abs(p) < 4 && Math.abs(y) < 4 && Math.abs(r) < 6 && picount != 1&&canTake){
			canTake = false;
			// 显示进度条
			progress.setVisibility(View.VISIBLE);
		
			myHandler.postDelayed(takePic, 1000);
		}
	}
	/**
	 * Hides the progress bar, cancels a pending takePic runnable and re-arms canTake. It is called
	 * on every out-of-tolerance sensor update and on pause and stop.
	 */
	private void removeHandler() {
		progress.setVisibility(View.GONE);
		myHandler.removeCallbacks(takePic);
		canTake=true;
	}

	/**
	 * Counts a finished shot and updates the counter label and radar image. picount starts at 1,
	 * so the first call makes it 2 and shows "1/4". The last branch is reached only from picount 5
	 * on, because 4 is matched just before it.
	 */
	public  void takePicture()
	{

		ivquan2.setVisibility((View.VISIBLE));
		picount++;
		if(picount==2) {
			imgTips.setVisibility((View.VISIBLE));	
			textNum.setText("1/4");


			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual1);
		}else if(picount==3) {

			textNum.setText("2/4");
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual2);
		}
		else if(picount==4){

			textNum.setText("3/4");
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual3);
		} 
		else if(picount>=4){	
			textNum.setText("4/4");
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual4);
		}
	}

	private void addCapture(){
		RelativeLayout.LayoutParams lp1 =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_TOP, R.id.test);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		((RelativeLayout) findViewById(R.id.nr)).addView(ivquan3, lp1);
		((RelativeLayout) findViewById(R.id.nr)).addView(ivquan2, lp1);
		((RelativeLayout) findViewById(R.id.nr)).addView(ivquan, lp1);

		RelativeLayout.LayoutParams lp2 =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, R.id.fanxiang);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, R.id.fanxiang);
		((RelativeLayout) findViewById(R.id.mian)).addView(imgTips, lp2);
	}
	/**
	 * Replaces the preview's width and height in its existing RelativeLayout params.
	 */
	public  void setPreviewRT(int w,int h){
		RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) preview.getLayoutParams(); //取预览控件当前的布局参数

		linearParams.width = w;

		linearParams.height =h;

		preview.setLayoutParams(linearParams); //使设置好的布局参数应用到预览控件

	}

	@Override
	protected void onStart() {


		super.onStart();
	}
	@Override
	protected void onPause() {

		// The camera is released on pause and reopened in onResume, and a shot still waiting for
		// the pose to be held is dropped; the next held pose queues a new one. Sensor updates stop
		// only in onStop, which drops a shot queued meanwhile.
		removeHandler();
		PanoCamera.instance().release();

		super.onPause();
	}

	@Override
	protected void onStop() {
		mRenderer.stop();
		removeHandler();
		super.onStop();
	}

	@Override
	protected void onResume() {
		int w= getWindowManager().getDefaultDisplay().getWidth();
		// Gives the preview a 3:4 portrait shape from the display width. Example: width 1080 gives
		// height 1440.
		setPreviewRT(w, (int) (w*1.3333334f));

		// Sensor updates start before the camera opens. onPause releases the camera, but updates
		// continue until onStop.
		mRenderer.start();
		PanoCamera.instance().open();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Records the capture only when at least one shot was taken and the discard path in
		// creteDialog did not clear close. The record uses the timestamp held by PanoCamera.
		if (close&&picount>1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			filename2= Environment.getExternalStorageDirectory().toString()+"/HotPano/Thumbs/"+"Photo_"+sdf.format(PanoCamera.m_instance.time);
			// Skips the 8 characters of "/Thumbs/", so imageName is "Photo_" followed by the
			// formatted time.
			String imageName = filename2.substring(filename2.indexOf("/Thumbs/")+8, (filename2.length()));
			String createTime=sdf2.format(PanoCamera.m_instance.time);
			ContentValues values = new ContentValues();
			values.put("panoName", imageName);
			values.put("thumbnailUrl", filename2+".jpg");
			values.put("createTime", createTime);
			values.put("lat", app.getLat()+"");
			values.put("lng", app.getLng()+"");
			values.put("lensType", app.getLensType());
			values.put("isCollected", "0");
			values.put("type", 0);
			values.put("album", -1);
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
			helper.insert(values);
			helper.close();
			// Signals the local list through a message on its update handler so it can refresh
			// after the insert.
			LocalActivity.getinstance().update.sendEmptyMessage(0);
		}
		m_instance =null;		
		mRenderer=null;
		preview =null;
		animDance=null;
		help.setBackgroundDrawable(null);
		image_bg.setImageBitmap(null);
		setContentView(R.layout.null_view);
		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first back press of a key repeat is handled here, and it is consumed by
		// returning true. Other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (picount>1) {
				creteDialog();
			} else finish();		
		} else
			flag = super.onKeyDown(keyCode, event);
			return flag;
	}
	private String filename;
	private String filename2;
	/**
	 * The button labeled as cancel closes only the dialog. The other button deletes the fish-eye
	 * files numbered 1 to 3 and the thumbnail for the current timestamp, sets close to false so
	 * onDestroy inserts no record, and then finishes. It finishes even when no timestamp exists.
	 */
	public void creteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.camera_fisheyeimagescapturecount))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_cancle),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.btn_true),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							if (PanoCamera.m_instance.time!=null&&picount>1) {
								close=false;
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
								filename = Environment.getExternalStorageDirectory().toString()+"/HotPano/FishEyeImages/"+"Photo_"+sdf.format(PanoCamera.m_instance.time)+"_";
								filename2= Environment.getExternalStorageDirectory().toString()+"/HotPano/Thumbs/"+"Photo_"+sdf.format(PanoCamera.m_instance.time);
								File file2 = new File(filename2 + ".jpg");
								for (int i=1;i<4;i++) {	
									File file = new File(filename+""+i+".jpg");
									if (file.exists()) {
										file.delete();
									}
								}
								if (file2.exists()) {
										file2.delete();
									}
								}
							System.gc();
							finish();		
							}
				});
		builder.show();
	}


	class MyRenderer implements SensorEventListener{
		public double p;
		public double y;
		public double r;
		/**
		 * getRotationMatrixFromVector fills a 16-element array as a 4x4 row-major matrix, so
		 * indices 0, 4 and 8 are the first column and 10 is the third diagonal entry.
		 */
		private final float[] mRotationMatrix = new float[16];
		private float[] currentMat = new float[] {
				1f, 0, 0,
				0, 1f, 0,
				0, 0, 1f
		};
		private Sensor mRotationVectorSensor;

		public MyRenderer()
		{
			mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			mRotationMatrix[0] = 1;
			mRotationMatrix[4] = 1;
			mRotationMatrix[8] = 1;
			mRotationMatrix[12] = 1;
		}

		public void start()
		{
			// sampling period in microseconds
			mSensorManager.registerListener(this, mRotationVectorSensor, 10000);			
		}
		public void stop()
		{
			mSensorManager.unregisterListener(this);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}


		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

			// currentMat now aliases mRotationMatrix rather than copying it.
			currentMat = mRotationMatrix;
			double yaw;
			// Roll comes from asin of -m[8], in -π/2 to π/2. cos(roll) then rescales the other
			// entries before their inverse trig calls.
			double roll = Math.asin(-currentMat[8]);
			double pTemp = Math.cos(roll);
			double yaw1 = Math.acos(currentMat[0] / pTemp);
			// This local shadows the outer yaw2 field and only supplies the sign that picks yaw1
			// or 2π minus yaw1. That choice gives a yaw from 0 to 2π, which is later shifted to
			// -180 to 180 degrees.
			double yaw2 = Math.asin(-currentMat[4] / pTemp);
			if (yaw2 > 0)
				yaw = yaw1;
			else
				yaw = 2 * Math.PI - yaw1;
			// Pitch is acos of the rescaled m[10] in degrees minus 90, so a pose where that ratio
			// is 0 reads as pitch 0.
			p = Math.acos(currentMat[10]/pTemp) / Math.PI * 180 - 90;
			y = yaw / Math.PI * 180 - 180;
			r = roll / Math.PI * 180;
			// Both placement methods run on every sensor event, in this order, on the thread that
			// delivers the events.
			captureLoc(p, y, r);
			captureLocMove(p, y, r);
		}

		/**
		 * Treats each flat array as a square matrix whose side is the square root of src1's
		 * length, multiplies them with multMatrix and flattens the result row by row. Example: 9
		 * elements give 3x3.
		 */
		public float[] multMat3(float[] src1, float[] src2)
		{
			float[] result = new float[src1.length];
			float mat1[][] = new float[(int) Math.sqrt(src1.length)][(int) Math.sqrt(src1.length)];
			float mat2[][] = new float[(int) Math.sqrt(src1.length)][(int) Math.sqrt(src1.length)];
			for(int i = 0, idx = 0; i < mat1.length; i++)
			{
				for(int j = 0; j < mat1[0].length; j++)
					mat1[i][j] = src1[idx++];
			}
			for(int i = 0, idx = 0; i < mat2.length; i++)
			{
				for(int j = 0; j < mat2[0].length; j++)
					mat2[i][j] = src2[idx++];
			}
			float mat3[][] = multMatrix(mat1, mat2);
			for(int i = 0, idx = 0; i < mat3.length; i++)
			{
				for(int j = 0; j < mat3[0].length; j++)
					result[idx++] = mat3[i][j];
			}
			return result;
		}


		/**
		 * Plain triple-loop product: rows of mat1 times columns of mat2, summing over mat1's
		 * columns. Each cell accumulates from Java's zero initialisation.
		 */
		public float[][] multMatrix(float mat1[][], float mat2[][])
		{
			int raw = mat1.length;
			int col = mat2[0].length;
			float[][] multiplyMatrix = new float[raw][col];
			for (int i = 0; i < mat1.length; i++)
			{
				for (int j = 0; j < mat2[0].length; j++)
				{
					for (int k = 0; k < mat1[0].length; k++) {
						multiplyMatrix[i][j] += mat1[i][k] * mat2[k][j];
					}
				}
			}
			return multiplyMatrix;
		}
	}
}
