/*
 * Drives the app through its screens with click, type and confirm, then checks the visible text,
 * the status line and the values kept in store(), while call sends requests straight to the server
 * to set up or inspect state. Each test logs in first, and most then open the Kasir screen.
 * Several tests begin with rejectedDraft, which leaves one sale pending so later steps can check
 * how the app settles, repairs or guards it. Calling start() again stands for a restart and shows
 * which state outlives it.
 */
package id.ixroto.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Cashier, cart, cash session, payment, unclear sales and history. */
public class SaleTest extends AppTest {
    /**
     * Picks the product, then confirms the quantity and discount it asks for, both passed as typed
     * strings.
     */
    private void addToCart(String product, String quantity, String discount) { click(product); confirm(quantity, discount); }
    /**
     * Reads only the first page the server returns for the stored token, which is enough for the
     * one-sale counts checked below.
     */
    private JSONArray sales() throws Exception { return call("GET", "/transactions", null, store().get("token"), null).getJSONArray("data"); }
    /** A confirm without a cash session: the server rejects the draft, which stays pending. */
    private void rejectedDraft() {
        loggedIn("sari@toko.test", "rahasia1"); click("Kasir"); addToCart("Kopi Susu", "2", "0");
        // With no cash session open, the confirmation is refused and the sale stays in store() as
        // pending_sale.
        click("Pembayaran"); click("Konfirmasi pembayaran");
        assertEquals("Buka sesi kasir sebelum menyimpan transaksi.", status());
    }

    @Test public void searchFindsProductsByNameOrBarcodeAndHintsWhenMoreMatch() {
        loggedIn("sari@toko.test", "rahasia1"); click("Kasir");
        // Before any search the screen already asks for a more specific name or barcode.
        assertTrue(screen().contains("Gunakan nama atau barcode yang lebih spesifik"));
        type("KOPI"); click("Cari produk");
        // The upper-case query still matches both coffees, so matching ignores case, and the hint
        // disappears.
        assertTrue(screen().contains("Kopi Susu · Rp 18000\nKopi Hitam · Rp 12000\n"));
        assertFalse(screen().contains("Teh Manis") || screen().contains("lebih spesifik"));
        // A barcode alone finds its one product.
        type("8991002"); click("Cari produk");
        assertTrue(screen().contains("Teh Manis · Rp 8000") && !screen().contains("Kopi Susu"));
    }

    @Test public void cartLinesSurviveARestartAndCanBeRemoved() {
        loggedIn("sari@toko.test", "rahasia1"); click("Kasir"); addToCart("Teh Manis", "3", "500");
        assertTrue(screen().contains("Keranjang: 1 baris\nTeh Manis × 3 — hapus"));
        // The line comes back after the restart because it was kept under cart.
        start(); click("Kasir");
        assertTrue(screen().contains("Keranjang: 1 baris"));
        click("Teh Manis × 3 — hapus");
        assertTrue(screen().contains("Keranjang: 0 baris"));
        // Removing the last line leaves an empty JSON array, not a missing key.
        assertEquals("[]", store().get("cart"));
    }

    @Test public void cashSessionOpensOnceAndClosesWithAnAmount() {
        loggedIn("sari@toko.test", "rahasia1"); click("Kasir");
        click("Buka sesi kasir"); confirm("100000");
        assertTrue(screen().contains("Sesi kasir aktif."));
        // A second open is refused while the first session is still active.
        click("Buka sesi kasir"); confirm("5000");
        assertEquals("Sesi kasir cabang ini sudah dibuka.", status());
        // An empty closing amount is refused, so the session stays open for the next try.
        click("Tutup sesi kasir"); confirm("");
        assertEquals("Uang tunai fisik wajib diisi.", status());
        click("Tutup sesi kasir"); confirm("150000");
        assertTrue(screen().contains("Sesi kasir ditutup"));
    }

