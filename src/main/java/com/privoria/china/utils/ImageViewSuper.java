/*
 * Clips everything the image view draws to a rounded rectangle the size of the view. The corner
 * radii come from setRids, and the default of eight zeros gives square corners.
 */
package com.privoria.china.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public class ImageViewSuper extends ImageView {
    public ImageViewSuper(Context context) {
        super(context);
    }

    private float[] rids = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Path.addRoundRect reads eight values, an x and y radius for each corner, so fewer than eight
     * fail at draw time.
     */
    public void setRids(float... rids) {
        this.rids = rids;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), rids, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
