// Stand-in for React Native (not served here): only what the app's code uses. See README.
package com.facebook.react.bridge;

/** Handed to a @ReactMethod by React Native; the JavaScript caller awaits it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
