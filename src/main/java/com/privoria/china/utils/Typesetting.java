/*
 * Builds one list row per call from a JSON object and appends it to the vertical container l0, in
 * four layouts: a thumbnail with title, source and date; a tall card with a darkened full-width
 * picture and a play icon under white text; a text-only row; and a title above three side-by-side
 * pictures. Each method sizes its row from the display height, puts the caller's click and
 * long-click listeners on the row, and queues Volley ImageRequests whose callbacks fill the image
 * views later. Missing required keys throw JSONException before the row reaches l0, though image
 * requests built earlier may already be queued.
 */
package com.privoria.china.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.privoria.china.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no fields are kept, so calls do not affect each other and need no
 * set-up order.
 */
public class Typesetting {

    /**
     * Row of fixed height with a picture on the left and a text frame filling the rest. On a
     * display 1920 px tall, hei is 1920/7 = 274 and the picture box is (int)(274*1.4) = 383 by 274
     * px.
     */
    public static void typesetting(final LinearLayout l0, RequestQueue imgQueue, final JSONObject json, final Activity mA,
                                   final View.OnClickListener OC, final View.OnLongClickListener OLC) throws JSONException {
        //3a.获得屏幕尺寸
        Point point = new Point();
        ((WindowManager) mA.getSystemService(mA.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(point);
        // Integer division drops the remainder, so the row height never rounds up.
        int hei = point.y / 7;
        // Margins go straight into setMargins, which takes pixels, so the gap does not scale with
        // screen density.
        int margin = 20;
        //3b.l30a
        LinearLayout.LayoutParams l30aP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hei);
        l30aP.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        l30aP.setMargins(margin, margin, margin, margin);
        LinearLayout l30a = new LinearLayout(mA);
        l30a.setLayoutParams(l30aP);

        /*touch事件*/
        l30a.setOnLongClickListener(OLC);
        // ImageView and TextView are not clickable by default, so a tap anywhere on the picture or
        // labels reaches these listeners on the row.
        l30a.setOnClickListener(OC);

        //1.imgVL
        final ImageView imgV = new ImageView(mA);
        imgV.setAdjustViewBounds(true);
        // CENTER_CROP fills the fixed box and cuts off whatever overhangs, so every row keeps the
        // same shape whatever the picture's aspect ratio.
        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgV.setLayoutParams(new LinearLayout.LayoutParams((int) (hei * 1.4), hei));
        // Max width and height of 0 make Volley decode the picture at full size; RGB_565 stores
        // two bytes per pixel instead of four. The error listener is empty, so a failed or bad
        // link just leaves the box blank.
        ImageRequest imgR = new ImageRequest(
                json.getString("imglink"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Runs later, after the row is already on screen; with Volley's default delivery
                // this happens on the main thread, where touching the view is allowed.
                imgV.setImageBitmap(response);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The request runs asynchronously, so the method continues and adds the empty ImageView at
        // once.
        imgQueue.add(imgR);
        l30a.addView(imgV);
        //2.txtVL
        FrameLayout l215 = new FrameLayout(mA);
        FrameLayout.LayoutParams l215P = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l215P.setMargins(margin, 0, 0, 0);
        l215P.setLayoutDirection(FrameLayout.LAYOUT_DIRECTION_RTL);
        l215.setLayoutParams(l215P);

        TextView txtV = new TextView(mA);
        // The title is capped at two lines with an ellipsis so it stays clear of the bottom
        // labels.
        txtV.setMaxLines(2);
        txtV.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams txtVP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtVP.setMargins(margin, 0, 0, 0);
        txtVP.gravity = Gravity.TOP;
        txtV.setLayoutParams(txtVP);
        txtV.setTextSize(19);
        txtV.setTextColor(Color.BLACK);
        txtV.setText(json.getString("title"));
        l215.addView(txtV);
        //NAME
        if (json.has("sourcename")) {
            TextView txtName = new TextView(mA);
            txtName.setMaxLines(1);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtNameP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txtNameP.setMargins(margin, 0, 0, 0);
            txtNameP.gravity = Gravity.BOTTOM;
            txtName.setLayoutParams(txtNameP);
            txtName.setTextSize(13);
            txtName.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            txtName.setTextColor(Color.GRAY);
            txtName.setText(json.getString("sourcename"));
            l215.addView(txtName);
        }
        if (json.has("CTIME")) {
            TextView txtDates = new TextView(mA);
            txtDates.setMaxLines(1);
            txtDates.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtDatesP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txtDatesP.gravity = Gravity.BOTTOM;
            txtDates.setLayoutParams(txtDatesP);
            txtDates.setTextSize(13);
            txtDates.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            txtDates.setTextColor(Color.GRAY);
            // Keeps only the text before the first space: "day time" gives "day". An empty value
            // gives an empty label; a value starting with a space also gives an empty label,
            // because split keeps leading empty strings.
            txtDates.setText(json.getString("CTIME").split(" ")[0]);
            l215.addView(txtDates);
        }
        l30a.addView(l215);

        // The row joins l0 only after all its children exist, so a JSONException from getString
        // leaves l0 unchanged.
        l0.addView(l30a);
    }

    /**
     * Large card one third of the display tall: on 1920 px, hei = 640. The views are stacked in a
     * FrameLayout in add order, picture at the back and text at the front.
     */
    public static void typesetting_1(final LinearLayout l0, RequestQueue imgQueue, final JSONObject json, final Activity mA,
                                     final View.OnClickListener OC, final View.OnLongClickListener OLC) throws JSONException {
        //3a.获得屏幕尺寸
        Point point = new Point();
        ((WindowManager) mA.getSystemService(mA.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(point);
        int hei = point.y / 3;
        int margin = 20;
        //l30a
        LinearLayout.LayoutParams l30aP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, hei);
        l30aP.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        l30aP.setMargins(margin, margin, margin, margin);
        // Gets LinearLayout.LayoutParams, not FrameLayout ones, because its parent l0 is a
        // LinearLayout.
        FrameLayout l30a = new FrameLayout(mA);
        l30a.setLayoutParams(l30aP);

        /*touch事件*/
        l30a.setOnLongClickListener(OLC);
        l30a.setOnClickListener(OC);

        //1.背景图片
        final ImageView imgV = new ImageView(mA);
        imgV.setAdjustViewBounds(true);
        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgV.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, hei));
        ImageRequest imgR = new ImageRequest(
                json.getString("imglink"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgV.setImageBitmap(response);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The black background shows through the 240-of-255 image alpha, darkening the picture
        // slightly so the white text stays readable.
        imgV.setBackgroundColor(Color.BLACK);
        imgV.setImageAlpha(240);
        imgQueue.add(imgR);
        l30a.addView(imgV);
        //imgs
        ImageView imgsV = new ImageView(mA);
        imgsV.setAdjustViewBounds(true);
        // The view has no LayoutParams, so FrameLayout's default MATCH_PARENT fills the card, and
        // CENTER draws the icon unscaled in the middle.
        imgsV.setScaleType(ImageView.ScaleType.CENTER);
        imgsV.setImageResource(R.mipmap.play);
        // Added after the picture, so the icon is drawn on top of it.
        l30a.addView(imgsV);
        //2.l215
        FrameLayout l215 = new FrameLayout(mA);
        FrameLayout.LayoutParams l215P = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l215P.setMargins(margin, 0, 0, 0);
        l215P.setLayoutDirection(FrameLayout.LAYOUT_DIRECTION_RTL);
        l215.setLayoutParams(l215P);

        /*标题txts*/
        TextView txts = new TextView(mA);
        txts.setMaxLines(2);
        txts.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams txtsP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title has no left margin here, unlike the other layouts, so it lines up with the
        // start of the text frame.
        txtsP.gravity = Gravity.TOP;
        txts.setLayoutParams(txtsP);
        txts.setTextSize(19);
        txts.setTextColor(Color.WHITE);
        txts.setText(json.getString("title"));
        l215.addView(txts);
        // The shadow keeps the white title legible over light areas of the picture.
        txts.setShadowLayer(3, 3, 3, Color.BLACK);
        //NAME
        if (json.has("sourcename")) {
            TextView txtName = new TextView(mA);
            txtName.setMaxLines(1);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtNameP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txtNameP.gravity = Gravity.BOTTOM;
            txtName.setLayoutParams(txtNameP);
            txtName.setTextSize(13);
            txtName.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            txtName.setTextColor(Color.WHITE);
            txtName.setText(json.getString("sourcename"));
            l215.addView(txtName);
        }
        if (json.has("CTIME")) {
            TextView txt2 = new TextView(mA);
            txt2.setMaxLines(1);
            txt2.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txt2P = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txt2P.gravity = Gravity.BOTTOM;
            // Pulls the date 5 px in from the right edge of the card.
            txt2P.rightMargin = 5;
            txt2.setLayoutParams(txt2P);
            txt2.setTextSize(13);
            txt2.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            txt2.setTextColor(Color.WHITE);
            txt2.setText(json.getString("CTIME").split(" ")[0]);
            l215.addView(txt2);
        }
        l30a.addView(l215);

        l0.addView(l30a);
    }

    /**
     * Text-only variant: it takes no RequestQueue and reads no image link, so the only required
     * key is "title". The row height is the same one seventh of the display as the thumbnail
     * layout, so rows of both kinds line up.
     */
    public static void typesetting_2(final LinearLayout l0, final JSONObject json, final Activity mA, final View.OnClickListener OC, final View.OnLongClickListener OLC) throws JSONException {
        //3a.获得屏幕尺寸
        Point point = new Point();
        ((WindowManager) mA.getSystemService(mA.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(point);
        // Integer division as in the thumbnail layout: 1920 px gives 274.
        int hei = point.y / 7;
        int margin = 20;
        //3b.l30b
        LinearLayout.LayoutParams l30bP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hei);
        l30bP.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        l30bP.setMargins(margin, margin, margin, margin);
        LinearLayout l30b = new LinearLayout(mA);
        l30b.setLayoutParams(l30bP);

        /*touch事件*/
        l30b.setOnLongClickListener(OLC);
        l30b.setOnClickListener(OC);
        //2.标题文本txt
        FrameLayout l216 = new FrameLayout(mA);
        FrameLayout.LayoutParams l216P = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l216P.setMargins(margin, 0, 0, 0);
        l216P.setLayoutDirection(FrameLayout.LAYOUT_DIRECTION_RTL);
        l216.setLayoutParams(l216P);

        TextView txt2 = new TextView(mA);
        txt2.setMaxLines(2);
        txt2.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams txt2P = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txt2P.gravity = Gravity.TOP;
        txt2.setLayoutParams(txt2P);
        txt2.setTextSize(19);
        txt2.setTextColor(Color.BLACK);
        txt2.setText(json.getString("title"));
        l216.addView(txt2);
        //NAME
        if (json.has("sourcename")) {
            TextView txtName = new TextView(mA);
            txtName.setMaxLines(1);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtNameP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txtNameP.gravity = Gravity.BOTTOM;
            txtName.setLayoutParams(txtNameP);
            txtName.setTextSize(13);
            txtName.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            txtName.setTextColor(Color.GRAY);
            txtName.setText(json.getString("sourcename"));
            l216.addView(txtName);
        }
        if (json.has("CTIME")) {
            TextView txtDates = new TextView(mA);
            txtDates.setMaxLines(1);
            txtDates.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtDatesP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txtDatesP.gravity = Gravity.BOTTOM;
            txtDates.setLayoutParams(txtDatesP);
            txtDates.setTextSize(13);
            txtDates.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            txtDates.setTextColor(Color.GRAY);
            txtDates.setText(json.getString("CTIME").split(" ")[0]);
            l216.addView(txtDates);
        }
        // The text frame is the row's only child, so it fills the whole row width.
        l30b.addView(l216);
        l0.addView(l30b);
    }

    /**
     * Card with a one-line title on top, a strip of three pictures, and source and date at the
     * bottom; it needs "imglink_1", "imglink_2" and "imglink_3" in the JSON.
     */
    public static void typesetting_3(final LinearLayout l0, RequestQueue imgQueue, final JSONObject json, final Activity mA,
                                     final View.OnClickListener OC, final View.OnLongClickListener OLC) throws JSONException {
        //3a.获得屏幕尺寸
        Point point = new Point();
        ((WindowManager) mA.getSystemService(mA.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(point);
        // Divides as a double and then truncates: 1920/4.5 = 426.67, giving 426.
        int hei = (int) (point.y / 4.5);
        int margin = 20;
        //3b.l30a
        FrameLayout.LayoutParams l30aP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, hei);
        l30aP.setMargins(margin, margin, margin, margin);
        FrameLayout l30a = new FrameLayout(mA);
        l30a.setLayoutParams(l30aP);

        /*touch事件*/
        l30a.setOnLongClickListener(OLC);
        l30a.setOnClickListener(OC);

        //txtTitle
        TextView txtTitle = new TextView(mA);
        txtTitle.setMaxLines(1);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        // The title box is a fixed 80 px tall and limited to one line.
        FrameLayout.LayoutParams txtTitleP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 80);
        txtTitleP.setMargins(margin, margin, margin, margin);
        txtTitleP.gravity = Gravity.TOP;
        txtTitle.setLayoutParams(txtTitleP);
        txtTitle.setTextSize(19);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setText(json.getString("title"));
        l30a.addView(txtTitle);
        //imgsL
        FrameLayout.LayoutParams imgsLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imgsLP.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        // 120 px equals the title's top margin, height and bottom margin (20 + 80 + 20), so the
        // strip starts just below the title.
        imgsLP.topMargin = 120;
        // Leaves 90 px at the bottom of the card for the source and date labels.
        imgsLP.bottomMargin = 90;
        imgsLP.gravity = Gravity.TOP;
        LinearLayout imgsL = new LinearLayout(mA);
        imgsL.setLayoutParams(imgsLP);
        //imgV
        final ImageView imgV = new ImageView(mA);
        imgV.setAdjustViewBounds(true);
        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With equal weights of 1.0 the three pictures share the strip's width. The first has
        // margins on both sides and the others only on the right, giving equal 20 px gaps between
        // and around them.
        LinearLayout.LayoutParams imgVP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imgVP.leftMargin = margin;
        imgVP.rightMargin = margin;
        imgVP.weight = 1.0f;
        imgV.setLayoutParams(imgVP);
        ImageRequest imgR = new ImageRequest(
                json.getString("imglink_1"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgV.setImageBitmap(response);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Each of the three pictures gets its own request and callback, so they can arrive in any
        // order and fill their slots independently.
        imgQueue.add(imgR);
        imgsL.addView(imgV);

        //2.imgV2
        final ImageView imgV2 = new ImageView(mA);
        imgV2.setAdjustViewBounds(true);
        imgV2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams imgV2P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imgV2P.rightMargin = margin;
        imgV2P.weight = 1.0f;
        imgV2.setLayoutParams(imgV2P);
        ImageRequest imgR2 = new ImageRequest(
                json.getString("imglink_2"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgV2.setImageBitmap(response);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        imgQueue.add(imgR2);
        imgsL.addView(imgV2);
        //3.imgV3
        final ImageView imgV3 = new ImageView(mA);
        imgV3.setAdjustViewBounds(true);
        imgV3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams imgV3P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imgV3P.weight = 1.0f;
        imgV3P.rightMargin = margin;
        imgV3.setLayoutParams(imgV3P);
        ImageRequest imgR3 = new ImageRequest(
                json.getString("imglink_3"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgV3.setImageBitmap(response);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        imgQueue.add(imgR3);
        imgsL.addView(imgV3);
        l30a.addView(imgsL);
        //NAME
        if (json.has("sourcename")) {
            TextView txtName = new TextView(mA);
            txtName.setMaxLines(1);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtNameP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Left and bottom margins line the label up with the first picture's left edge and
            // keep it off the card's bottom.
            txtNameP.setMargins(margin, margin, 0, margin);
            txtNameP.gravity = Gravity.BOTTOM;
            txtName.setLayoutParams(txtNameP);
            txtName.setTextSize(13);
            txtName.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            txtName.setTextColor(Color.GRAY);
            txtName.setText(json.getString("sourcename"));
            l30a.addView(txtName);
        }
        //dates
        if (json.has("CTIME")) {
            TextView txtDates = new TextView(mA);
            txtDates.setMaxLines(1);
            txtDates.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams txtDatesP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Full-width and end-aligned, so the date sits at the right end of the same bottom
            // line as the source label.
            txtDatesP.setMargins(margin, margin, margin, margin);
            txtDatesP.gravity = Gravity.BOTTOM;
            txtDates.setLayoutParams(txtDatesP);
            txtDates.setTextSize(13);
            txtDates.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            txtDates.setTextColor(Color.GRAY);
            txtDates.setText(json.getString("CTIME").split(" ")[0]);
            l30a.addView(txtDates);
        }
        // Only the outer FrameLayout is added; the title, the picture strip and the labels are all
        // its direct children.
        l0.addView(l30a);
    }
}
