/*
 * Stands in for React Native and USB hardware so the example and the tests can drive
 * USBPrinterModule. It loads the module through USBPrinterPackage and builds devices from bulk or
 * HID interfaces. Each device goes into Robolectric's shadow UsbManager with a chosen permission.
 * call passes a recording Result to a module method and returns it, and printerInput exposes the
 * bytes the module's connection sent. All state lives in the shadow UsbManager and in each
 * module's connection field.
 */
package ch.makeorder.kds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Plays React Native's part for the example and the tests: loads the module through
 * USBPrinterPackage, plugs real UsbDevices into Robolectric's UsbManager and keeps each
 * promise's result.
 */
final class UsbDevices {
    /**
     * Endpoint addresses. Bit 0x80 marks device-to-host (IN), so 0x01 is OUT endpoint 1 and 0x81
     * is IN endpoint 1.
     */
    static final int BULK_OUT = 0x01;
    static final int BULK_IN = 0x81;

    private UsbDevices() {}

    static USBPrinterModule loadModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new USBPrinterPackage().createNativeModules(context)) {
            // The module is found by the name JavaScript uses. If no module carries that name, the
            // test fails with an AssertionError.
            if (module.getName().equals("USBPrinterModule")) {
                return (USBPrinterModule) module;
            }
        }
        throw new AssertionError("USBPrinterModule not loaded");
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** An interface with bulk endpoints at the given addresses (0x80 set: IN). */
    static UsbInterface bulkInterface(int id, int ifClass, int... addresses) {
        // The arguments are id, alternate setting 0, no name, the given class, subclass 1 and
        // protocol 2. The module's "sub=1" info comes from this subclass.
        UsbInterface iface = new UsbInterface(id, 0, null, ifClass, 1, 2);
        UsbEndpoint[] endpoints = new UsbEndpoint[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Every endpoint is bulk, with 64-byte packets and no polling interval. Only the
            // address, and with it the direction, differs.
            endpoints[i] = new UsbEndpoint(addresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        iface.setEndpoints(endpoints);
        return iface;
    }

    static UsbInterface mouseInterface() {
        UsbInterface iface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 1, 2);
        // A single interrupt IN endpoint at 0x81, with 8-byte packets polled every 10 ms.
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        return iface;
    }

    static UsbDevice plugIn(String deviceName, String product, int vendorId, boolean permission,
                            UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 100);
        config.setInterfaces(interfaces);
        // Every device gets productId 0x0E15 and serial "KDS-1". Devices differ only in name,
        // vendor, product and interfaces.
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, 0x0E15, 0, 0, 0, "makeorder", product,
                "1.0", new UsbConfiguration[] {config}, "KDS-1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The permission flag decides what the manager reports for this device. Calling again with
        // the same device and true updates it in place, as the example does when access is
        // granted.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** What the connected printer receives, as Robolectric pipes it out of bulkTransfer. */
    static InputStream printerInput(USBPrinterModule module) {
        // The field is read by reflection, so this works only after connect has set it on the
        // module.
        UsbDeviceConnection connection = ReflectionHelpers.getField(module, "connection");
        return shadowOf(connection).getOutgoingDataStream();
    }

    /**
     * The method runs on the caller's thread and the Result is returned right away. The tests read
     * it at once, so they rely on the module settling the promise before returning.
     */
    static Result call(Consumer<Promise> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    /** A promise that keeps what the module settled it with. */
    static final class Result implements Promise {
        /**
         * Set by resolve. code and message are set by reject, and a promise that was never settled
         * leaves all three null.
         */
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            // A null code is read as success, so an unsettled promise prints as "resolved null".
            return code == null ? "resolved " + value : "rejected " + code + ": " + message;
        }
    }
}
