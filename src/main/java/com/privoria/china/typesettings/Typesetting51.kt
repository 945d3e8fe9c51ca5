/*
 * Adds one card to a vertical feed from a JSON item. The card is a row one third of the display
 * height and shows either a video cover that turns into an inline player when tapped, or a plain
 * cropped image. Images load through the given Volley RequestQueue and are set on their view when
 * the response arrives. The video path borrows the single video view held by NavigationActivity.
 * It detaches that view from any earlier card and cancels its timer, then re-parents it into this
 * card with a progress bar and a hidden toolbar of pause, mute and replay buttons. The finished
 * row is appended to the caller's layout as the last step.
 */
package com.privoria.china.typesettings

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.privoria.china.NavigationActivity
import com.privoria.china.R
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class Typesetting51 {
    companion object{
        /**
         * Appends a single card for item to linearLayout. The listeners l and ll go on the row
         * itself, so taps the children do not consume reach the caller. If item lacks a non-empty
         * "vvideo_photo", it must hold "imglink", because JSONObject.getString throws
         * JSONException when the key is missing.
         */
        fun typesetting(linearLayout : LinearLayout, imgQueue : RequestQueue,item : JSONObject,thisObj : Activity,l : OnClickListener,ll : OnLongClickListener){
            val wm = thisObj.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            wm.getDefaultDisplay().getSize(size)
            // Row height is a third of the display height in pixels; for example, a 1920-pixel
            // display gives 640. The width stays MATCH_PARENT.
            val height = size.y/3
            // Raw pixels, not dp, so the gap looks smaller on denser screens.
            val margin = 20
            val ll_params  = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            ll_params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
            ll_params.setMargins(margin,margin,margin,margin)
            val subLinearLayout = LinearLayout(thisObj)
            subLinearLayout.setLayoutParams(ll_params)
            subLinearLayout.setOnLongClickListener(ll)
            subLinearLayout.setOnClickListener(l)
            // The video branch is taken only when the key exists and its value is not the empty
            // string. An empty "vvideo_photo" falls through to the image branch.
            if(item.has("vvideo_photo")&&!item.getString("vvideo_photo").equals("")) {
                // 初始化一个FrameLayout
                val img_video_PhotoLayout = FrameLayout(thisObj)
                // The cover frame fills the row and stacks the cover image under the video layer
                // added below.
                img_video_PhotoLayout.setLayoutParams(
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                subLinearLayout.addView(img_video_PhotoLayout)
                //初始化视频封面
                val img_video_PhotoImg = ImageView(thisObj)
                img_video_PhotoImg.setAdjustViewBounds(true)
                img_video_PhotoImg.scaleType = ImageView.ScaleType.FIT_CENTER
                img_video_PhotoImg.setLayoutParams(
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // With max width and height both 0, Volley decodes the cover at full size. RGB_565
                // uses two bytes per pixel instead of four.
                imgQueue.add(
                    ImageRequest(
                        item.getString("vvideo_photo"),
                        Response.Listener<Bitmap> { response -> img_video_PhotoImg.setImageBitmap(response) },
                        0,
                        0,
                        ImageView.ScaleType.CENTER,
                        Bitmap.Config.RGB_565,
                        Response.ErrorListener {})
                )
                img_video_PhotoLayout.addView(img_video_PhotoImg)
                //初始化视频图层
                val vvideoLayout = FrameLayout(thisObj)
                // This layer sits on top of the cover image. The shared player, the progress bar
                // and the toolbar are all attached here when the cover is tapped.
                vvideoLayout.setLayoutParams(
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                img_video_PhotoLayout.addView(vvideoLayout)
                //开始播放视频
                val video_Onclick = object : OnClickListener{
                    // Runs when the cover is tapped. It does nothing unless item has a non-empty
                    // "vvideo" and the host is a NavigationActivity, whose videoView is shared by
                    // every card.
                    override fun onClick(p0: View?) {
                        if(item.has("vvideo")&&!item.getString("vvideo").equals("")) {//只有在视频链接存在时，才将其打开
                            if(thisObj is NavigationActivity){
                                val vv = thisObj.videoView
                                // The shared player may still sit in another card's layer. addView
                                // throws IllegalStateException for a view that already has a
                                // parent, so the player is paused, its timer is cancelled and that
                                // old layer is emptied first. Emptying it also removes the old
                                // card's progress bar and toolbar.
                                if(vv.parent is FrameLayout) {
                                    //如果原来存在父，要将它先移出来
                                    vv.timer.cancel()
                                    vv.pause()
                                    (vv.getParent() as FrameLayout).removeAllViews()
                                }
                                vv.setLayoutParams(
                                    FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        Gravity.CENTER
                                    )
                                )
                                vvideoLayout.addView(vv)
                                //视频播放器
                                vv.setVideoURI(Uri.parse(item.getString("vvideo")))
                                vv.start()
                                vv.requestFocus()
                                // A cancelled java.util.Timer cannot schedule again, so a new one
                                // is stored on the player for this card.
                                vv.timer = Timer()
                                //进度条
                                val process = LinearLayout(thisObj)
                                process.setLayoutParams(
                                    FrameLayout.LayoutParams(
                                        0,
                                        20,
                                        Gravity.BOTTOM
                                    )
                                )
                                process.setBackgroundColor(Color.BLUE)
                                vvideoLayout.addView(process)
                                val handler = Handler()
                                val timerTask1: TimerTask = object : TimerTask() {
                                    override fun run() {
                                        // Width is the played fraction times the screen width.
                                        // With a 1080-pixel screen, a 200000 ms duration and a
                                        // 50000 ms position, x = 1080 / 200000 * 50000 = 270. The
                                        // x > 0 check skips ticks that give zero, negative or NaN
                                        // values.
                                        val x : Float = size.x.toFloat() /
                                                vv.getDuration() *
                                                vv.getCurrentPosition()
                                        if(x>0) {
                                            // TimerTask runs on the timer's own thread, and views
                                            // must be changed on the thread that owns them. The
                                            // width update is therefore posted to this Handler,
                                            // which was created on the thread that ran the click.
                                            handler.post {
                                                val layoutParams =
                                                    process.getLayoutParams()
                                                layoutParams.width = x.toInt()
                                                process.setLayoutParams(layoutParams)
                                            }
                                        }
                                    }
                                }
                                // The task runs at once and then every 100 ms until the timer is
                                // cancelled by the next card that takes the player.
                                vv.timer.schedule(timerTask1, 0, 100)
                                // The toolbar covers the whole video layer. It stays invisible
                                // while playing and becomes visible when paused.
                                val video_tools  = LinearLayout(thisObj)
                                video_tools.setVisibility(View.INVISIBLE)
                                video_tools.setLayoutParams(
                                    FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                    )
                                )
                                vvideoLayout.addView(video_tools)
                                //视频的控制：暂停
                                val video_pause = Button(thisObj)
                                video_pause.setText(
                                    thisObj.getResources().getString(R.string.video_pause)
                                )
                                video_pause.setLayoutParams(
                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                )
                                video_tools.addView(video_pause)
                                // 为视频添加点击事件
                                val video_reopen = this
                                var imageStateControl = object : OnClickListener {
                                    override fun onClick(p0: View?) {
                                        // If another card has taken the player, tapping this card
                                        // rebuilds its video from scratch instead of toggling the
                                        // other card's playback.
                                        if (vv.parent != vvideoLayout) {
                                            // 播放器已被另一个视频占用：重新打开这个视频
                                            video_reopen.onClick(p0)
                                        } else if (vv.isPlaying) {
                                            // Pausing shows the toolbar and switches the button
                                            // label to play. The else branch reverses both and
                                            // resumes playback.
                                            video_pause.setText(
                                                thisObj.getResources().getString(R.string.video_play)
                                            )
                                            video_tools.setVisibility(View.VISIBLE)
                                            vv.pause()
                                        } else {
                                            video_pause.setText(
                                                thisObj.getResources().getString(R.string.video_pause)
                                            )
                                            video_tools.setVisibility(View.INVISIBLE)
                                            vv.start()
                                        }
                                    }
                                }
                                video_pause.setOnClickListener(imageStateControl)
                                vv.setOnClickListener(imageStateControl)
                                // This replaces video_Onclick on the cover, so later taps toggle
                                // playback rather than rebuild. The exception is when the player
                                // has moved away, and then the check above reopens it.
                                img_video_PhotoImg.setOnClickListener(imageStateControl)
                                //视频的控制：静音
                                val audioManager =
                                    thisObj.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                val video_mute = Button(thisObj)
                                // The volume is captured once, when the video opens. Unmuting
                                // restores this value, not whatever the volume was at the moment
                                // of muting.
                                val saveV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                                video_mute.setText(
                                    thisObj.getResources().getString(R.string.video_mute)
                                )
                                video_mute.setLayoutParams(
                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                )
                                video_tools.addView(video_mute)
                                val v_muteOnClickListener: OnClickListener = object : OnClickListener {
                                    override fun onClick(p0: View?) {
                                        // Mute state is tracked only through the button's label,
                                        // with no separate flag.
                                        if (video_mute.getText() ==
                                            thisObj.getResources().getString(R.string.video_mute)
                                        ) {
                                            video_mute.setText(
                                                thisObj.getResources().getString(R.string.video_nomute)
                                            )
                                            // Flags 0 change the volume without showing system UI.
                                            // This sets the device-wide music stream, not just
                                            // this video.
                                            audioManager.setStreamVolume(
                                                AudioManager.STREAM_MUSIC,
                                                0,
                                                0
                                            )
                                        } else {
                                            video_mute.setText(
                                                thisObj.getResources().getString(R.string.video_mute)
                                            )
                                            audioManager.setStreamVolume(
                                                AudioManager.STREAM_MUSIC,
                                                saveV,
                                                0
                                            )
                                        }
                                    }
                                }
                                video_mute.setOnClickListener(v_muteOnClickListener)
                                //重播按钮
                                val video_replay = Button(thisObj)
                                video_replay.setText(
                                    thisObj.getResources().getString(R.string.video_replay)
                                )
                                video_replay.setLayoutParams(
                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                )
                                video_tools.addView(video_replay)
                                // Replay hides the toolbar, then calls resume and start on the
                                // shared player.
                                val v_replayOnClickListener: OnClickListener = object :
                                    OnClickListener {
                                    override fun onClick(p0: View?) {
                                        video_tools.setVisibility(View.INVISIBLE)
                                        vv.resume()
                                        vv.start()
                                    }
                                }
                                video_replay.setOnClickListener(v_replayOnClickListener)
                            }
                        }
                    }
                }
                // Before the first tap, the cover's only job is to open the player. Once opened,
                // imageStateControl takes over this listener.
                img_video_PhotoImg.setOnClickListener(video_Onclick)
            }else {
                // Image branch: CENTER_CROP fills the fixed row height, cropping any overflow. As
                // with the cover, a failed load leaves the view empty.
                val img = ImageView(thisObj)
                img.setAdjustViewBounds(true)
                img.scaleType = ImageView.ScaleType.CENTER_CROP
                img.setLayoutParams(LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,height))
                imgQueue.add(
                    ImageRequest(
                        item.getString("imglink"),
                        Response.Listener<Bitmap>{ response -> img.setImageBitmap(response) },
                        0,0,
                        ImageView.ScaleType.CENTER,
                        Bitmap.Config.RGB_565,
                        Response.ErrorListener { })
                )
                subLinearLayout.addView(img)
            }
            // The row is appended after its children are built. Cards appear in linearLayout in
            // the order this method is called.
            linearLayout.addView(subLinearLayout)
            return
        }
    }
}
