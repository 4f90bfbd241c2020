package id.ixroto.pos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the token, cart, receipts and print jobs in an app-private preferences file. Every write
 * uses commit, so a value is on disk before the next network call that depends on it starts.
 */
public final class SecureStore {
    private final SharedPreferences store;

    public SecureStore(Context context) { store = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE); }

    public String get(String key) { return store.getString(key, null); }
    /** A null value removes the key, which is how MainActivity forgets a token, cart or sale. */
    public void put(String key, String value) { SharedPreferences.Editor editor = store.edit(); (value == null ? editor.remove(key) : editor.putString(key, value)).commit(); }
    /**
     * One commit stores the receipt and drops the pending sale, its failure mark and the cart, so
     * a finished sale can never be checked out a second time.
     */
    public void completeSale(String receiptJson) { store.edit().putString("last_receipt", receiptJson).remove("pending_sale").remove("pending_failure").remove("cart").commit(); }
}
