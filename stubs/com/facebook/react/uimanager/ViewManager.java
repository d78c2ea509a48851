// Stand-in for React Native (not served here): only what the app's code uses. See README.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
