// Stand-in for the AppManago marketing SDK's PropertyType (the SDK is not served): one property
// value as text.
package com.appmanago.model;

public class PropertyType {
    private final String property;

    public PropertyType(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
