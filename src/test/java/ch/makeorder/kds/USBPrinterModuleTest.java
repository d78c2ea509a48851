/*
 * Robolectric tests that plug simulated USB devices into the application's UsbManager and call the
 * module's methods through UsbDevices.call. Each test then checks the value the promise resolved
 * with, or its rejection code and message. Listing, connecting and printing are covered, including
 * each refusal. Printing tests connect first, because UsbDevices.printerInput and the failure test
 * read the module's private connection field, which connect sets up.
 */
package ch.makeorder.kds;

import static ch.makeorder.kds.UsbDevices.BULK_IN;
import static ch.makeorder.kds.UsbDevices.BULK_OUT;
import static ch.makeorder.kds.UsbDevices.bulkInterface;
import static ch.makeorder.kds.UsbDevices.call;
import static ch.makeorder.kds.UsbDevices.mouseInterface;
import static ch.makeorder.kds.UsbDevices.plugIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class USBPrinterModuleTest {
    /**
     * Android's printer class is 7, which is why the expected strings below read "class=7" and
     * "Klasse 7".
     */
    private static final int CLASS_7 = UsbConstants.USB_CLASS_PRINTER;

    /**
     * JUnit builds a new test instance for every test method, so each test starts with its own
     * unconnected module.
     */
    private final USBPrinterModule module = UsbDevices.loadModule();

    private void plugInPrinter() {
        // Permission is granted, and there is one printer-class interface with a single bulk OUT
        // endpoint at 0x01.
        plugIn("/dev/bus/usb/001/002", "TM-T20", 0x04B8, true, bulkInterface(0, CLASS_7, BULK_OUT));
    }

    private void plugInMouse() {
        // A HID interface with only an interrupt IN endpoint gives the module no bulk endpoint to
        // work with.
        plugIn("/dev/bus/usb/001/003", "Mouse", 0x046D, true, mouseInterface());
    }

    private WritableArray deviceList() {
        return (WritableArray) call(module::getDeviceList).value;
    }

    private Set<String> listedNames() {
        WritableArray list = deviceList();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // A set, so the listing assertions ignore the order of the devices.
            names.add(list.getMap(i).getString("name"));
        }
        return names;
    }

    @Test
    public void packageLoadsTheModule() {
        List<NativeModule> modules = new USBPrinterPackage().createNativeModules(
                new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        assertEquals(1, modules.size());
        assertEquals("USBPrinterModule", modules.get(0).getName());
    }

    @Test
    public void listsThePrinterAlone() {
        plugInPrinter();
        plugInMouse();
        WritableArray list = deviceList();
        // Once a printer-like device is present, the mouse is left out. The productId 0x0E15 comes
        // from plugIn, and "sub=1" comes from the subclass that bulkInterface sets.
        assertEquals(1, list.size());
        WritableMap printer = list.getMap(0);
        assertEquals("TM-T20", printer.getString("name"));
        assertEquals(0x04B8, printer.getInt("vendorId"));
        assertEquals(0x0E15, printer.getInt("productId"));
        assertEquals("/dev/bus/usb/001/002", printer.getString("deviceName"));
        assertEquals("class=7 sub=1", printer.getString("info"));
    }

    @Test
    public void connectsByProductName() {
        plugInPrinter();
        assertEquals(true, call(p -> module.connect("TM-T20", p)).value);
    }

    @Test
    public void printsMoreThanOneChunkWholeAndInOrder() throws Exception {
        plugInPrinter();
        call(p -> module.connect("TM-T20", p));
        // The i / 256 term changes the pattern in every 256-byte block. For example, i = 256 gives
        // 1793, which is byte 0x01, while i = 0 gives 0x00. Without that term, i * 7 repeats every
        // 256 bytes, so swapped blocks would still compare equal.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + i / 256);
        }
        byte[] received = new byte[data.length];
        DataInputStream printer = new DataInputStream(UsbDevices.printerInput(module));
        // The reader drains the outgoing stream while printRawData writes. readFully returns only
        // once all 40000 bytes have arrived. Any exception is swallowed, and a short read shows up
        // as a mismatch in assertArrayEquals.
        Thread reader = new Thread(() -> {
            try {
                printer.readFully(received);
            } catch (Exception ignored) {
                // the assertion below shows what is missing
            }
        });
        reader.start();
        String base64 = Base64.getEncoder().encodeToString(data);
        assertEquals(true, call(p -> module.printRawData(base64, p)).value);
        // The 10-second bound makes a stalled transfer fail the comparison instead of hanging the
        // test run.
        reader.join(10000);
        assertArrayEquals(data, received);
    }

    @Test
    public void disconnectsAndThenRefusesToPrint() {
        plugInPrinter();
        call(p -> module.connect("TM-T20", p));
        assertEquals(true, call(module::disconnect).value);
        assertEquals("USB_ERROR", call(p -> module.printRawData("Gw==", p)).code);
    }

    @Test
    public void listsPrinterClassVendorClassAndBulkOutInterfacesButNotAMouse() {
        plugInMouse();
        plugIn("/dev/bus/usb/001/004", "Printer", 1, true, bulkInterface(0, CLASS_7));
        plugIn("/dev/bus/usb/001/005", "Vendor", 2, true, bulkInterface(0, 0xFF, BULK_IN));
        plugIn("/dev/bus/usb/001/006", "Serial", 3, true, mouseInterface(), bulkInterface(1, 10, BULK_IN, BULK_OUT));
        assertEquals(Set.of("Printer", "Vendor", "Serial"), listedNames());
    }

    @Test
    public void listsEveryDeviceAsGenericWhenNoneLooksLikeAPrinter() {
        // With nothing printer-like plugged in, the mouse is still listed. Its name gets its
        // vendor ID as four uppercase hex digits, and its info is "generic".
        plugInMouse();
        WritableMap mouse = deviceList().getMap(0);
        assertEquals("Mouse (VID:046D)", mouse.getString("name"));
        assertEquals("generic", mouse.getString("info"));
    }

    @Test
    public void connectRefusals() {
        plugIn("/dev/bus/usb/001/002", "Locked", 1, false, bulkInterface(0, CLASS_7, BULK_OUT));
        // This vendor device is listed, yet connect refuses it, so listing and connecting apply
        // different rules.
        plugIn("/dev/bus/usb/001/003", "Vendor", 2, true, bulkInterface(0, 0xFF, BULK_IN));
        plugIn("/dev/bus/usb/001/004", "InOnly", 3, true, bulkInterface(0, CLASS_7, BULK_IN));

        UsbDevices.Result unknown = call(p -> module.connect("Nowhere", p));
        assertEquals("USB_ERROR", unknown.code);
        assertTrue(unknown.message, unknown.message.contains("nicht gefunden"));
        // A device the UsbManager reports without permission is rejected with its own code,
        // separate from USB_ERROR.
        assertEquals("USB_PERMISSION", call(p -> module.connect("Locked", p)).code);
        String noInterface = call(p -> module.connect("Vendor", p)).message;
        assertTrue(noInterface, noInterface.startsWith("Kein druckfähiges Interface gefunden (Klasse 255)"));
        String noEndpoint = call(p -> module.connect("InOnly", p)).message;
        assertEquals("Kein OUT-Endpoint gefunden auf Interface Klasse 7", noEndpoint);
    }

    @Test
    public void connectPrefersThePrinterClassInterface() {
        // The vendor interface comes first and has its own bulk OUT endpoint at 0x02. The expected
        // log still names endpoint 3 and class 7, so the printer class wins regardless of
        // interface order. type=2 is the bulk transfer type.
        plugIn("/dev/bus/usb/001/002", "Combo", 1, true,
                bulkInterface(0, 0xFF, 0x02), bulkInterface(1, CLASS_7, 0x03));
        call(p -> module.connect("Combo", p));
        String log = ShadowLog.getLogsForTag("USBPrinter").get(0).msg;
        assertTrue(log, log.contains("endpoint=3 type=2 ifaceClass=7"));
    }

    @Test
    public void printRefusals() {
        assertTrue(call(p -> module.printRawData("Gw==", p)).message.startsWith("Kein USB-Drucker verbunden"));

        plugInPrinter();
        call(p -> module.connect("TM-T20", p));
        // "A" cannot be decoded as base64, and the decoder's message is expected after the
        // "Druckfehler: " prefix.
        assertEquals("Druckfehler: bad base-64", call(p -> module.printRawData("A", p)).message);

        UsbDeviceConnection connection = ReflectionHelpers.getField(module, "connection");
        // Releasing interface 0 on the connection that connect opened makes the following bulk
        // transfer fail. The message reports offset 0, the first byte sent.
        connection.releaseInterface(bulkInterface(0, CLASS_7));
        UsbDevices.Result failed = call(p -> module.printRawData("Gw==", p));
        assertEquals("USB_ERROR", failed.code);
        assertTrue(failed.message, failed.message.startsWith("Datenübertragung bei Byte 0 fehlgeschlagen"));
    }
}
