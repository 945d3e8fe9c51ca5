// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

/** A false value reads like True, with getValue() false. */
public class False extends True {
    public False() {
        super(PListObjectType.FALSE);
    }
}
