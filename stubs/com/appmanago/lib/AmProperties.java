// Stand-in for the AppManago marketing SDK's AmProperties (the SDK is not served): named event
// properties, in the order they were added.
package com.appmanago.lib;

import com.appmanago.model.PropertyType;

import java.util.LinkedHashMap;
import java.util.Map;

public class AmProperties {
    private final Map<String, PropertyType> properties = new LinkedHashMap<>();

    public void addProperty(String name, String value) {
        properties.put(name, new PropertyType(value));
    }

    public Map<String, PropertyType> getPropertiesCopy() {
        return new LinkedHashMap<>(properties);
    }
}
