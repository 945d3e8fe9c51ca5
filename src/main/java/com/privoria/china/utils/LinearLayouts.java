/*
 * LinearLayout carrying a string id; setId(String) stores it in stringId and leaves the view's int
 * id untouched.
 */
package com.privoria.china.utils;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayouts extends LinearLayout {
    public LinearLayouts(Context context) {
        super(context);
    }

    // 不唯一的字符串 id
    public String stringId;

    public void setId(String id) {
        this.stringId = id;
    }
}
