/*
 * Gives React Native one USBPrinterModule, built on the context it is handed, and no view
 * managers. UsbDevices.loadModule goes through the same createNativeModules call, so the tests
 * exercise this registration.
 */
package ch.makeorder.kds;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers USBPrinterModule with React Native (listed in the app's packages).
 */
public class USBPrinterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new USBPrinterModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The module draws no native views, so React Native gets an empty, immutable list.
        return Collections.emptyList();
    }
}
