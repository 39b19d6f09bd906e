/*
 * A transparent surface placed above the camera preview that outlines the scan area with a white
 * rectangle. It draws once, when its surface is created, using the size given at construction. The
 * rest of the surface stays clear, so the preview shows through.
 */
package com.weltaria.hotpano.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SVDraw extends SurfaceView implements SurfaceHolder.Callback {

	protected SurfaceHolder sh;
 
    private int mWidth;
    private int mHeight;
    private int w;
	private int h;


    public SVDraw(Context context,int heigth,int width) {
        super(context);
        sh = getHolder(); 
        sh.addCallback(this);
        // The transparent format, together with setZOrderOnTop, puts this surface above the window
        // while the camera preview shows through around the frame.
        sh.setFormat(PixelFormat.TRANSPARENT);//背景透明
        //在SurfaceView上边画
        this.setZOrderOnTop(true);
        w = width;
		h= heigth;
        
    }
    public SVDraw(Context context, AttributeSet attrs) {
        super(context, attrs);

         sh = getHolder(); 
       
        sh.addCallback(this);
        sh.setFormat(PixelFormat.TRANSPARENT);//背景透明
        //在SurfaceView上边画
        this.setZOrderOnTop(true);
        // Inflated from a layout: the frame takes the screen size, which CameraCodeActivity gives
        // the other constructor.
        w = getResources().getDisplayMetrics().widthPixels;
        h = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) {
        this.mWidth = w;
        this.mHeight = h;
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // The frame is drawn only here; a size change does not redraw it.
        drawLine();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }


    void clearDraw() {
        Canvas canvas = sh.lockCanvas();
        // Fills the whole surface with opaque blue, covering the preview.
        canvas.drawColor(Color.BLUE);
        sh.unlockCanvasAndPost(canvas);
    }

    public void drawLine() {
    	// The frame spans 5% to 95% of the width and 20% to 70% of the height. On a 1080x1920
    	// screen that gives Rect(54, 384, 1026, 1344).
    	int x =(int)(w*0.05);
		int y =(int)(h*0.2);
		int z =(int)(w*0.95);
		int t =(int)(h*0.7);
    	
		Log.i("mwh", "x = "+x+"y = "+y+"z = "+z+"t = "+t);
		Canvas canvas = sh.lockCanvas(null);
		
		Paint paint =new Paint();//画笔
		//设置画笔颜色
		paint.setColor(Color.WHITE);
		//设置样式
		paint.setStyle(Paint.Style.STROKE);
		//画矩形
		canvas.drawRect(new Rect(x,y,z,t), paint);
		/** 画布好了，提交*/
		sh.unlockCanvasAndPost(canvas);
    }

}
