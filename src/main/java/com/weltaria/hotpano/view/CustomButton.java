/*
 * Inflates the custom_button layout into this vertical LinearLayout and keeps its image and text
 * views. Callers then set the picture and the word by resource id through the two setters.
 */
package com.weltaria.hotpano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltaria.hotpano.R;

/**
 * A clickable button showing an image over a word (layout custom_button).
 */
public class CustomButton extends LinearLayout {
	private ImageView image;
	private TextView text;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Passing true attaches the inflated views to this layout, so the findViewById calls below
		// can find myimg and mytext.
		LayoutInflater.from(context).inflate(R.layout.custom_button, this, true);
		image = (ImageView) findViewById(R.id.myimg);
		text = (TextView) findViewById(R.id.mytext);
		// Makes the whole layout report presses and clicks, not only its inner views.
		setClickable(true);
	}

	public void setImageResource(int resId) {
		image.setImageResource(resId);
	}

	public void setText(int resId) {
		text.setText(resId);
	}
}
