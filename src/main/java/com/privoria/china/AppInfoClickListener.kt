/*
 * A click listener whose onClick leaves every click without effect.
 */
package com.privoria.china

import android.view.View

internal object AppInfoClickListener : View.OnClickListener {
    override fun onClick(view : View) {
    }
}
