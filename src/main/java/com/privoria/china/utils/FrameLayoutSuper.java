/*
 * FrameLayout that can swap its background for a rounded rectangle filled with the last colour
 * passed to setBackgroundColor.
 */
package com.privoria.china.utils;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public class FrameLayoutSuper extends FrameLayout {
    public FrameLayoutSuper(@NonNull Context context) {
        super(context);
    }

    private float[] rids = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Stays 0 (fully transparent) until setBackgroundColor is called.
     */
    private int color;

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        this.color = color;
        super.setBackgroundColor(color);
    }

    /**
     * Call setBackgroundColor first, because the shape is filled with the stored color. rids needs
     * eight values, an x/y radius pair per corner, clockwise from top-left.
     */
    public void setRids(float[] rids){
        this.rids = rids;
        ShapeDrawable shapeBack = new ShapeDrawable(new RoundRectShape(rids,null,null));
        shapeBack.getPaint().setColor(this.color);
        super.setBackground(shapeBack);
    }
}
