/*
 * Shows a barcode scanner screen using the library capture activity's default behavior.
 */
package com.privoria.china;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws at startup if this super call is skipped.
        super.onCreate(savedInstanceState);
    }
}