    @Test public void splitPaymentsCheckOutToTheReceiptAndEmptyTheCart() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); click("Kasir");
        // Payment on an empty cart is refused before any cash session is needed.
        click("Pembayaran"); assertEquals("Keranjang masih kosong.", status());
        addToCart("Kopi Susu", "2", "0"); addToCart("Teh Manis", "1", "1000");
        click("Buka sesi kasir"); confirm("0"); click("Pembayaran");
        // Worked total: 2 × 18000 = 36000, plus 8000 − 1000 = 7000, gives 43000. Adding 4730 tax
        // (11% of 43000) makes 47730, and the discount shown is the 1000.
        assertTrue(screen().contains("Total server: Rp 47730\nPajak: 4730 · Diskon: 1000"));
        type("20000"); click("Tambahkan pembayaran terpisah");
        // Spinner index 1 picks the method the payment check below expects to be qris. 20000 +
        // 30000 = 50000 paid leaves 2270 change.
        views(Spinner.class).get(0).setSelection(1); type("30000"); click("Konfirmasi pembayaran");
        assertTrue(screen(), screen().contains("INV-1-00001\nStatus: paid\nKopi Susu × 2 · 36000\nTeh Manis × 1 · 7000\nTOTAL Rp 47730 · Kembali 2270"));
        // A finished sale clears both the cart and the pending draft but keeps the receipt.
        assertNull(store().get("cart")); assertNull(store().get("pending_sale"));
        assertTrue(store().get("last_receipt").contains("INV-1-00001"));
        JSONArray payments = sales().getJSONObject(0).getJSONArray("payments");
        assertEquals("qris", payments.getJSONObject(1).getString("method"));
        click("Kasir"); assertTrue(screen().contains("Keranjang: 0 baris"));
    }

    @Test public void aSaleWhoseAnswerWasLostIsSettledByItsKeyWithoutASecondSale() throws Exception {
        rejectedDraft();
        // The pending draft holds the request body and the key the app used.
        JSONObject pending = new JSONObject(store().get("pending_sale")); String token = store().get("token");
        // The checkout reaches the server, but its answer never gets back to the app.
        call("POST", "/cash-session", new JSONObject().put("opening_cash", "0"), token, null);
        call("POST", "/pos/checkout", pending.getJSONObject("body"), token, pending.getString("key"));
        // After the restart the app asks about the pending sale by its key instead of sending it
        // again.
        start(); click("Periksa transaksi yang belum pasti");
        assertTrue(screen().contains("INV-1-00001\nStatus: paid"));
        assertNull(store().get("pending_sale"));
        // Exactly one sale exists, so the settled sale is the one already recorded.
        assertEquals(1, sales().length());
    }

    @Test public void aRejectedDraftIsRepairedAndCheckedOut() throws Exception {
        rejectedDraft();
        // The refusal is recorded as rejected rather than left unclear.
        assertEquals("rejected", store().get("pending_failure"));
        click("Kasir"); click("Buka sesi kasir"); confirm("0");
        // With a session now open, the repaired draft goes through and both pending keys are
        // cleared.
        click("Perbaiki draft yang ditolak server"); click("Konfirmasi pembayaran");
        assertTrue(screen().contains("Kopi Susu × 2 · 36000"));
        assertNull(store().get("pending_sale")); assertNull(store().get("pending_failure"));
        assertEquals(1, sales().length());
    }

    @Test public void aPendingSaleBlocksLogoutBranchSwitchCashCloseAndCartChanges() {
        rejectedDraft(); click("Kasir");
        click("Kopi Susu × 2 — hapus"); assertEquals("Selesaikan status transaksi tertunda dahulu.", status());
        click("Tutup sesi kasir"); assertEquals("Selesaikan pemeriksaan transaksi tertunda sebelum menutup kasir.", status());
        click("Keluar"); assertEquals("Selesaikan pemeriksaan transaksi tertunda sebelum keluar.", status());
        click("Dashboard"); click("Pilih cabang"); assertEquals("Selesaikan status transaksi tertunda sebelum mengganti cabang.", status());
        // None of the refused actions changed state: the user is still logged in and the cart
        // still holds the draft's line.
        assertTrue(store().get("token") != null && store().get("cart").contains("Kopi Susu"));
    }

    @Test public void historyPagesThroughTheBranchesSalesAndOpensAReceipt() throws Exception {
        // The sales are made from a second device, so the history must list the branch's sales and
        // not only this device's.
        loggedIn("sari@toko.test", "rahasia1"); String tablet = otherDevice("budi@toko.test", "rahasia2");
        call("POST", "/cash-session", new JSONObject().put("opening_cash", "0"), tablet, null);
        // One unit of product 4, paid 10000 in cash. Each sale totals 5550 and gives 4450 change.
        JSONObject sale = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("product_id", 4).put("quantity", "1").put("discount_amount", "0")))
                .put("payments", new JSONArray().put(new JSONObject().put("method", "cash").put("amount", "10000")));
        // Six sales fill more than the first page, so INV-1-00001 shows only after Berikutnya.
        for (int i = 0; i < 6; i++) call("POST", "/pos/checkout", sale, tablet, null);
        click("Riwayat");
        // Newest first: the first page starts at the sixth invoice.
        assertTrue(screen().contains("INV-1-00006 · 5550 · paid") && !screen().contains("INV-1-00001"));
        click("Berikutnya"); click("INV-1-00001");
        assertTrue(screen().contains("Air Mineral × 1 · 5000\nTOTAL Rp 5550 · Kembali 4450\nkasir.example\nCetak ulang struk terkonfirmasi"));
    }
}
