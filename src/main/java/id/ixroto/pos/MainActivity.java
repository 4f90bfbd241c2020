/*
 * Runs a single-activity point-of-sale client that builds every screen in code and takes prices,
 * totals, products and transaction records from a server through api.request. Each screen clears
 * the shared content layout and redraws it. Server calls go through task, which runs them one at a
 * time on a background worker, sets busy so other clicks are ignored, and applies the result on
 * the UI thread. A sale is quoted first, then stored in SecureStore as pending_sale with a random
 * key before checkout, so an unclear outcome can later be settled by asking the server for that
 * key. Printer choice and options live in the device_profile preferences; the token, cart, last
 * receipt and last print job live in SecureStore.
 */
package id.ixroto.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * One action string serves both the PendingIntent built in chooseUsb and the receiver filter,
     * so the two must stay equal for the permission result to arrive here.
     */
    private static final String USB_PERMISSION = "id.ixroto.pos.USB_PERMISSION";
    /**
     * A single worker thread means server calls and print jobs never run at the same time, and the
     * busy flag in task keeps a second one from even being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SecureStore secure; private ApiClient api; private SharedPreferences profile;
    private BluetoothAdapter bluetooth; private UsbManager usb;
    private ConnectivityManager connectivity; private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * me holds the last /api/v1/me response and is null whenever no one is logged in; onAvailable,
     * onResume and retryPending all test it. Each cart line holds product_id, quantity,
     * discount_amount and a display-only label, and the array is mirrored to the "cart" key by
     * saveCart.
     */
    private JSONObject me, lastReceipt; private JSONArray cart = new JSONArray();
    /**
     * busy is read and written only on the UI thread: task sets it there and clears it inside
     * runOnUiThread, so no locking is needed.
     */
    private String installation; private boolean busy = false, receiverRegistered = false;
    /**
     * page records the last screen chosen so refresh can redraw it after reloading the account.
     */
    private String page = "dashboard"; private LinearLayout root, toolbar, content; private TextView status;
    /**
     * Keyed by hardware address, so a printer that is both bonded and reported by discovery
     * appears once; insertion order puts bonded devices first in the chooser.
     */
    private final LinkedHashMap<String, BluetoothDevice> discovered = new LinkedHashMap<>();
    /**
     * One receiver handles three actions and is registered twice in onCreate, once per filter,
     * because the USB action and the system Bluetooth actions need different export flags.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (USB_PERMISSION.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // The USB printer was already saved in chooseUsb before permission was asked, so
                // this only reports the outcome; printing is started separately by the user.
                message(granted ? "Izin USB diberikan. Jalankan test print." : "Izin USB tidak diberikan.");
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices are added silently while discovery runs; the list is only shown when
                // discovery finishes.
                if (device != null) discovered.put(device.getAddress(), device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Discovery finishes either on its own or when the 15 second timer in
                // discoverBluetooth cancels it, and both paths land here to open the chooser.
                showBluetoothChoices();
            }
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        secure = new SecureStore(this); api = new ApiClient(secure);
        profile = getSharedPreferences("device_profile", MODE_PRIVATE);
        installation = profile.getString("installation", null);
        // The installation ID is made once and kept across launches; commit writes it
        // synchronously so it exists before login sends it and before devices compares it against
        // the server's list.
        if (installation == null) { installation = UUID.randomUUID().toString(); profile.edit().putString("installation", installation).commit(); }
        // bluetooth stays null on hardware without a Bluetooth manager, which discoverBluetooth
        // checks before use.
        BluetoothManager manager = getSystemService(BluetoothManager.class); bluetooth = manager != null ? manager.getAdapter() : null;
        usb = getSystemService(UsbManager.class);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff3f7fc); root.setPadding(16, 24, 16, 16);
        // Replaces the fixed starting padding with the system bar insets plus 12, so the logo and
        // status are not drawn under the status bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(16, insets.getSystemWindowInsetTop() + 12, 16, insets.getSystemWindowInsetBottom() + 12); return insets; });
        setContentView(root);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.official_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setBackgroundColor(0xffffffff); root.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, 96));
        status = new TextView(this); status.setTextSize(14); status.setPadding(8, 10, 8, 10); status.setText("Memeriksa koneksi…"); root.addView(status);
        HorizontalScrollView scroll = new HorizontalScrollView(this); toolbar = new LinearLayout(this); scroll.addView(toolbar); root.addView(scroll);
        // Height 0 with weight 1 gives the scrolling content all space left under the logo, status
        // line and toolbar.
        ScrollView content_scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(8, 8, 8, 20); content_scroll.addView(content); root.addView(content_scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Not exported: only the app's own PendingIntent, which names this package, is expected to
        // deliver the USB permission result.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter bluetooth_filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); bluetooth_filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Exported because ACTION_FOUND and ACTION_DISCOVERY_FINISHED are sent by the system's
        // Bluetooth stack, not by this app.
        ContextCompat.registerReceiver(this, receiver, bluetooth_filter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
        connectivity = getSystemService(ConnectivityManager.class);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // The network callback runs off the UI thread, so the work is posted back; a
                // reconnect triggers a refresh only when someone is logged in and no request is
                // running.
                runOnUiThread(() -> { message("Terhubung; sinkronisasi dengan server…"); if (!busy && me != null) refresh(); });
            }
            @Override public void onLost(Network network) {
                runOnUiThread(() -> message("Koneksi terputus. Penjualan belum berhasil sampai server mengonfirmasi."));
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
        // If reading the token throws, SecureStore is treated as unusable: the login form is shown
        // and the status line explains why, rather than the activity failing to start.
        try { if (secure.get("token") == null) login(); else refresh(); } catch (Exception failure) { login(); message("Penyimpanan aman tidak tersedia. Masuk kembali."); }
    }
    /**
     * On first launch me is still null here, so this does not duplicate the refresh started in
     * onCreate; it only reloads after returning to an already signed-in screen.
     */
    @Override protected void onResume() { super.onResume(); if (api != null && me != null && !busy) refresh(); }
    @Override protected void onDestroy() {
        // A single unregisterReceiver call removes both registrations of the same receiver object.
        if (receiverRegistered) unregisterReceiver(receiver);
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        // shutdownNow interrupts a request or print job still running on the worker before the
        // activity is torn down.
        worker.shutdownNow(); super.onDestroy();
    }

    /**
     * Work runs on the worker thread and produces the server response; Result consumes it on the
     * UI thread. Both may throw, and task turns any exception into a status message.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Result { void accept(JSONObject value) throws Exception; }
    private void message(String value) { status.setText(value); }
    private void clear() { content.removeAllViews(); }
    private TextView label(String text) { TextView item = new TextView(this); item.setText(text); item.setTextSize(16); item.setPadding(0, 10, 0, 10); content.addView(item); return item; }
    private EditText field(String hint, String value, int type) { EditText edit = new EditText(this); edit.setHint(hint); edit.setText(value); edit.setTextSize(16); edit.setInputType(type); content.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return edit; }
    /**
     * Clicks that arrive while a request is in flight are dropped without feedback rather than
     * queued.
     */
    private Button button(String caption, Runnable action) { Button item = new Button(this); item.setText(caption); item.setAllCaps(false); content.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); item.setOnClickListener(view -> { if (!busy) action.run(); }); return item; }
    private Spinner choices(String[] values) { Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); content.addView(spinner); return spinner; }
    /**
     * A call made while busy is dropped, not queued; for example a reconnect refresh during
     * checkout simply does not happen. busy is cleared before result.accept runs, so a Result may
     * start the next task itself, as login does with refresh and submitPending does with print.
     */
    private void task(Work work, Result result) {
        if (busy) return; busy = true; message("Memuat dari server…");
        worker.execute(() -> {
            // The sync time is shown before the Result runs, so a message the Result sets itself
            // stays; if it throws, its message replaces the status and the screen may be half drawn.
            try { JSONObject response = work.run(); runOnUiThread(() -> { busy = false; try { message("Tersinkronisasi " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())); result.accept(response); } catch (Exception display) { message(display.getMessage()); } }); }
            catch (Exception failure) { runOnUiThread(() -> {
                busy = false;
                // A 401 clears the stored token and the account and shows the login form; the
                // message on the next line is still shown so the user sees why.
                if (failure instanceof ApiClient.Failure && ((ApiClient.Failure) failure).status == 401) {
                    try { secure.put("token", null); } catch (Exception ignored) {}
                    me = null;
                    login();
                }
                // The server's refusals and the app's own (IllegalStateException, as print raises)
                // show their message; anything else, such as a dropped connection or unparsable
                // JSON, gives a generic warning to check the transaction status before retrying,
                // because the server may have acted anyway.
                message(failure instanceof ApiClient.Failure || failure instanceof IllegalStateException ? failure.getMessage() : "Koneksi/server belum dapat dipastikan. Periksa status transaksi sebelum mencoba ulang.");
            }); }
        });
    }
    private JSONObject json(String raw) throws JSONException { return raw == null ? new JSONObject() : new JSONObject(raw); }

    /**
     * The toolbar is rebuilt on every successful refresh, so it only appears after the account
     * loads; each button's name selects its case in the switch.
     */
    private void navigation() {
        toolbar.removeAllViews();
        String[] names = {"Dashboard", "Kasir", "Riwayat", "Profil", "Printer", "Perangkat", "Sync", "Keluar"};
        for (String name : names) {
            Button item = new Button(this); item.setText(name); item.setAllCaps(false); toolbar.addView(item);
            item.setOnClickListener(view -> { if (busy) return; try {
                switch (name) {
                    case "Dashboard": page = "dashboard"; dashboard(); break;
                    case "Kasir": page = "cashier"; cashier(""); break;
                    case "Riwayat": page = "history"; history(1); break;
                    case "Profil": page = "profile"; profilePage(); break;
                    case "Printer": page = "printer"; printerPage(); break;
                    case "Perangkat": page = "devices"; devices(); break;
                    // Sync reloads the account and redraws the current page without changing page.
                    case "Sync": refresh(); break;
                    default: logout();
                }
            } catch (Exception e) { message(e.getMessage()); } });
        }
    }

    private void login() {
        // The toolbar is emptied so no screen other than login can be reached until a token is
        // obtained.
        clear(); toolbar.removeAllViews(); label("Masuk · " + getString(R.string.app_name));
        EditText email = field("Email toko", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Masuk", () -> task(() -> api.request("POST", "/api/v1/auth/login",
                new JSONObject().put("email", email.getText().toString()).put("password", password.getText().toString())
                    .put("installation_id", installation).put("device_name", Build.MODEL).put("apk_version", "0.1.0"), null), response -> {
            // The password field is emptied first; the token and its expiry are then stored for
            // later requests.
            password.setText(""); secure.put("token", response.getString("token")); secure.put("expires_at", response.getString("expires_at"));
            String previousUser = secure.get("user_id"); String newUser = response.getJSONObject("user").get("id").toString();
            // A different user from the one last stored loses the saved cart and last receipt,
            // both in memory and in SecureStore; the first login on the device, or the same user
            // again, keeps them. pending_sale is not touched here; retryPending refuses it for any
            // user but its creator.
            if (previousUser != null && !previousUser.equals(newUser)) { secure.put("cart", null); secure.put("last_receipt", null); cart = new JSONArray(); lastReceipt = null; }
            secure.put("user_id", newUser);
            // This refresh starts from inside the login Result, which works because task cleared
            // busy just before calling it.
            refresh();
        }));
        label("Akun sama dengan web. Aplikasi memerlukan HTTPS dan koneksi server; tidak menerima penjualan offline.");
        if ("testing".equals("testing")) label("APK TESTING — belum merupakan rilis produksi.");
    }

    private void refresh() {
        // Loads the account, then rebuilds navigation, restores the stored cart and receipt, and
        // redraws the remembered page.
        task(() -> api.request("GET", "/api/v1/me", null, null), account -> {
            me = account; navigation();
            // A missing or unreadable stored value is ignored, so the in-memory cart and receipt
            // keep whatever they held.
            try { String rawCart = secure.get("cart"); if (rawCart != null) cart = new JSONArray(rawCart); String rawReceipt = secure.get("last_receipt"); if (rawReceipt != null) lastReceipt = new JSONObject(rawReceipt); } catch (Exception ignored) {}
            // Only these four pages are redrawn by name; any other value of page, including
            // "devices", falls back to the dashboard.
            switch (page) {
                case "printer": printerPage(); break;
                case "profile": profilePage(); break;
                case "cashier": cashier(""); break;
                case "history": history(1); break;
                default: dashboard();
            }
        });
    }

    private void dashboard() throws Exception {
        // getJSONObject throws when the account lacks tenant or entitlements, and task reports
        // that as a status message.
        clear(); JSONObject tenant = me.getJSONObject("tenant"); JSONObject entitlements = me.getJSONObject("entitlements");
        label(tenant.optString("name")); label("Halo, " + me.getJSONObject("user").optString("name") + " · " + entitlements.optString("plan"));
        label("Cabang aktif #" + me.optInt("outlet_id") + " · Semua perubahan disimpan langsung pada server web.");
        if (entitlements.optBoolean("platform_branding")) button("Free · Dukung kami secara sukarela", () -> openUrl("https://kasir.example/donasi"));
        button("Buka kasir", () -> { page = "cashier"; cashier(""); });
        button("Pilih cabang", this::selectOutlet);
        button("Cek pembaruan APK", this::checkUpdate);
        // The pending-sale button appears on any screen drawn while an unconfirmed checkout is
        // stored, so it can be resolved without the cart.
        if (secure.get("pending_sale") != null) button("Periksa transaksi yang belum pasti", this::retryPending);
    }

    private void selectOutlet() {
        // hasPending also returns true when SecureStore cannot be read, so the branch switch is
        // refused in that case too.
        if (hasPending()) { message("Selesaikan status transaksi tertunda sebelum mengganti cabang."); return; }
        task(() -> api.request("GET", "/api/v1/outlets", null, null), response -> {
            JSONArray data = response.getJSONArray("data");
            // names is built in the same order as data, so the index the dialog returns in which
            // points to the matching outlet.
            String[] names = new String[data.length()]; for (int index = 0; index < data.length(); index++) names[index] = data.getJSONObject(index).optString("name");
            new AlertDialog.Builder(this).setTitle("Cabang milik toko").setItems(names, (dialog, which) -> {
                try {
                    int target = data.getJSONObject(which).getInt("id");
                    // Started from a dialog click after the list request finished, so busy is
                    // false again; once the server accepts the switch the cart is emptied in
                    // memory and storage before refresh redraws.
                    task(() -> api.request("PATCH", "/api/v1/context",
                            new JSONObject().put("outlet_id", target), null), ready -> { cart = new JSONArray(); secure.put("cart", null); refresh(); });
                } catch (Exception e) { message(e.getMessage()); }
            }).show();
        });
    }

    /**
     * Every search, add or remove redraws the cashier by fetching the product list again, so the
     * listing shown always comes from the server.
     */
    private void cashier(String query) {
        // The query is URL-encoded; an empty query sends q= with no value.
        task(() -> api.request("GET", "/api/v1/products?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name()), null, null), response -> {
            clear(); label("Kasir · harga dan total dihitung server");
            EditText search = field("Cari nama / pindai barcode", query, InputType.TYPE_CLASS_TEXT);
            button("Cari produk", () -> cashier(search.getText().toString()));
            // Pressing the keyboard action runs the same search as the button and returns true to
            // mark the event handled.
            search.setSingleLine(true); search.setOnEditorActionListener((v, actionId, event) -> { cashier(search.getText().toString()); return true; });
            JSONArray products = response.getJSONArray("data");
            // Each button captures its own product object, which editCartItem uses for the id and
            // name.
            for (int i = 0; i < products.length(); i++) { JSONObject product = products.getJSONObject(i); button(product.optString("name") + " · Rp " + product.optString("selling_price"), () -> editCartItem(product)); }
            // When the server reports more matches than it returned, for example total 120 with 50
            // rows, a hint asks for a narrower search.
            if (response.optInt("total") > products.length()) label("Gunakan nama atau barcode yang lebih spesifik untuk produk lain.");
            label("Keranjang: " + cart.length() + " baris");
            for (int i = 0; i < cart.length(); i++) {
                // index is a fixed copy of i for the lambda; after a removal the screen is
                // redrawn, so the remaining buttons get fresh positions.
                JSONObject item = cart.getJSONObject(i); int index=i; button(item.optString("label") + " × " + item.optString("quantity") + " — hapus", () -> {
                    // The cart stays frozen while a pending sale exists, because that sale's body
                    // was built from it.
                    if (hasPending()) { message("Selesaikan status transaksi tertunda dahulu."); return; }
                    cart.remove(index); saveCart(); cashier(query); });
            }
            button("Buka sesi kasir", this::openCash); button("Pembayaran · hitung total server", this::payment); button("Tutup sesi kasir", this::closeCash);
            if (secure.get("pending_sale") != null) {
                button("Periksa / retry transaksi tertunda", this::retryPending);
                // For a draft the server rejected with 400 or 422, this drops the pending sale and
                // its key and starts a fresh quote from the current cart.
                if ("rejected".equals(secure.get("pending_failure"))) button("Perbaiki draft yang ditolak server", () -> { try { secure.put("pending_sale", null); secure.put("pending_failure", null); payment(); } catch (Exception e) { message(e.getMessage()); } });
            }
        });
    }

    private void editCartItem(JSONObject product) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        // Quantity and discount are kept as the typed text, defaulting to 1 and 0, and sent to the
        // server unparsed.
        EditText qty = new EditText(this); qty.setHint("Jumlah"); qty.setText("1"); qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); layout.addView(qty);
        EditText discount = new EditText(this); discount.setHint("Diskon total baris (IDR)"); discount.setText("0"); discount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); layout.addView(discount);
        new AlertDialog.Builder(this).setTitle(product.optString("name")).setView(layout).setPositiveButton("Tambah", (dialog, which) -> {
            // Adding the same product twice makes two separate lines; nothing merges them.
            // cashier("") then clears the search box.
            try { if (secure.get("pending_sale") != null) { message("Selesaikan status transaksi tertunda terlebih dahulu."); return; } cart.put(new JSONObject().put("product_id", product.getInt("id")).put("quantity", qty.getText().toString()).put("discount_amount", discount.getText().toString()).put("label", product.optString("name"))); saveCart(); cashier(""); }
            catch (Exception e) { message(e.getMessage()); }
        }).setNegativeButton("Batal", null).show();
    }
    /**
     * A read failure counts as pending, so every action guarded by this check stays blocked when
     * storage cannot be read.
     */
    private boolean hasPending() { try { return secure.get("pending_sale") != null; } catch (Exception e) { message("Penyimpanan aman belum dapat dibaca."); return true; } }
    private void saveCart() { try { secure.put("cart", cart.toString()); } catch (Exception e) { message("Keranjang tidak dapat disimpan aman."); } }

    private JSONObject saleBody() throws Exception {
        // Each line is copied through toString before label is removed, so the cart itself keeps
        // its labels for display.
        JSONArray items = new JSONArray(); for (int i = 0; i < cart.length(); i++) { JSONObject item = new JSONObject(cart.getJSONObject(i).toString()); item.remove("label"); items.put(item); }
        return new JSONObject().put("items", items).put("order_type", "takeaway");
    }

    private void payment() {
        // With a stored pending sale, pressing pay goes to retryPending instead of quoting a new
        // one.
        try { if (secure.get("pending_sale") != null) { retryPending(); return; } if (cart.length() == 0) { message("Keranjang masih kosong."); return; } }
        catch (Exception e) { message(e.getMessage()); return; }
        try {
            // The same sale object is quoted now and later filled with payments and sent as the
            // checkout body.
            JSONObject sale = saleBody();
            task(() -> api.request("POST", "/api/v1/pos/quote", sale, null), quote -> {
                clear(); label("Total server: Rp " + quote.getString("grand_total"));
                label("Pajak: " + quote.optString("tax_total") + " · Diskon: " + quote.optString("discount_total"));
                Spinner method = choices(new String[]{"cash", "qris", "bank_transfer", "ewallet", "card"});
                // The received field starts at the server's grand total, so a single exact payment
                // needs no typing.
                EditText received = field("Pembayaran diterima (IDR)", quote.getString("grand_total"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                EditText customer = field("Nama pelanggan (opsional)", "", InputType.TYPE_CLASS_TEXT);
                EditText note = field("Catatan (opsional)", "", InputType.TYPE_CLASS_TEXT);
                // Split payments collected on this quote screen; a new quote starts an empty list.
                JSONArray payments = new JSONArray();
                button("Tambahkan pembayaran terpisah", () -> {
                    // Records the current method and amount, then resets the amount to "0" so the
                    // next split starts empty.
                    try { payments.put(new JSONObject().put("method", method.getSelectedItem()).put("amount", received.getText().toString())); label("Pembayaran #" + payments.length() + " ditambahkan"); received.setText("0"); }
                    catch (Exception e) { message(e.getMessage()); }
                });
                button("Konfirmasi pembayaran & simpan transaksi", () -> {
                    try {
                        // If an earlier confirm left a pending sale, pressing again retries with
                        // the stored key instead of creating a second sale.
                        if (hasPending()) { retryPending(); return; }
                        JSONArray finalPayments = new JSONArray(payments.toString());
                        // The field is added as the last payment when it is not exactly "0" or
                        // when no split was added. Example: total 50000, split cash 20000 added,
                        // then 30000 typed for qris gives two payments; leaving "0" after a split
                        // sends only the split.
                        if (!received.getText().toString().equals("0") || finalPayments.length() == 0) finalPayments.put(new JSONObject().put("method", method.getSelectedItem()).put("amount", received.getText().toString()));
                        sale.put("payments", finalPayments).put("customer_name", customer.getText().toString()).put("notes", note.getText().toString());
                        String key = UUID.randomUUID().toString();
                        // Key, body and creator are written to SecureStore before any network
                        // call, so if the app dies or the connection drops mid-checkout the same
                        // key can be checked later.
                        JSONObject pendingSale = new JSONObject().put("key", key).put("body", sale).put("user_id", me.getJSONObject("user").getInt("id")); secure.put("pending_sale", pendingSale.toString());
                        submitPending(pendingSale, false);
                    } catch (Exception e) { message(e.getMessage()); }
                });
            });
        } catch (Exception failure) { message(failure.getMessage()); }
    }

    private void retryPending() {
        // The stored user_id must match the logged-in user; optInt gives 0 when it is missing,
        // which never matches a real id here.
        try { String raw = secure.get("pending_sale"); if (raw == null) { message("Tidak ada transaksi tertunda."); return; } JSONObject pendingSale = new JSONObject(raw); if (me == null || pendingSale.optInt("user_id") != me.getJSONObject("user").getInt("id")) { message("Masuk sebagai kasir yang membuat transaksi tertunda."); return; } submitPending(pendingSale, true); }
        catch (Exception e) { message(e.getMessage()); }
    }
    private void submitPending(JSONObject pendingSale, boolean retry) {
        task(() -> {
            // On retry, first ask whether the server already recorded the sale under this key.
            if (retry) {
                // The by-key response goes straight to the same completion as a receipt, so
                // showReceipt reads its transaction fields.
                try { return api.request("GET", "/api/v1/transactions/by-key/" + pendingSale.getString("key"), null, null); }
                catch (ApiClient.Failure not_created) { if (not_created.status != 404) throw not_created; }
            }
            JSONObject checkout;
            // The stored key is passed with the checkout request, so a repeated checkout for the
            // same sale carries the same key.
            try { checkout = api.request("POST", "/api/v1/pos/checkout", pendingSale.getJSONObject("body"), pendingSale.getString("key")); }
            catch (ApiClient.Failure checkoutFailure) {
                // Only 400 and 422 mark the draft as rejected, which shows the repair button in
                // cashier; server or connection errors leave it unmarked so retry stays the only
                // path.
                if (checkoutFailure.status == 400 || checkoutFailure.status == 422) secure.put("pending_failure", "rejected");
                throw checkoutFailure;
            }
            // If checkout succeeds but this receipt fetch fails, pending_sale is kept and a later
            // retry finds the sale through the by-key lookup.
            return api.request("GET", "/api/v1/transactions/" + checkout.getJSONObject("transaction").getInt("id") + "/receipt", null, null);
        }, order -> {
            // completeSale receives the receipt text, the in-memory cart is emptied, and
            // showReceipt stores the receipt as last_receipt.
            lastReceipt = order; secure.completeSale(order.toString()); cart = new JSONArray(); showReceipt(order);
            // Auto-print starts a new task from inside this Result; it runs because busy was
            // cleared before the Result.
            if (profile.getBoolean("auto_print", false)) print(order, false);
        });
    }

    private void openCash() {
        EditText opening = new EditText(this); opening.setText("0"); opening.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The opening amount is sent as typed text, and the confirmation label is appended under
        // whatever screen is showing.
        new AlertDialog.Builder(this).setTitle("Saldo awal kasir (IDR)").setView(opening).setPositiveButton("Buka", (dialog, which) -> task(() -> api.request("POST", "/api/v1/cash-session", new JSONObject().put("opening_cash", opening.getText().toString()), null), value -> label("Sesi kasir aktif."))).setNegativeButton("Batal", null).show();
    }
    private void closeCash() {
        // Closing the cash session is refused while a pending sale may still be recorded.
        try { if (secure.get("pending_sale") != null) { message("Selesaikan pemeriksaan transaksi tertunda sebelum menutup kasir."); return; } }
        catch (Exception e) { message(e.getMessage()); return; }
        EditText closing = new EditText(this); closing.setHint("Uang tunai fisik"); closing.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The closing field has no default, so an untouched field sends an empty string for the
        // server to judge.
        new AlertDialog.Builder(this).setTitle("Tutup kasir — uang tunai fisik (IDR)").setView(closing).setPositiveButton("Tutup", (dialog, which) -> task(() -> api.request("POST", "/api/v1/cash-session/close", new JSONObject().put("closing_cash", closing.getText().toString()), null), value -> label("Sesi kasir ditutup; rekap mengikuti perhitungan web."))).setNegativeButton("Batal", null).show();
    }

    private void history(int pageNumber) {
        // Fetches one page of the branch's transactions; each row opens its receipt through
        // another task.
        task(() -> api.request("GET", "/api/v1/transactions?page=" + pageNumber, null, null), response -> {
            clear(); label("Riwayat transaksi cabang");
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) { JSONObject row = data.getJSONObject(i); button(row.optString("invoice_number") + " · " + row.optString("grand_total") + " · " + row.optString("status"), () -> task(() -> api.request("GET", "/api/v1/transactions/" + row.getInt("id") + "/receipt", null, null), this::showReceipt)); }
            // The next-page button appears only when next_page_url is present and not null;
            // refresh always returns to page 1.
            if (!response.isNull("next_page_url")) button("Berikutnya", () -> history(pageNumber + 1));
        });
    }

    private void showReceipt(JSONObject receipt) throws Exception {
        // Storing the receipt lets refresh restore it and printerPage offer a reprint after the
        // app restarts.
        clear(); lastReceipt = receipt; secure.put("last_receipt", receipt.toString()); JSONObject transaction = receipt.getJSONObject("transaction"); label(transaction.optString("invoice_number")); label("Status: " + transaction.optString("status"));
        JSONArray items = transaction.getJSONArray("items"); for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); label(item.optString("product_name") + " × " + item.optString("quantity") + " · " + item.optString("total")); }
        label("TOTAL Rp " + transaction.optString("grand_total") + " · Kembali " + transaction.optString("change_total"));
        // A display line is added only when the receipt sets platform_credit.
        if (receipt.optBoolean("platform_credit")) label("kasir.example");
        // Reprint is offered only for receipts marked confirmed, and it asks first so a copy is
        // not printed by accident; print checks the flag again.
        if (receipt.optBoolean("confirmed")) button("Cetak ulang struk terkonfirmasi", () -> new AlertDialog.Builder(this).setTitle("Cetak ulang").setMessage("Periksa hasil sebelumnya agar tidak mencetak salinan yang tidak diperlukan.").setPositiveButton("Cetak", (d, w) -> print(receipt, false)).setNegativeButton("Batal", null).show());
    }

    private void profilePage() throws Exception {
        // settings may be missing, in which case only the tenant name is shown; missing keys
        // inside it show as empty lines.
        clear(); JSONObject tenant = me.getJSONObject("tenant"); label("Profil toko"); label(tenant.optString("name")); JSONObject settings = tenant.optJSONObject("settings");
        if (settings != null) { label(settings.optString("business_name")); label(settings.optString("business_address")); label(settings.optString("whatsapp_number")); label(settings.optString("invoice_footer")); }
        label("Identitas toko sendiri tersedia untuk Free dan Premium. Pengaturan lengkap identitas, katalog, pembelian, dan laporan tetap tersedia di web.");
        button("Pengaturan toko di web", () -> openUrl("https://kasir.example/tenant/settings"));
    }

    private void devices() {
        task(() -> api.request("GET", "/api/v1/devices", null, null), response -> {
            clear(); label("Perangkat toko"); JSONArray data = response.getJSONArray("data");
            // Revoke is offered only for devices whose revoked_at is null. Revoking the device
            // whose installation_id equals this installation drops the local token and goes to
            // login; any other device just reloads the list.
            for (int i = 0; i < data.length(); i++) { JSONObject device = data.getJSONObject(i); label(device.optString("name") + " · " + device.optString("apk_version") + " · " + device.optString("last_seen_at")); if (device.isNull("revoked_at")) button("Cabut sesi perangkat ini", () -> new AlertDialog.Builder(this).setTitle("Cabut sesi " + device.optString("name") + "?").setPositiveButton("Cabut", (d, w) -> task(() -> api.request("DELETE", "/api/v1/devices/" + device.getInt("id"), null, null), value -> { if (installation.equals(device.optString("installation_id"))) { secure.put("token", null); me = null; login(); } else devices(); })).setNegativeButton("Batal", null).show()); }
        });
    }

    private void checkUpdate() {
        // Asks the testing channel whether a build is published.
        task(() -> api.request("GET", "/api/v1/app/version?channel=testing", null, null), remote -> {
            if (!remote.optBoolean("available")) { label("Belum ada pembaruan yang dipublikasikan."); return; }
            // The dialog appears only when version_code is greater than the constant here;
            // otherwise the installed build is reported as current, and the link still passes
            // through openUrl's host check.
            if (remote.optInt("version_code") > 100001) new AlertDialog.Builder(this).setTitle("Versi baru " + remote.optString("version_name")).setMessage(remote.optString("changelog")).setPositiveButton("Buka halaman resmi", (dialog, which) -> openUrl("https://kasir.example/download")).setNegativeButton("Nanti", null).show();
            else label("Versi terpasang sesuai metadata server.");
        });
    }

    /**
     * Only https links on the same host as the fixed base are opened; a different scheme or host,
     * or any failure to start the viewer, ends in the same status message.
     */
    private void openUrl(String url) { try { Uri uri = Uri.parse(url); if (!"https".equals(uri.getScheme()) || !Uri.parse("https://kasir.example").getHost().equals(uri.getHost())) throw new IllegalArgumentException(); startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception e) { message("Tautan resmi belum tersedia."); } }
    private void logout() {
        // Logging out is refused while a pending sale exists, since a retry needs the creator to
        // be signed in.
        try { if (secure.get("pending_sale") != null) { message("Selesaikan pemeriksaan transaksi tertunda sebelum keluar."); return; } } catch (Exception e) { message(e.getMessage()); return; }
        // A failed server logout is turned into a local_only marker instead of an exception, so
        // the token, cart and receipt are still cleared locally and the user is told the device
        // may need revoking on the web.
        new AlertDialog.Builder(this).setTitle("Keluar dari perangkat ini?").setPositiveButton("Keluar", (dialog, which) -> task(() -> { try { return api.request("POST", "/api/v1/auth/logout", new JSONObject(), null); } catch (Exception ignored) { return new JSONObject().put("local_only", true); } }, response -> { secure.put("token", null); secure.put("last_receipt", null); secure.put("cart", null); cart = new JSONArray(); lastReceipt = null; me = null; login(); if (response.optBoolean("local_only")) message("Token lokal dihapus. Server belum dapat dihubungi; cabut perangkat melalui web bila diperlukan."); })).setNegativeButton("Batal", null).show();
    }

    private void printerPage() {
        clear(); label("Printer ESC/POS · pengaturan perangkat ini");
        label("Bluetooth Classic SPP atau USB OTG bulk OUT; tidak memerlukan aplikasi print tambahan.");
        button("Cari / pilih Bluetooth", this::discoverBluetooth);
        button("Pairing melalui pengaturan Android", () -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
        button("Pilih printer USB OTG", this::chooseUsb);
        label("Transport: " + profile.getString("transport", "belum dipilih") + " · " + profile.getString("printer_name", ""));
        // A stored 80 selects the second entry; any other stored value selects 58 mm.
        Spinner paper = choices(new String[]{"58 mm", "80 mm"}); paper.setSelection(profile.getInt("paper", 58) == 80 ? 1 : 0);
        EditText copies = field("Jumlah salinan (1–3)", String.valueOf(profile.getInt("copies", 1)), InputType.TYPE_CLASS_NUMBER);
        CheckBox autoPrint = new CheckBox(this); autoPrint.setText("Auto-print setelah server mengonfirmasi transaksi"); autoPrint.setChecked(profile.getBoolean("auto_print", false)); content.addView(autoPrint);
        CheckBox autoCut = new CheckBox(this); autoCut.setText("Auto-cut (hanya jika printer mendukung)"); autoCut.setChecked(profile.getBoolean("cut", false)); content.addView(autoCut);
        button("Simpan profil printer", () -> {
            // Input that is not a number or is outside 1 to 3 gives the same message; all four
            // settings are written together and only when this button is pressed.
            try { int value = Integer.parseInt(copies.getText().toString()); if (value < 1 || value > 3) throw new IllegalArgumentException(); profile.edit().putInt("paper", paper.getSelectedItemPosition() == 0 ? 58 : 80).putInt("copies", value).putBoolean("auto_print", autoPrint.isChecked()).putBoolean("cut", autoCut.isChecked()).commit(); message("Profil printer disimpan lokal."); }
            catch (Exception e) { message("Jumlah salinan harus 1–3."); }
        });
        // Test print uses a built-in sample and needs no sale or server data.
        button("Test print — tanpa penjualan", () -> print(null, true));
        if (lastReceipt != null) button("Cetak ulang struk terakhir", () -> print(lastReceipt, false));
        label("Status transaksi terpisah dari cetak. Byte terkirim belum membuktikan kertas sudah tercetak. Periksa kertas/daya; retry hanya melalui operator.");
        // Shows the status last written by print, such as SENDING, SENT_UNCONFIRMED or
        // OPERATOR_CONFIRMED.
        try { String rawJob = secure.get("last_print_job"); if (rawJob != null) label("Job terakhir: " + new JSONObject(rawJob).optString("status")); } catch (Exception ignored) {}
    }

    private boolean bluetoothPermissions() {
        // From API 31, connect and scan permissions are required; older versions need fine
        // location for discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 41);
                // Returns false right after asking, so the calling action stops here.
                return false;
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 41);
            return false;
        }
        return true;
    }
    private void discoverBluetooth() {
        if (!bluetoothPermissions()) return;
        if (bluetooth == null || !bluetooth.isEnabled()) { message("Aktifkan Bluetooth pada pengaturan Android."); return; }
        // The list starts with bonded devices, so paired printers can be chosen even when
        // discovery finds nothing new.
        discovered.clear();
        for (BluetoothDevice device : bluetooth.getBondedDevices()) discovered.put(device.getAddress(), device);
        // If discovery cannot start, the chooser opens at once with the bonded devices only.
        if (!bluetooth.startDiscovery()) showBluetoothChoices();
        else {
            message("Mencari printer Bluetooth…");
            // After 15 seconds a still-running discovery is cancelled, which ends in the finished
            // broadcast and the chooser.
            new Handler(Looper.getMainLooper()).postDelayed(() -> { if (bluetooth != null && bluetooth.isDiscovering()) bluetooth.cancelDiscovery(); }, 15000);
        }
    }
    private void showBluetoothChoices() {
        // Skips the dialog when the activity is closing or permission is missing, since device
        // names are read below.
        if (isFinishing() || isDestroyed() || !bluetoothPermissions()) return;
        ArrayList<BluetoothDevice> devices = new ArrayList<>(discovered.values());
        if (devices.isEmpty()) { message("Printer Bluetooth belum ditemukan. Pair printer dan coba lagi."); return; }
        String[] labels = new String[devices.size()]; for (int i = 0; i < labels.length; i++) labels[i] = devices.get(i).getName() + " · " + devices.get(i).getAddress();
        new AlertDialog.Builder(this).setTitle("Pilih printer Bluetooth Classic").setItems(labels, (dialog, which) -> {
            BluetoothDevice selected = devices.get(which);
            // An unpaired choice starts pairing and is not saved; it must be chosen again once
            // bonding completes.
            if (selected.getBondState() != BluetoothDevice.BOND_BONDED) { selected.createBond(); message("Selesaikan pairing Android, lalu pilih printer kembali."); return; }
            // Saves the transport, address and name together, then redraws the printer page to
            // show the new choice.
            profile.edit().putString("transport", "bluetooth").putString("bluetooth_address", selected.getAddress()).putString("printer_name", selected.getName()).commit(); printerPage();
        }).show();
    }
    private void chooseUsb() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) { message("Perangkat ini tidak melaporkan dukungan USB Host/OTG."); return; }
        ArrayList<UsbDevice> devices = new ArrayList<>(usb.getDeviceList().values());
        if (devices.isEmpty()) { message("USB belum terdeteksi. Periksa OTG, kabel, dan daya printer."); return; }
        String[] labels = new String[devices.size()];
        // Devices without a product name are labelled "USB"; the vendor and product ids give each
        // entry a readable tag.
        for (int i = 0; i < labels.length; i++) labels[i] = (devices.get(i).getProductName() == null ? "USB" : devices.get(i).getProductName()) + " · " + devices.get(i).getVendorId() + ":" + devices.get(i).getProductId();
        new AlertDialog.Builder(this).setTitle("Pilih perangkat printer USB").setItems(labels, (dialog, which) -> {
            UsbDevice device = devices.get(which);
            // The choice is saved by vendor and product id before permission is granted; print
            // later looks the device up again by those ids.
            profile.edit().putString("transport", "usb").putInt("usb_vendor", device.getVendorId()).putInt("usb_product", device.getProductId()).putString("printer_name", labels[which]).commit();
            if (!usb.hasPermission(device)) {
                // The permission result comes back as the USB_PERMISSION broadcast, addressed to
                // this package only; it stays mutable so the system can add its grant extras.
                PendingIntent permission = PendingIntent.getBroadcast(this, 0, new Intent(USB_PERMISSION).setPackage(getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                usb.requestPermission(device, permission);
            }
            printerPage();
        }).show();
    }

    private void print(JSONObject receipt, boolean test) {
        task(() -> {
            int paper = profile.getInt("paper", 58); ReceiptRenderer.Receipt model;
            // The test receipt gets a number from the current time in milliseconds, so each test
            // job has its own number.
            if (test) { model = new ReceiptRenderer.Receipt(); model.test = true; model.store = "Contoh Kasir — TEST"; model.number = "TEST-" + System.currentTimeMillis(); model.footer = "Bluetooth / USB OTG · " + paper + " mm"; }
            else { if (receipt == null || !receipt.optBoolean("confirmed")) throw new IllegalStateException("Transaksi belum terkonfirmasi."); model = ReceiptAdapter.from(receipt, paper); }
            PrinterTransport printerTransport; String transport = profile.getString("transport", "");
            if ("bluetooth".equals(transport)) {
                // On API 31 and later, missing connect permission stops the job before a Bluetooth
                // connection is tried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) throw new IllegalStateException("Berikan izin Bluetooth pada Pengaturan Printer.");
                printerTransport = new BluetoothTransport(bluetooth, profile.getString("bluetooth_address", ""));
            } else if ("usb".equals(transport)) {
                UsbDevice match = null; int matches = 0;
                // The saved printer is looked up by vendor and product id. No match, or two
                // identical printers attached (matches 2), stops the job rather than guessing
                // which to use.
                for (UsbDevice device : usb.getDeviceList().values()) if (device.getVendorId() == profile.getInt("usb_vendor", -1) && device.getProductId() == profile.getInt("usb_product", -1)) { match = device; matches++; }
                if (matches != 1) throw new IllegalStateException("Pilih ulang printer USB; perangkat tidak ada atau ambigu.");
                printerTransport = new UsbTransport(usb, match);
            } else throw new IllegalStateException("Pilih printer terlebih dahulu.");
            JSONObject job = new JSONObject().put("number", model.number).put("status", "SENDING").put("at", System.currentTimeMillis());
            // SENDING is stored before rendering and sending, so a job cut off midway still shows
            // up on the printer page.
            secure.put("last_print_job", job.toString());
            byte[] bytes = new ReceiptRenderer().render(model, paper, profile.getBoolean("cut", false));
            // The same bytes are sent once per copy; a failure after some copies went out is
            // marked for manual review, since the number printed is unknown.
            try { for (int i = 0; i < profile.getInt("copies", 1); i++) printerTransport.send(bytes); }
            catch (Exception e) { job.put("status", "UNCERTAIN_MANUAL_REVIEW"); secure.put("last_print_job", job.toString()); throw e; }
            // Sent bytes do not prove paper came out, so the job is only SENT_UNCONFIRMED until
            // the operator confirms in the dialog; answering "not sure" only shows a message and
            // never resends.
            job.put("status", "SENT_UNCONFIRMED"); secure.put("last_print_job", job.toString()); return job;
        }, result -> new AlertDialog.Builder(this).setTitle("Data struk dikirim").setMessage("Konfirmasi fisik printer belum tersedia. Apakah hasil tercetak lengkap?").setPositiveButton("Sudah tercetak", (dialog, which) -> { try { result.put("status", "OPERATOR_CONFIRMED"); secure.put("last_print_job", result.toString()); message("Hasil cetak dikonfirmasi operator."); } catch (Exception ignored) {} }).setNegativeButton("Belum pasti", (dialog, which) -> message("Periksa printer. Tidak ada retry cetak otomatis.")).show());
    }
}
