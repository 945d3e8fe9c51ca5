// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private final java.lang.String value;

    public String(java.lang.String value) {
        super(PListObjectType.STRING);
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
