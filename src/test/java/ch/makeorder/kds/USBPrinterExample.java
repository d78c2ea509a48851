package ch.makeorder.kds;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The example: a receipt printer is plugged into Android (Robolectric) and the module is called
 * as the app's JavaScript would. Start: mvn -q test -Dtest=USBPrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class USBPrinterExample {

    @Test
    public void run() throws Exception {
        USBPrinterModule printer = UsbDevices.loadModule();
        UsbDevice device = UsbDevices.plugIn("/dev/bus/usb/001/002", "TM-T20", 0x04B8, false,
                UsbDevices.bulkInterface(0, UsbConstants.USB_CLASS_PRINTER, UsbDevices.BULK_OUT));

        System.out.println("getDeviceList: " + UsbDevices.call(printer::getDeviceList));
        System.out.println("connect: " + UsbDevices.call(p -> printer.connect(device.getDeviceName(), p)));

        // The user allows the app in Android's USB permission dialog
        shadowOf(UsbDevices.usbManager()).addOrUpdateUsbDevice(device, true);
        System.out.println("connect: " + UsbDevices.call(p -> printer.connect(device.getDeviceName(), p)));

        // ESC @ (reset), two lines, GS V 1 (cut)
        byte[] receipt = "\u001b@Table 4\n2x Burger\n\u001dV\u0001".getBytes(StandardCharsets.US_ASCII);
        String base64 = Base64.encodeToString(receipt, Base64.NO_WRAP);
        System.out.println("printRawData: " + UsbDevices.call(p -> printer.printRawData(base64, p)));

        InputStream in = UsbDevices.printerInput(printer);
        byte[] received = new byte[in.available()];
        in.read(received);
        StringBuilder hex = new StringBuilder();
        for (byte b : received) {
            hex.append(String.format("%02X ", b));
        }
        System.out.println("printer received " + received.length + " bytes: " + hex.toString().trim());

        System.out.println("disconnect: " + UsbDevices.call(printer::disconnect));
    }
}
