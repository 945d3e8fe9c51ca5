// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

public class Real extends PListObject {
    private final float value;

    public Real(float value) {
        super(PListObjectType.REAL);
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
