/*
 * The header inflated from head sits hidden above the list by a negative top padding equal to its
 * measured height. As the finger pulls, that padding shrinks so the header slides into view.
 * onTouchEvent turns each pull into one of four states, and setState sets the arrow, spinner, tip
 * text and padding to match. A release in RELEASE calls the listener once and pins the header open
 * until the owner calls onRefreshComplete.
 */
package com.weltaria.hotpano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.hotpano.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView with a pull-to-refresh header. Pulling the top of the list down shows the header;
 * releasing it once it is fully out starts a refresh, which lasts until onRefreshComplete.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	/** The header moves a third of the finger's distance. */
	private static final int RATIO = 3;
	private LinearLayout headView;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView tips, lastUpdated;
	private int headHeight;
	private int state = DONE;
	/**
	 * -1 means no pull is being tracked, because the touch began while the first row was out of
	 * view.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progress = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdated = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained before any layout, so headHeight is known before the first pull
		// arrives.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Added as a non-selectable header, so it takes position 0 of the adapter.
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press made while the first row shows can start a pull.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list starts tracking once scrolling brings the first row into
			// view, measuring the pull from that point.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// Example: a press at y 10 and a finger now at y 400 give (390) / 3 = 130. With a
				// header 100 high that is RELEASE, and the top padding becomes 30.
				int pulled = (int) (ev.getY() - startY) / RATIO;
				if (pulled > 0) {
					setState(pulled >= headHeight ? RELEASE : PULL);
					headView.setPadding(0, pulled - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL) {
				setState(DONE);
			}
			break;
		}
		// Every event still reaches ListView, so the list keeps scrolling normally.
		return super.onTouchEvent(ev);
	}

	private void setState(int s) {
		state = s;
		arrow.setVisibility(s == PULL || s == RELEASE ? View.VISIBLE : View.GONE);
		progress.setVisibility(s == REFRESHING ? View.VISIBLE : View.GONE);
		if (s == PULL) {
			tips.setText(R.string.communit_dropdown);
		} else if (s == RELEASE) {
			tips.setText(R.string.communit_loosen);
		} else if (s == REFRESHING) {
			tips.setText(R.string.communit_refreshing);
			// Zero padding keeps the whole header shown for as long as the refresh runs.
			headView.setPadding(0, 0, 0, 0);
		} else {
			headView.setPadding(0, -headHeight, 0, 0);
		}
	}

	/**
	 * While the state stays REFRESHING, moves are ignored, so the owner must call this when
	 * loading ends.
	 */
	public void onRefreshComplete() {
		setState(DONE);
		lastUpdated.setText(getContext().getString(R.string.communit_recently) + " "
				+ DateFormat.getDateTimeInstance().format(new Date()));
	}
}
