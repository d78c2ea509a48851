// Stand-in for React Native (not served here): only what the app's code uses. See README.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {
    private final List<Object> values = new ArrayList<>();

    public void pushMap(WritableMap map) {
        values.add(map);
    }

    public int size() {
        return values.size();
    }

    public WritableMap getMap(int index) {
        return (WritableMap) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
