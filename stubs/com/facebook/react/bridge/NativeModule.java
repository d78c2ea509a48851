// Stand-in for React Native (not served here): only what the app's code uses. See README.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JavaScript finds the module under. */
    String getName();
}
