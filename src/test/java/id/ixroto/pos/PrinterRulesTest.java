package id.ixroto.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReceiptRenderer's layout and the transports' rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {
    @Test public void rendererFitsEightyMillimetrePaperWrapsLongNamesAndCutsOnlyWhenAsked() {
        ReceiptRenderer.Receipt receipt = new ReceiptRenderer.Receipt(); receipt.store = "Toko — Kita"; receipt.total = "Rp 47730"; receipt.change = "Rp 0";
        receipt.items.add(new String[]{"Nasi goreng spesial dengan telur mata sapi dan kerupuk", "2", "50000"});
        byte[] uncut = new ReceiptRenderer().render(receipt, 80, false), cut = new ReceiptRenderer().render(receipt, 80, true);
        String text = new String(uncut, StandardCharsets.US_ASCII);
        assertTrue(text.contains("Toko - Kita\n") && text.contains("-".repeat(48) + "\n") && !text.contains("-".repeat(49)));
        assertTrue(text.contains("Nasi goreng spesial dengan telur mata sapi dan k\nerupuk\n"));
        assertTrue(text.contains("  x 2" + " ".repeat(48 - 5 - 5) + "50000\n"));
        assertFalse(text.contains("TEST"));
        assertTrue(Arrays.equals(Arrays.copyOf(cut, uncut.length), uncut));
        assertTrue(Arrays.equals(new byte[]{0x1d, 0x56, 0x42, 0}, Arrays.copyOfRange(cut, uncut.length, cut.length)));
    }

    private final UsbManager manager = mock(UsbManager.class);
    private final UsbDeviceConnection connection = mock(UsbDeviceConnection.class);
    private final UsbDevice printer = PrintTest.usbPrinter(7);

    private void connected() { when(manager.hasPermission(printer)).thenReturn(true); when(manager.openDevice(printer)).thenReturn(connection); when(connection.claimInterface(any(), eq(true))).thenReturn(true); }

    @Test public void usbSendsChunksOf4096ToTheBulkOutEndpointAndReleasesTheInterface() throws IOException {
        connected(); byte[] payload = new byte[10000];
        when(connection.bulkTransfer(any(), eq(payload), anyInt(), anyInt(), eq(5000))).thenAnswer(call -> call.getArgument(3));
        assertEquals(PrinterTransport.Delivery.SENT_UNCONFIRMED, new UsbTransport(manager, printer).send(payload));
        UsbEndpoint out = printer.getInterface(0).getEndpoint(1);
        verify(connection).bulkTransfer(out, payload, 0, 4096, 5000); verify(connection).bulkTransfer(out, payload, 4096, 4096, 5000); verify(connection).bulkTransfer(out, payload, 8192, 1808, 5000);
        verify(connection).releaseInterface(printer.getInterface(0)); verify(connection).close();
    }

    @Test public void usbRefusesWithoutPermissionOrBulkOutAndFailsOnATimeout() {
        assertThrows(IOException.class, () -> new UsbTransport(manager, printer).send(new byte[1]));
        UsbDevice keyboard = PrintTest.usbPrinter(3); when(manager.hasPermission(keyboard)).thenReturn(true);
        assertTrue(assertThrows(IOException.class, () -> new UsbTransport(manager, keyboard).send(new byte[1])).getMessage().contains("bulk OUT"));
        connected(); when(connection.bulkTransfer(any(), any(), anyInt(), anyInt(), anyInt())).thenReturn(0);
        assertTrue(assertThrows(IOException.class, () -> new UsbTransport(manager, printer).send(new byte[10])).getMessage().contains("belum pasti"));
        verify(connection).close();
    }

    @Test public void bluetoothWithoutAnAdapterFailsClearly() {
        assertTrue(assertThrows(IOException.class, () -> new BluetoothTransport(null, "00:11:22:33:44:55").send(new byte[1])).getMessage().contains("Bluetooth tidak tersedia"));
    }
}
