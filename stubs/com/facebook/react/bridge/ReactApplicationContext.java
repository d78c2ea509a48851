// Stand-in for React Native (not served here): only what the app's code uses. See README.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** Wraps the app's Android context, so system services are Android's own. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
