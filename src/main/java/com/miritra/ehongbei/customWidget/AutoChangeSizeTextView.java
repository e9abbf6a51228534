/*
 * Fits the text again after each text change and each size change. fitText measures the whole text
 * as one line with a copy of the paint, starting from the size given at construction, and lowers
 * it 1px at a time until it fits or reaches 10sp. For example, a 48px maximum that fits at 40px
 * takes 8 steps.
 */
package com.miritra.ehongbei.customWidget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to a minimum size, until one line fits its width.
 */
public class AutoChangeSizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 10;
	private float maxTextSize;

	public AutoChangeSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the layout is the upper bound; fitting only ever shrinks from it.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	private void fitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so text set then is skipped, and onSizeChanged fits it
		// once the width is known.
		if (available <= 0 || maxTextSize == 0) {
			return;
		}
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// Works on a copy, so trial sizes never change the paint used for drawing.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		String text = getText().toString();
		while (size > minSize && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
