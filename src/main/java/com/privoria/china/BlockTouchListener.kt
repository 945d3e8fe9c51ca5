/*
 * A touch listener that returns true, consuming every touch event on its view.
 */
package com.privoria.china

import android.view.MotionEvent
import android.view.View

internal object BlockTouchListener : View.OnTouchListener {
    override fun onTouch(v : View, event : MotionEvent) : Boolean{
        return true
    }
}
