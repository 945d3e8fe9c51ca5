package com.privoria.china

import android.view.View

internal object SystempreFragmentGetAppInfoClosure : View.OnClickListener {
    override fun onClick(view : View) {
    }
}
