package com.mivevex.app.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image view that keeps its image's aspect ratio: it takes the width it is given and the
 * height that width needs.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Without a drawable, or with one whose width is zero or unknown (-1), there is no ratio
		// to keep, and dividing by that width would fail or mislead.
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Only the size of the width spec is used, whatever its mode, and the height spec is
		// ignored.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is the width scaled by the image's ratio, in whole pixels rounded down: a 300
		// px width and a 200 x 100 image give 150 px.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
