// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<>();

    public Dict() {
        super(PListObjectType.DICT);
    }

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }
}
