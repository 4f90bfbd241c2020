package id.ixroto.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.util.ReflectionHelpers;

/** The printer page: profile, Bluetooth and USB choice, test and receipt print. */
public class PrintTest extends AppTest {
    /** Collects what the app writes to the Bluetooth socket. */
    static final class Sink extends PipedOutputStream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        @Override public void write(int b) { bytes.write(b); }
        @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
    }

    private BluetoothAdapter adapter() { return activity.getSystemService(BluetoothManager.class).getAdapter(); }
    private BluetoothDevice device(String address, String name, int bond) { BluetoothDevice device = adapter().getRemoteDevice(address); shadowOf(device).setName(name); shadowOf(device).setBondState(bond); return device; }
    /** Bluetooth permission granted, the adapter on and one bonded printer. */
    private BluetoothDevice bluetoothReady() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice printer = device("00:11:22:33:44:55", "Printer58", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter()).setBondedDevices(Set.of(printer));
        return printer;
    }
    private Sink chooseBluetooth(BluetoothDevice printer) throws IOException {
        click("Printer"); click("Cari / pilih Bluetooth");
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); idle(); choose(0);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Sink sink = new Sink(); shadowOf(socket).setOutputStream(sink); return sink;
    }
    private String job() throws Exception { return new JSONObject(store().get("last_print_job")).getString("status"); }

    @Test public void profileRefusesBadCopiesAndKeepsTheSavedSettings() {
        loggedIn("sari@toko.test", "rahasia1"); click("Printer");
        type("4"); click("Simpan profil printer"); assertEquals("Jumlah salinan harus 1–3.", status());
        type("dua"); click("Simpan profil printer"); assertEquals("Jumlah salinan harus 1–3.", status());
        views(Spinner.class).get(0).setSelection(1); type("3"); views(CheckBox.class).forEach(box -> box.setChecked(true));
        click("Simpan profil printer"); assertEquals("Profil printer disimpan lokal.", status());
        click("Dashboard"); click("Printer");
        assertEquals(1, views(Spinner.class).get(0).getSelectedItemPosition());
        assertEquals("3", views(android.widget.EditText.class).get(0).getText().toString());
        assertTrue(views(CheckBox.class).stream().allMatch(CheckBox::isChecked));
    }

    @Test public void bluetoothChooserListsBondedAndFoundDevicesPairsOrSaves() {
        loggedIn("sari@toko.test", "rahasia1"); click("Printer"); click("Cari / pilih Bluetooth");
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        BluetoothDevice bonded = bluetoothReady();
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Printer80", BluetoothDevice.BOND_NONE);
        click("Printer"); click("Cari / pilih Bluetooth"); assertEquals("Mencari printer Bluetooth…", status());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); idle();
        assertEquals(2, dialog().getListView().getCount());
        choose(1); assertEquals("Selesaikan pairing Android, lalu pilih printer kembali.", status());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); idle(); choose(0);
        assertTrue(screen().contains("Transport: bluetooth · Printer58"));
        assertEquals(bonded.getAddress(), activity.getSharedPreferences("device_profile", 0).getString("bluetooth_address", ""));
    }

    /** A USB device with one interface of that class, with a bulk IN and a bulk OUT endpoint. */
    static UsbDevice usbPrinter(int interfaceClass) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2); printer.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50); configuration.setInterfaces(new UsbInterface[]{printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1046, 20497, 0, 0, 0, "Winbond", "POS58", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
    private void chooseUsb(boolean granted) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbPrinter(7), granted);
        click("Printer"); click("Pilih printer USB OTG"); choose(0);
    }

    @Test public void usbChooserSavesThePrinterAndReportsThePermissionAnswer() throws Exception {
        loggedIn("sari@toko.test", "rahasia1");
        IUsbManager system = mock(IUsbManager.class); ReflectionHelpers.setField(activity.getSystemService(UsbManager.class), "mService", system);
        chooseUsb(false);
        assertTrue(screen().contains("Transport: usb · POS58 · 1046:20497"));
        // The system answers the request by filling its grant into the app's PendingIntent.
        ArgumentCaptor<PendingIntent> asked = ArgumentCaptor.forClass(PendingIntent.class);
        verify(system).requestDevicePermission(any(), eq(activity.getPackageName()), asked.capture());
        asked.getValue().send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)); idle();
        assertEquals("Izin USB diberikan. Jalankan test print.", status());
    }

    @Test public void testPrintOverBluetoothSendsEscPosAt58mmWithoutCutAndTheOperatorConfirms() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); Sink sink = chooseBluetooth(bluetoothReady());
        click("Test print"); assertEquals("SENT_UNCONFIRMED", job());
        byte[] bytes = sink.bytes.toByteArray(); String text = new String(bytes, StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{0x1b, 0x40}, Arrays.copyOf(bytes, 2));
        assertTrue(text.contains("*** TEST PRINT ***") && text.contains("-".repeat(32) + "\n") && !text.contains("-".repeat(33)));
        assertFalse(text.contains("\u001dV"));
        confirm(); assertEquals("OPERATOR_CONFIRMED", job());
    }

    @Test public void aConfirmedReceiptPrintsItsCopiesOverUsb() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); chooseUsb(true); type("2"); click("Simpan profil printer");
        sell("Air Mineral"); click("Cetak ulang struk terkonfirmasi"); confirm();
        assertEquals("Data struk dikirim", shadowOf(dialog()).getTitle().toString());
        assertEquals("SENT_UNCONFIRMED", job());
    }

    @Test public void autoPrintSendsTheReceiptAfterCheckout() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); Sink sink = chooseBluetooth(bluetoothReady());
        views(CheckBox.class).get(0).setChecked(true); click("Simpan profil printer");
        sell("Kopi Susu");
        String text = new String(sink.bytes.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(text, text.contains("INV-1-00001\n") && text.contains("Kopi Susu\n  x 1") && text.contains("TOTAL") && text.contains("Terima kasih atas kunjungan Anda"));
        assertEquals("SENT_UNCONFIRMED", job());
    }

    @Test public void printIsRefusedWithoutPrinterOrConfirmationAndAFailedSendNeedsReview() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); BluetoothDevice printer = bluetoothReady(); click("Printer");
        click("Test print"); assertEquals("Pilih printer terlebih dahulu.", status());
        store().put("last_receipt", "{\"confirmed\":false,\"transaction\":{\"items\":[]}}"); start(); click("Printer");
        click("Cetak ulang struk terakhir"); assertEquals("Transaksi belum terkonfirmasi.", status());
        // The printer's socket stays closed after the first job, as when the printer goes off.
        chooseBluetooth(printer); click("Test print"); assertEquals("SENT_UNCONFIRMED", job());
        click("Test print");
        assertEquals("UNCERTAIN_MANUAL_REVIEW", job());
    }
}
