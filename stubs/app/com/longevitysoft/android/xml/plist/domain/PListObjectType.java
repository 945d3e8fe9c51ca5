// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

public enum PListObjectType {
    DICT, ARRAY, STRING, INTEGER, REAL, TRUE, FALSE
}
