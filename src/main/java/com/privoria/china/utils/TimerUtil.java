/*
 * Returns the current moment as text such as "2024-01-05 09:03:07", in the default time zone.
 */
package com.privoria.china.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerUtil {
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
