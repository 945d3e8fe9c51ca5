// Small replacement for the UpYun Android SDK (no registry serves it): a form upload to the backend stand-in.
package com.upyun.library.listener;

public interface UpCompleteListener {
    void onComplete(boolean isSuccess, String result);
}
