package id.ixroto.pos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns the server's receipt JSON, the one showReceipt draws, into what ReceiptRenderer prints. */
public final class ReceiptAdapter {
    private ReceiptAdapter() {}

    public static ReceiptRenderer.Receipt from(JSONObject receipt, int paper) throws JSONException {
        ReceiptRenderer.Receipt model = new ReceiptRenderer.Receipt(); JSONObject transaction = receipt.getJSONObject("transaction");
        JSONObject store = receipt.optJSONObject("store"); if (store == null) store = new JSONObject();
        model.store = store.optString("business_name"); model.address = store.optString("business_address"); model.footer = store.optString("invoice_footer");
        model.number = transaction.optString("invoice_number"); model.total = "Rp " + transaction.optString("grand_total"); model.change = "Rp " + transaction.optString("change_total");
        JSONArray items = transaction.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); model.items.add(new String[]{item.optString("product_name"), item.optString("quantity"), item.optString("total")}); }
        model.credit = receipt.optBoolean("platform_credit");
        return model;
    }
}
