/*
 * Draws a horizontal row of dots, one per page, near the bottom of the view, with the current page
 * in red and the rest in light gray. init(int, float) supplies the dot count and the width the row
 * is centred in. Both fields start at zero, so no dots are drawn before that call. onMeasure fits
 * the row's width and twice the dot diameter in height unless an exact size is given.
 */
package com.weltaria.hotpano.more;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class IndictorView extends View {

	private int radius = 6;// 圆的半径
	private int circlePadding = 50;// 圆之间的距离
	private int circleNumber;
	private float motionWidth;
	/**
	 * 1-based index of the red dot; a value outside 1..circleNumber leaves every dot gray.
	 */
	private int curentCircleNumber = 1;
	private Paint fontPaint;
	private Paint backPaint;

	public IndictorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndictorView(Context context) {
		super(context);
	}

	private void init() {
		fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fontPaint.setStyle(Paint.Style.FILL);
		fontPaint.setColor(Color.RED);
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(Color.LTGRAY);
	}

	public void init(int circleNumber, float motionWidth) {
		this.circleNumber = circleNumber;
		this.motionWidth = motionWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		// The background goes first, so the dots are drawn over it.
		super.draw(canvas);
		init();
		int num = circleNumber;
		// Dot centre line is one diameter above the bottom, less top padding; a 25 px height with
		// no padding gives 13.
		int height = getHeight() - getPaddingTop() - radius*2;
		// 画出小圆点
		for (int i = 1; i <= num; i++) {
			// Dot i is centred at (motionWidth − (2r(num−i) + gap(num−i−1)))/2 + 10. With 5 dots
			// and width 720 this gives 271, 302, 333, 364 and 395, so the dots are 31 px apart.
			if (curentCircleNumber == i)
				canvas.drawCircle(
						((motionWidth - (2 * radius * (num - i) + circlePadding
								* (num - i -1))) / 2) +10,
						height, radius, fontPaint);
			else{
				if(canvas == null){
					Log.i("mwh","canvas");
				}
				else if(backPaint == null){
					Log.i("mwh","backPaint");
				}
				
				
				canvas.drawCircle(
						((motionWidth - (2 * radius * (num - i) + circlePadding
								* (num - i -1))) / 2) +10,
						height, radius, backPaint);
				
			}
		}
		// Requests another draw after every frame, so the dots keep being redrawn without any
		// change.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	// 测量View的宽度
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			float circleNum = circleNumber;
			float padding = getPaddingLeft() + getPaddingRight();
			float circle = circleNum * 2 * radius;
			// Each gap is circlePadding; with 5 dots this gives a width of 60 + 200 + 1 = 261
			// without padding.
			float indicatory = circle + (circleNum - 1) * circlePadding;
			result = (int) (indicatory + padding + 1);// 取整+1

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	// 测量View的高度
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int padding = getPaddingTop() + getPaddingBottom();
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Twice the diameter plus padding, plus one: 25 px with no padding, clamped to the
			// spec size under AT_MOST.
			result = radius * 4 + padding + 1;// 取整+1
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void setCurentCircleNumber(int number) {
		curentCircleNumber = number;
	}
}
