// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

/**
 * Holds the plist that PListXMLParser read.
 */
public class PListXMLHandler {
    private PList plist;

    void setPlist(PList plist) {
        this.plist = plist;
    }

    public PList getPlist() {
        return plist;
    }
}
