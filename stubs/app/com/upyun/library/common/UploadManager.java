// Small replacement for the UpYun Android SDK (no registry serves it): a form upload to the backend stand-in.
package com.upyun.library.common;

public class UploadManager {
    private static UploadManager instance;

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }
}
