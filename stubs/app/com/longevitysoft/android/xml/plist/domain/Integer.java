// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final int value;

    public Integer(int value) {
        super(PListObjectType.INTEGER);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
