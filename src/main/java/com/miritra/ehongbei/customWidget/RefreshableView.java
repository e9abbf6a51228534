/*
 * The header is child 0 and starts hidden above the top, because its top margin is minus its own
 * height. The content is child 1. onInterceptTouchEvent decides whether a pull has started, using
 * the drag distance and the content's scroll position. onTouchEvent then moves the header by half
 * the finger's travel and switches between the pull and release states. On lift it either starts a
 * refresh or hides the header again. currentStatus is the state these steps share, and while it is
 * refreshing every touch goes to the content.
 */
package com.miritra.ehongbei.customWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritra.ehongbei.R;

/**
 * Pull-down-to-refresh container. Its content is the child given in the layout; a header sits
 * above it, hidden until the user pulls the content down while it is scrolled to the top.
 * Releasing far enough runs the listener off the UI thread; finishRefreshing hides the header.
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	/**
	 * currentStatus holds one of these values; it starts as finished, so the first pull begins
	 * from the hidden header.
	 */
	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	private final LinearLayout header;
	private final TextView description;
	private final ProgressBar progressBar;
	private final int headerHeight;
	private final int touchSlop;

	private PullToRefreshListener mListener;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private boolean pulling;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp, for example 90px at density 1.5; the progress bar is half that in each direction.
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.GONE);
		description = new TextView(context);
		description.setText(R.string.pull_to_refresh);
		header.addView(progressBar, new LayoutParams(headerHeight / 2, headerHeight / 2));
		header.addView(description);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(header, 0, params);
	}

	/**
	 * The id tells the lists apart; it is kept as the header's tag.
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		header.setTag(id);
	}

	/**
	 * Changes views and layout params, so it belongs on the UI thread; onRefresh runs on a worker
	 * thread and has to post this call to the UI thread.
	 */
	public void finishRefreshing() {
		currentStatus = STATUS_REFRESH_FINISHED;
		progressBar.setVisibility(View.GONE);
		description.setText(R.string.pull_to_refresh);
		setHeaderTop(-headerHeight);
	}

	private View content() {
		// The header always sits at index 0, so the content is the second child, or null if the
		// layout gave none.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Nothing is intercepted while refreshing or without content, so a second pull cannot
		// start a second refresh.
		if (currentStatus == STATUS_REFRESHING || content() == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// only a downward pull while the content is at its top starts a refresh gesture
			pulling = event.getRawY() - yDown > touchSlop && !content().canScrollVertically(-1);
			break;
		}
		// Once this returns true, the rest of the gesture comes to onTouchEvent instead of the
		// content.
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Half the finger's travel. With headerHeight 90, a 200px drag gives distance 100,
			// which is past 90, so the state becomes release-to-refresh.
			int distance = (int) (event.getRawY() - yDown) / 2;
			currentStatus = distance > headerHeight ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			description.setText(currentStatus == STATUS_RELEASE_TO_REFRESH
					? R.string.release_to_refresh : R.string.pull_to_refresh);
			// Capped at twice the header height, so the top margin runs from -headerHeight to
			// +headerHeight; a distance of 100 gives a top of 10.
			setHeaderTop(Math.min(distance, 2 * headerHeight) - headerHeight);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting or cancelling short of headerHeight hides the header again without
			// refreshing.
			pulling = false;
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				refresh();
			} else {
				finishRefreshing();
			}
			break;
		}
		return true;
	}

	private void refresh() {
		currentStatus = STATUS_REFRESHING;
		setHeaderTop(0);
		description.setText(R.string.refreshing);
		progressBar.setVisibility(View.VISIBLE);
		if (mListener != null) {
			// Starts a new thread for each refresh; onInterceptTouchEvent ignores pulls until
			// finishRefreshing resets the status.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mListener.onRefresh();
				}
			}).start();
		}
	}

	private void setHeaderTop(int top) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.topMargin = top;
		header.setLayoutParams(params);
	}
}
