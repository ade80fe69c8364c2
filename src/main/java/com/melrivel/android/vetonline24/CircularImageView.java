/*
 * Clips every draw of the image to the largest circle that fits in the view, so the view's size,
 * not the picture's, sets the circle.
 */
package com.melrivel.android.vetonline24;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to a circle.
 */
public class CircularImageView extends ImageView {

    private final Path mClip = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The radius is half the shorter side: a 100x60 view gives radius 30 centred at (50, 30).
        // The path is reset first because addCircle appends to it.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(mClip);
        super.onDraw(canvas);
    }
}
