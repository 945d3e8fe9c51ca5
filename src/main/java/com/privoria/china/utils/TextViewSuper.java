/*
 * TextView that fills a rounded rectangle behind its text. onDraw paints the shape before
 * super.onDraw so the text lands on top, and setRids changes the radii and colour and then
 * invalidates to redraw.
 */
package com.privoria.china.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.TextView;

public class TextViewSuper extends TextView {
    public TextViewSuper(Context context) {
        super(context);
    }

    /**
     * Eight radii, an x/y pair per corner clockwise from top-left. All zeros give square corners.
     */
    float[] rids = {0, 0, 0, 0, 0, 0, 0, 0};

    int color = Color.WHITE;

    public void setRids(float[] rids,int color){
        this.color = color;
        this.rids = rids;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(this.color);

        // Measured width and height make the shape cover the whole view.
        RectF rec = new RectF(0, 0, this.getMeasuredWidth(),
                this.getMeasuredHeight());

        Path path = new Path();
        path.addRoundRect(rec, this.rids, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // Drawn after the fill so the text stays visible above it.
        super.onDraw(canvas);
    }

}
