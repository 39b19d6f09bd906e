package com.weltaria.hotpano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * An ImageView drawn turned about its centre by the degrees given to setDegree.
 */
public class RotateImageView extends ImageView {
	private int degree;

	public RotateImageView(Context context) {
		super(context);
	}

	public void setDegree(int degree) {
		if (this.degree != degree) {
			this.degree = degree;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
