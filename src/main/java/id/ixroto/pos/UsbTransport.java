/*
 * Sends a print payload to a USB printer. After checking permission, it picks the first
 * printer-class or vendor-specific interface that has a bulk OUT endpoint. It then opens and
 * claims that interface, writes the payload in chunks, and releases and closes the connection. A
 * full write is returned only as SENT_UNCONFIRMED, because all it shows is that the bytes were
 * accepted.
 */
package id.ixroto.pos;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

public final class UsbTransport implements PrinterTransport {
    private final UsbManager manager;
    private final UsbDevice device;

    public UsbTransport(UsbManager manager, UsbDevice device) {this.manager = manager; this.device = device;}

    @Override
    public Delivery send(byte[] payload) throws IOException {
        if (!manager.hasPermission(device)) {
            throw new IOException("Berikan izin USB pada Pengaturan Printer.");
        }
        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        // The endpoint check in the loop condition ends the scan after the first match, so the
        // earliest qualifying interface wins.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface item = device.getInterface(i);
            if (item.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER && item.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC) {
                continue;
            }
            for (int j = 0; j < item.getEndpointCount(); j++) {
                UsbEndpoint candidate = item.getEndpoint(j);
                if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = item;
                    endpoint = candidate;
                    break;
                }
            }
        }
        if (endpoint == null) {
            throw new IOException("Tidak ditemukan interface printer dengan bulk OUT. Protokol USB serial/vendor mungkin berbeda.");
        }
        // The device is opened only once an endpoint is found, so a device with no usable
        // interface is never opened.
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new IOException("USB tidak tersedia. Periksa OTG, kabel, dan daya printer.");
        try {
            // Passing true forces the claim, detaching any kernel driver that holds the interface.
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Interface USB sedang digunakan.");
            }
            int offset = 0;
            while (offset < payload.length) {
                // Each call writes at most 4096 bytes with a 5000 ms timeout. For example, a
                // 10000-byte payload goes out as 4096, 4096 and 1808 bytes when each call writes
                // in full.
                int sent = connection.bulkTransfer(endpoint, payload, offset, Math.min(4096, payload.length - offset), 5000);
                // Bytes already written stay written, so a failure here can leave a partial print.
                if (sent <= 0) throw new IOException("USB timeout atau terputus; hasil cetak belum pasti. Periksa printer sebelum cetak ulang.");
                // After a short write, the next pass sends the rest from the new offset.
                offset += sent;
            }
            return Delivery.SENT_UNCONFIRMED;
        } finally {
            // This runs on every exit once a connection is open, including when claiming or
            // writing throws.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
