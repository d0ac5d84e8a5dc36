/*
 * Draws the image clipped to a circle centred in the canvas, with a radius of half the smaller
 * canvas side.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class CircularImageView extends ImageView {

	/**
	 * This constructor calls the four-argument ImageView constructor that exists only from API 21,
	 * hence the NewApi lint suppression.
	 */
	public CircularImageView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Integer division picks the centre and radius: a 200x120 canvas gives centre (100, 60)
		// and radius 60.
		Path mPath = new Path();
		mPath.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
				canvas.getWidth() < canvas.getHeight() ? canvas.getWidth() / 2
						: canvas.getHeight() / 2, Path.Direction.CW);

		// Saving before the clip and restoring after lets the circular clip affect only the image
		// drawing.
		canvas.save();

		canvas.clipPath(mPath);

		super.onDraw(canvas);

		canvas.restore();
	}
}
