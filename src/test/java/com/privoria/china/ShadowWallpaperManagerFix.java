package com.privoria.china;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and fails to load on SDK 35
 * (NoClassDefFoundError: android/app/wallpaper/WallpaperDescription): this one keeps the bitmap set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerFix {
    static Bitmap bitmap;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        ShadowWallpaperManagerFix.bitmap = bitmap;
    }

    @Resetter
    public static void reset() {
        bitmap = null;
    }
}
