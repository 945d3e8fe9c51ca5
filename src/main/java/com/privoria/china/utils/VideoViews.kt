/*
 * Extends Android's VideoView so each instance owns its own java.util.Timer, created with the
 * view.
 */
package com.privoria.china.utils

import android.content.Context
import android.widget.VideoView
import java.util.Timer

class VideoViews(context: Context?) : VideoView(context){
    var timer : Timer = Timer()

}
