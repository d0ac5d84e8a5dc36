/*
 * Draws the image clipped to an inner circle and then strokes two white 4-pixel rings, one along
 * that inner circle and one just inside the view's edge. Both circles are centred in the canvas
 * and sized from half its smaller side.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageViewWith2Border extends ImageView {

	public CircularImageViewWith2Border(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CircularImageViewWith2Border(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircularImageViewWith2Border(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageViewWith2Border(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path outerPath = new Path();
		Path innerPath = new Path();

		float x = canvas.getWidth() / 2;
		float y = canvas.getHeight() / 2;

		// For a 100x100 canvas the radius is 50, the outer ring sits at 46 and the inner clip
		// circle at 50 * 0.9 - 4 = 41.
		float radius = canvas.getWidth() < canvas.getHeight() ? canvas
				.getWidth() / 2 : canvas.getHeight() / 2;

		outerPath.addCircle(x, y, radius - 4, Path.Direction.CW);

		canvas.save();

		innerPath.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
				(canvas.getWidth() < canvas.getHeight() ? canvas.getWidth() / 2
						: canvas.getHeight() / 2) * 0.9f - 4, Path.Direction.CW);
		canvas.clipPath(innerPath);

		super.onDraw(canvas);

		// The clip is undone before the rings are stroked, so the outer ring outside the image
		// area is drawn in full.
		canvas.restore();

		// For drawing the circles
		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xffffffff);
		mPaint.setStrokeWidth(4);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		canvas.drawPath(innerPath, mPaint);
		canvas.drawPath(outerPath, mPaint);
	}
}
