/*
 * Reads stored user values from the private shared-preferences file "ID", one key per getter:
 * "ID", "NICK", "ICON" and "DESCS".
 */
package com.privoria.china.utils;

import android.app.Activity;
import android.content.SharedPreferences;

public class Users {
    public static String getID(Activity mA) {
        //1.读取Sharedpreferences文件的实例
        SharedPreferences pref = mA.getSharedPreferences("ID", mA.MODE_PRIVATE);
        // When the key was never written, the empty-string default is returned, never null, so
        // callers cannot tell a missing value from an empty one.
        String id = pref.getString("ID", "");
        return id;
    }

    public static String getNICK(Activity mA) {
        //1.读取Sharedpreferences文件的实例
        SharedPreferences pref = mA.getSharedPreferences("ID", mA.MODE_PRIVATE);
        String nick = pref.getString("NICK", "");
        return nick;
    }

    public static String getICON(Activity mA) {
        //1.读取Sharedpreferences文件的实例
        SharedPreferences pref = mA.getSharedPreferences("ID", mA.MODE_PRIVATE);
        String icon = pref.getString("ICON", "");
        return icon;
    }

    public static String getDESCS(Activity mA) {
        //1.读取Sharedpreferences文件的实例
        SharedPreferences pref = mA.getSharedPreferences("ID", mA.MODE_PRIVATE);
        String desc = pref.getString("DESCS", "");
        return desc;
    }
}
