/*
 * Gives JavaScript access to a USB receipt printer through a React Native module that carries raw
 * bytes to the device. getDeviceList scans the attached devices and reports those with a
 * printer-like interface, or every device when none qualifies. connect picks one device, asks for
 * permission if needed, selects an interface and an OUT endpoint, then opens and claims it.
 * printRawData decodes Base64 and pushes the bytes out in bulk transfers, and disconnect closes
 * the link. The connection and endpoint fields carry state between these calls, so connect must
 * succeed before printRawData, which rejects otherwise. Every method reports through its Promise,
 * rejecting with the code USB_ERROR or USB_PERMISSION.
 */
package ch.makeorder.kds;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

/**
 * Native React Native module for ESC/POS USB thermal printers.
 * 
 * Also handles printers that do not report the USB Printer Class:
 * any interface with a Bulk OUT endpoint is treated as a printer.
 */
public class USBPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "USBPrinter";
    /**
     * connect only sends the permission request under this action and rejects at once, so the
     * caller has to call connect again after the user grants access.
     */
    private static final String ACTION_USB_PERMISSION = "ch.makeorder.kds.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDevice currentDevice;
    /**
     * connection and endpoint are set together only by a successful connect and cleared together
     * by disconnect; printRawData treats either one being null as "not connected".
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Fetched once at construction; every device lookup and permission check in the module
        // goes through this manager.
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this name, so renaming it breaks callers.
        return "USBPrinterModule";
    }

    /**
     * Check if an interface could be a printer.
     * Accepts:
     *   - Class 7 (proper Printer Class)
     *   - Class 0xFF (Vendor Specific)
     *   - Anything with a Bulk OUT endpoint
     */
    private boolean isPrinterInterface(UsbInterface usbInterface) {
        // Used only when listing devices, and broader than findPrinterInterface: a vendor-specific
        // interface counts even without a bulk OUT endpoint, so a listed device can still be
        // rejected by connect.
        int ifClass = usbInterface.getInterfaceClass();

        // Printer class or vendor specific — always accept
        if (ifClass == UsbConstants.USB_CLASS_PRINTER || ifClass == UsbConstants.USB_CLASS_VENDOR_SPEC) return true;

        // Catch-all: any interface with a Bulk OUT endpoint
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            // Both type and direction must match, so an interrupt OUT endpoint alone does not
            // qualify.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                return true;
            }
        }

        return false;
    }

    /**
     * Find the best interface for printing.
     * Prefers class 7 (Printer) if available, otherwise takes the first
     * interface with a Bulk OUT endpoint.
     */
    private UsbInterface findPrinterInterface(UsbDevice device) {
        // First: try to find a proper Printer Class interface
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // A full pass for class 7 comes first so that it wins over earlier interfaces: if
            // interface 0 is vendor-specific with a bulk OUT endpoint and interface 1 is class 7,
            // interface 1 is returned.
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return iface;
            }
        }

        // Fallback: find any interface with Bulk OUT endpoint
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // The fallback ignores the interface class and returns the lowest-index interface that
            // has a bulk OUT endpoint.
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return iface;
                }
            }
        }

        // Null makes connect reject with the class of the device's first interface in the message.
        return null;
    }

    /**
     * Find the first OUT endpoint on an interface (bulk or any other type).
     */
    private UsbEndpoint findOutEndpoint(UsbInterface iface) {
        // Only the direction is checked, so the first OUT endpoint by index is returned whatever
        // its transfer type.
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                return ep;
            }
        }

        return null;
    }

    @ReactMethod
    public void getDeviceList(Promise promise) {
        try {
            // UsbManager keys this map by device name, the same string returned below as
            // "deviceName", so that value can be passed straight back to connect.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            WritableArray devices = Arguments.createArray();

            // First pass: find devices that have a usable printer interface
            for (UsbDevice device : deviceList.values()) {
                boolean isPrinter = false;
                String ifaceInfo = "";

                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface iface = device.getInterface(i);
                    if (isPrinterInterface(iface)) {
                        isPrinter = true;
                        // Only the first matching interface is described, for example "class=7
                        // sub=1" for a standard printer interface.
                        ifaceInfo = "class=" + iface.getInterfaceClass()
                                + " sub=" + iface.getInterfaceSubclass();
                        break;
                    }
                }

                if (isPrinter) {
                    WritableMap deviceMap = Arguments.createMap();
                    // getProductName can return null, so a fixed label is used in its place.
                    String name = device.getProductName() != null
                            ? device.getProductName() : "USB Printer";
                    deviceMap.putString("name", name);
                    deviceMap.putInt("vendorId", device.getVendorId());
                    deviceMap.putInt("productId", device.getProductId());
                    deviceMap.putString("deviceName", device.getDeviceName());
                    deviceMap.putString("info", ifaceInfo);
                    devices.pushMap(deviceMap);
                    Log.i(TAG, "Found printer: " + name
                            + " at " + device.getDeviceName()
                            + " (" + ifaceInfo + ")");
                }
            }

            // Second pass: if NO printer-like devices found, list ALL USB devices
            // so the user can pick the right one manually
            if (devices.size() == 0) {
                // Every device is listed here with info "generic", and its vendor id is added as
                // four uppercase hex digits, for example 4660 becomes "(VID:1234)".
                for (UsbDevice device : deviceList.values()) {
                    WritableMap deviceMap = Arguments.createMap();
                    String name = device.getProductName() != null
                            ? device.getProductName() : "USB Device";
                    deviceMap.putString("name", name + " (VID:"
                            + String.format("%04X", device.getVendorId()) + ")");
                    deviceMap.putInt("vendorId", device.getVendorId());
                    deviceMap.putInt("productId", device.getProductId());
                    deviceMap.putString("deviceName", device.getDeviceName());
                    deviceMap.putString("info", "generic");
                    devices.pushMap(deviceMap);
                    Log.i(TAG, "Listing generic device: " + name
                            + " at " + device.getDeviceName());
                }
            }

            promise.resolve(devices);
        } catch (Exception e) {
            // Any exception during the scan rejects the whole call; no partial list is returned.
            promise.reject("USB_ERROR", "Geräteliste konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    @ReactMethod
    public void connect(String deviceIdentifier, Promise promise) {
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // The fast path: the identifier is the map key, the device name returned by
            // getDeviceList.
            UsbDevice targetDevice = deviceList.get(deviceIdentifier);

            // Otherwise try to match by deviceName or productName
            if (targetDevice == null) {
                // The fallback also accepts the product name; HashMap iteration order is not
                // defined, so when two devices share a product name either may be chosen.
                for (UsbDevice device : deviceList.values()) {
                    if (device.getDeviceName().equals(deviceIdentifier)
                            || (device.getProductName() != null
                                && device.getProductName().equals(deviceIdentifier))) {
                        targetDevice = device;
                        break;
                    }
                }
            }

            if (targetDevice == null) {
                promise.reject("USB_ERROR", "Gerät nicht gefunden. Drucker neu einstecken und erneut suchen.");
                return;
            }

            // Check permission
            if (!usbManager.hasPermission(targetDevice)) {
                // The permission dialog answers asynchronously, so the promise is rejected right
                // away with the distinct code USB_PERMISSION, and the caller can tell this apart
                // from a real error and retry.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    getReactApplicationContext(), 0,
                    new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE
                );
                usbManager.requestPermission(targetDevice, permissionIntent);
                promise.reject("USB_PERMISSION", "USB-Berechtigung wird angefragt");
                return;
            }

            // Find printer interface
            UsbInterface printerInterface = findPrinterInterface(targetDevice);
            if (printerInterface == null) {
                promise.reject("USB_ERROR",
                    "Kein druckfähiges Interface gefunden (Klasse "
                    + targetDevice.getInterface(0).getInterfaceClass() + "). "
                    + "Bitte anderen USB-Port probieren.");
                return;
            }

            // Find endpoint (any bulk OUT or any OUT endpoint)
            UsbEndpoint printerEndpoint = findOutEndpoint(printerInterface);
            if (printerEndpoint == null) {
                promise.reject("USB_ERROR",
                    "Kein OUT-Endpoint gefunden auf Interface Klasse "
                    + printerInterface.getInterfaceClass());
                return;
            }

            // Open connection
            UsbDeviceConnection conn = usbManager.openDevice(targetDevice);
            // openDevice returns null when the device cannot be opened, for instance without
            // permission.
            if (conn == null) {
                promise.reject("USB_ERROR",
                    "Verbindung fehlgeschlagen — USB-Berechtigung prüfen");
                return;
            }

            // Claim interface (force detach from any kernel driver)
            conn.claimInterface(printerInterface, true);

            // Store references regardless of the claim result
            this.currentDevice = targetDevice;
            this.connection = conn;
            this.endpoint = printerEndpoint;

            Log.i(TAG, "Connected to " + targetDevice.getProductName()
                    + " endpoint=" + printerEndpoint.getAddress()
                    + " type=" + printerEndpoint.getType()
                    + " ifaceClass=" + printerInterface.getInterfaceClass());

            // Resolves only after the fields are set, so a printRawData call made after this
            // resolves finds the new connection.
            promise.resolve(true);

        } catch (Exception e) {
            promise.reject("USB_ERROR", "Verbindungsfehler: " + e.getMessage());
        }
    }

    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        if (connection == null || endpoint == null) {
            promise.reject("USB_ERROR", "Kein USB-Drucker verbunden. Bitte zuerst Drucker suchen und speichern.");
            return;
        }

        try {
            // Malformed Base64 throws, and the catch below reports it as a print error; an empty
            // string decodes to zero bytes, the loop is skipped and the call resolves true.
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);

            // Send in chunks of at most 16 KB
            int chunkSize = 16384;

            for (int offset = 0; offset < data.length; offset += chunkSize) {
                // The last chunk is shorter: 40000 bytes go out as 16384, 16384 and 7232.
                int length = Math.min(chunkSize, data.length - offset);
                byte[] chunk = new byte[length];
                // This bulkTransfer overload reads from index 0 of its buffer, so each slice is
                // copied into its own array.
                System.arraycopy(data, offset, chunk, 0, length);

                int transferred = connection.bulkTransfer(
                    endpoint,
                    chunk,
                    length,
                    10000  // 10 second timeout per chunk
                );

                // A negative result means the transfer failed or timed out; earlier chunks have
                // already reached the printer, so a retry sends them again.
                if (transferred < 0) {
                    promise.reject("USB_ERROR",
                        "Datenübertragung bei Byte " + offset + " fehlgeschlagen"
                        + " (transferred=" + transferred + ")");
                    return;
                }
            }

            Log.i(TAG, "Printed " + data.length + " bytes successfully");
            promise.resolve(true);

        } catch (Exception e) {
            promise.reject("USB_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // With no open connection nothing is closed and the call still resolves true, so
            // calling disconnect twice is harmless.
            if (connection != null) {
                connection.close();
                connection = null;
                endpoint = null;
                currentDevice = null;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Trennung fehlgeschlagen: " + e.getMessage());
        }
    }
}
