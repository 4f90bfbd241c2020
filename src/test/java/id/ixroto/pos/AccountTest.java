package id.ixroto.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Login, dashboard, branch, update, profile, devices, logout and an expired session. */
public class AccountTest extends AppTest {
    @Test public void wrongPasswordShowsTheServersMessageThenLoginReachesTheDashboard() {
        start(); assertTrue(screen().contains("Masuk · Kasir POS"));
        type("sari@toko.test", "salah"); click("Masuk");
        assertEquals("Email atau password salah.", status());
        type("sari@toko.test", "rahasia1"); click("Masuk");
        assertTrue(store().get("token") != null && store().get("expires_at") != null);
        String screen = screen();
        assertTrue(screen, screen.contains("Toko Maju Jaya\nHalo, Sari · free\nCabang aktif #1"));
        assertTrue(screen.contains("Free · Dukung kami secara sukarela"));
    }

    @Test public void anotherUsersLoginDropsTheCartAndReceiptButTheSameUserKeepsThem() {
        loggedIn("sari@toko.test", "rahasia1");
        store().put("cart", "[{\"product_id\":1,\"quantity\":\"1\",\"discount_amount\":\"0\",\"label\":\"Kopi Susu\"}]"); store().put("last_receipt", "{}");
        store().put("token", null); start(); type("sari@toko.test", "rahasia1"); click("Masuk");
        assertTrue(store().get("cart") != null);
        store().put("token", null); start(); type("budi@toko.test", "rahasia2"); click("Masuk");
        assertNull(store().get("cart")); assertNull(store().get("last_receipt"));
        assertTrue(screen().contains("Halo, Budi"));
    }

    @Test public void switchingBranchEmptiesTheCart() {
        loggedIn("sari@toko.test", "rahasia1");
        click("Kasir"); click("Kopi Susu"); confirm("1", "0");
        click("Dashboard"); click("Pilih cabang"); choose(1);
        assertTrue(screen().contains("Cabang aktif #2"));
        assertNull(store().get("cart"));
        click("Kasir"); assertTrue(screen().contains("Keranjang: 0 baris"));
    }

    @Test public void updateCheckOffersTheNewerTestingBuild() {
        loggedIn("sari@toko.test", "rahasia1"); click("Cek pembaruan APK");
        assertEquals("Versi baru 0.1.1-testing", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void profileShowsTheStoreAndOpensOnlyTheOfficialSettingsLink() {
        loggedIn("sari@toko.test", "rahasia1"); click("Profil");
        assertTrue(screen().contains("Jl. Merdeka 10, Bandung\n081234567890\nTerima kasih atas kunjungan Anda"));
        click("Sync"); assertTrue(screen().contains("Profil toko\nToko Maju Jaya"));
        click("Pengaturan toko di web");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://kasir.example/tenant/settings", opened.getDataString());
    }

    @Test public void revokingAnotherDeviceKeepsThisOneAndRevokingThisOneLogsOut() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); String tablet = otherDevice("budi@toko.test", "rahasia2");
        click("Perangkat");
        assertTrue(screen().contains("Tablet Gudang · "));
        java.util.List<android.widget.Button> revoke = views(android.widget.Button.class).stream().filter(b -> b.getText().toString().startsWith("Cabut")).collect(java.util.stream.Collectors.toList());
        assertEquals(2, revoke.size());
        revoke.get(1).performClick(); confirm();
        assertEquals("Sesi berakhir atau perangkat dicabut. Masuk kembali.", call("GET", "/me", null, tablet, null).getString("message"));
        click("Cabut sesi perangkat ini"); confirm();
        assertNull(store().get("token"));
        assertTrue(screen().contains("Masuk · Kasir POS"));
    }

    @Test public void logoutEndsTheTokenAndFallsBackToLocalLogoutWithoutServer() {
        loggedIn("sari@toko.test", "rahasia1"); String token = store().get("token");
        click("Keluar"); confirm();
        assertNull(store().get("token")); assertTrue(screen().contains("Masuk · Kasir POS"));
        assertFalse(screen().contains("Token lokal dihapus"));
        loggedIn("sari@toko.test", "rahasia1"); server.stop();
        click("Keluar"); confirm();
        assertNull(store().get("token"));
        assertTrue(status().startsWith("Token lokal dihapus."));
    }

    @Test public void aRevokedTokenTakesTheAppBackToLoginWithTheMessage() throws Exception {
        loggedIn("sari@toko.test", "rahasia1"); String tablet = otherDevice("budi@toko.test", "rahasia2");
        call("DELETE", "/devices/1", null, tablet, null);
        click("Sync");
        assertEquals("Sesi berakhir atau perangkat dicabut. Masuk kembali.", status());
        assertNull(store().get("token"));
        assertTrue(screen().contains("Masuk · Kasir POS"));
    }
}
