// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

public class True extends PListObject {
    public True() {
        this(PListObjectType.TRUE);
    }

    protected True(PListObjectType type) {
        super(type);
    }

    public boolean getValue() {
        return getType() == PListObjectType.TRUE;
    }
}
