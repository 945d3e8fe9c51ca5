/*
 * Builds one card from a JSON item and appends it to the given LinearLayout, with a tap-to-open
 * fullscreen preview that can set the wallpaper. The screen size is read once at the start and is
 * used for the card height, the preview's first size and the full picture's scaled size. The
 * thumbnail is fetched from imglink through the shared Volley queue. Only after it arrives does
 * the thumbnail get its click listener, which overlays the activity content and fetches a larger
 * picture from videolink. View changes happen on the main thread, while the wallpaper write runs
 * on a worker thread and posts back through one Handler.
 */
package com.privoria.china.typesettings

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.privoria.china.R
import com.privoria.china.utils.ImageViewSuper

import org.json.JSONObject

import kotlin.concurrent.thread

/**
 * Holds no state, so callers use the companion function without creating an instance.
 */
class Typesetting52 {
    companion object{
        /**
         * Must run on a thread with a Looper, normally the UI thread, because it creates views and
         * a no-argument Handler.
         */
        fun typesetting(
            linearLayout: LinearLayout,
            imgQueue: RequestQueue,
            item: JSONObject,
            thisObj:Activity,
            l: View.OnClickListener,
            ll: View.OnLongClickListener) {
            var point: Point = Point()
            val windowManager = thisObj.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(point);
            // This is the default height when the item has no width; for example, a
            // 2340-pixel-tall screen gives 780.
            var sheight = point.y/3
            if(item.has("width")) {
                // Example: on a 1080-wide screen, width 540 and height 300 give 1080/540*300 =
                // 600. An item with width must also have height, because getInt throws
                // JSONException on a missing key.
                val swidth = (item.getInt("width"))
                // scale the item height so it keeps the image's aspect ratio at screen width
                sheight = (point.x.toFloat()/swidth*item.getInt("height")).toInt();
            }
            // LinearLayout margins don't collapse, so stacked cards end up 40 pixels apart.
            var padding:Int = 20;

            var itemLayoutParams: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sheight);
            itemLayoutParams.layoutDirection= View.LAYOUT_DIRECTION_LTR;
            itemLayoutParams.setMargins(padding,padding,padding,padding);

            var itemLayout:LinearLayout= LinearLayout(thisObj);
            itemLayout.layoutParams = itemLayoutParams

            // A missing or empty imglink skips the whole image branch.
            if(item.has("imglink") && item.getString("imglink")!=""){
                val subItemLayout = FrameLayout(thisObj)
                subItemLayout.layoutParams=FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                itemLayout.addView(subItemLayout);
                val imageView = ImageViewSuper(thisObj)
                imageView.setRids(20f,20f,20f,20f,20f,20f,20f,20f)
                imageView.adjustViewBounds = true
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                imageView.layoutParams=layoutParams
                // Tied to the calling thread's Looper, so the worker thread below can post its
                // view updates back to that thread.
                val handler = Handler()
                // A maximum width and height of 0 tell Volley not to downscale, and RGB_565
                // decodes at two bytes per pixel with no alpha. The error listener is empty, so a
                // failed load leaves the card blank and not clickable.
                val imgRequest =ImageRequest(
                    item.getString("imglink"),
                    Response.Listener<Bitmap> { response -> imageView.setImageBitmap(response)
                        // tapping the thumbnail opens a fullscreen preview
                        val imageclicklistener = View.OnClickListener {
                            // Each tap builds a new overlay and queues a new full-size request.
                            // Starting at alpha 0 lets the animation below fade it in over 500 ms.
                            val parentlayout = RelativeLayout(thisObj);
                            parentlayout.alpha=0f;

                            // Hides the status bar while the preview is up; the close listener
                            // clears the flag again.
                            thisObj.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                            thisObj.window.addContentView(parentlayout,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f))
                            parentlayout.animate().setDuration(500);
                            parentlayout.animate().alpha(1f);
                            parentlayout.animate().start();

                            var scrollView = HorizontalScrollView(thisObj);
                            scrollView.layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f)
                            parentlayout.addView(scrollView)

                            var imageLayout = LinearLayout(thisObj);
                            imageLayout.layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f)
                            scrollView.addView(imageLayout);

                            val imgView = ImageView(thisObj);
                            imgView.adjustViewBounds = true
                            imgView.scaleType = ImageView.ScaleType.CENTER_CROP
                            imgView.setImageBitmap(response)
                            imageLayout.addView(imgView);

                            var toolbarLayout =LinearLayout(thisObj);
                            val layoutParams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                            )
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            toolbarLayout.layoutParams=layoutParams;
                            parentlayout.addView(toolbarLayout);

                            var setupButton = Button(thisObj);
                            // The button stays disabled with the loading text until the full-size
                            // bitmap arrives.
                            setupButton.isEnabled=false;
                            setupButton.layoutParams= RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            setupButton.text=thisObj.resources.getString(R.string.loading);
                            toolbarLayout.addView(setupButton);

                            // Until then the thumbnail fills exactly one screen, point.x by
                            // point.y.
                            imgView.layoutParams=LinearLayout.LayoutParams(point.x,point.y,1f);

                            // item.getString throws JSONException here, inside the click handler,
                            // if videolink is absent.
                            var req:ImageRequest = ImageRequest(
                                item.getString("videolink"),
                                Response.Listener<Bitmap> { responsep->
                                    imgView.setImageBitmap(responsep);
                                    setupButton.isEnabled=true;
                                    setupButton.text=thisObj.resources.getString(R.string.wallpaper);
                                    var width=responsep.width;
                                    var height=responsep.height;
                                    // Fits the screen height and keeps the aspect ratio, so a wide
                                    // picture scrolls sideways. Example: a 3000x1500 bitmap on a
                                    // 2340-tall screen becomes 4680 by 2340.
                                    width=(point.y.toFloat()/height*width).toInt();
                                    height=point.y;
                                    imgView.layoutParams=LinearLayout.LayoutParams(width,height,1f);
                                    // center the full-height picture horizontally
                                    handler.post{
                                        // With the example width of 4680 and a 1080-wide scroll
                                        // view, the offset is 2340-540 = 1800. Posting defers the
                                        // scroll until this callback has returned.
                                        scrollView.scrollTo(width/2-scrollView.width/2,0);
                                    }
                                    // The bitmap written as wallpaper is responsep, the full
                                    // picture, not the thumbnail.
                                    setupButton.setOnClickListener {
                                        setupButton.setText(thisObj.resources.getString(R.string.setuping));
                                        setupButton.isEnabled=false;
                                        // Disabling the image as well stops the close tap while
                                        // the write is running.
                                        imgView.isEnabled = false;
                                        thread{
                                            var wpManager: WallpaperManager = WallpaperManager.getInstance(thisObj);
                                            // Any exception is printed and becomes done = false.
                                            val done = try { wpManager.setBitmap(responsep); true } catch (e: Exception) { e.printStackTrace(); false }
                                            handler.post{
                                            // The toast shows only on success, but the controls
                                            // are re-enabled either way.
                                            if (done) Toast.makeText(thisObj, thisObj.resources.getString(R.string.success), Toast.LENGTH_LONG).show();
                                            setupButton.isEnabled=true;
                                            imgView.isEnabled = true;
                                            setupButton.setText(thisObj.resources.getString(R.string.wallpaper));
                                            }
                                        }
                                    }
                                },
                                0, 0, ImageView.ScaleType.CENTER_CROP,
                                Bitmap.Config.RGB_565,
                                Response.ErrorListener {  })
                            imgQueue.add(req)

                            // tapping the preview fades it out and removes it
                            val imageclickHidelistener = View.OnClickListener {
                                parentlayout.animate().setDuration(500);
                                parentlayout.animate().alpha(0f);
                                // Cleanup waits until the fade-out ends, so the overlay stays
                                // attached while it animates.
                                parentlayout.animate().withEndAction{
                                    thisObj.window.clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                    imageLayout.removeAllViews();
                                    imageLayout.removeAllViews();
                                    scrollView.removeAllViews();
                                    // The parent is the content container that addContentView
                                    // attached the overlay to.
                                    val parent = parentlayout.parent as ViewGroup;
                                    parent.removeView(parentlayout);
                                };

                                parentlayout.animate().start();
                            }
                            // Only tapping the picture closes the preview.
                            imgView.setOnClickListener(imageclickHidelistener);
                        };
                        // Set inside the load callback, so taps before the thumbnail arrives do
                        // nothing.
                        imageView.setOnClickListener(imageclicklistener)
                    },
                    0, 0,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.RGB_565,
                    Response.ErrorListener {  } );

                imgQueue.add(imgRequest);
                subItemLayout.addView(imageView);
            }
            // Appended in every case, so an item with no image still takes up its height and
            // margins.
            linearLayout.addView(itemLayout);
        }
    }
}
