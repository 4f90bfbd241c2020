package id.ixroto.pos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PosServer;

/** Drives MainActivity as a person would: reads its views, clicks its buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;
    PosServer server;

    @Before public void startServer() throws Exception { server = new PosServer(0); System.setProperty("pos.api", "http://127.0.0.1:" + server.port()); }
    @After public void stopServer() { server.stop(); }

    void start() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); idle(); }
    /** Starts the app and logs in through its form; the dashboard is showing afterwards. */
    void loggedIn(String email, String password) { start(); type(email, password); click("Masuk"); }
    SecureStore store() { return new SecureStore(activity); }
    /** One sale of a product through the cashier, cash session included, up to its receipt. */
    void sell(String product) { click("Kasir"); click(product); confirm("1", "0"); click("Buka sesi kasir"); confirm("0"); click("Pembayaran"); click("Konfirmasi pembayaran"); }

    /** Another client of the same server, e.g. a second device, talking to it over plain HTTP. */
    JSONObject call(String method, String path, JSONObject body, String token, String idempotencyKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/v1" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        if (body != null) { connection.setDoOutput(true); connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try { return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)); }
        catch (IOException refused) { return new JSONObject(new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)); }
    }
    String otherDevice(String email, String password) throws Exception {
        return call("POST", "/auth/login", new JSONObject().put("email", email).put("password", password).put("installation_id", "tablet-gudang").put("device_name", "Tablet Gudang"), null, null).getString("token");
    }

    /** Runs posted results until no task is left on the worker, including tasks a result starts. */
    void idle() {
        try {
            Field busy = MainActivity.class.getDeclaredField("busy"); busy.setAccessible(true);
            for (int i = 0; i < 1000; i++) { shadowOf(Looper.getMainLooper()).idle(); if (!busy.getBoolean(activity)) return; Thread.sleep(10); }
        } catch (ReflectiveOperationException | InterruptedException e) { throw new AssertionError(e); }
        throw new AssertionError("task did not finish");
    }
    String status() { return views(TextView.class).get(0).getText().toString(); }

    <T extends View> List<T> views(Class<T> type) { List<T> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), type, found); return found; }
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }
    /** All texts on screen, labels and buttons alike, joined by new lines. */
    String screen() { StringBuilder text = new StringBuilder(); for (TextView view : views(TextView.class)) text.append(view.getText()).append('\n'); return text.toString(); }
    void click(String caption) {
        for (Button button : views(Button.class)) if (button.getText().toString().startsWith(caption)) { button.performClick(); idle(); return; }
        throw new AssertionError("no button " + caption + " in\n" + screen());
    }
    /** Types into the fields from the top; null keeps a field as it is. */
    void type(String... values) { List<EditText> fields = views(EditText.class); for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]); }
    AlertDialog dialog() { AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog(); assertNotNull(dialog); return dialog; }
    void choose(int item) { shadowOf(dialog()).clickOnItem(item); idle(); }
    /** Fills a dialog's own fields, then presses its positive button. */
    void confirm(String... values) {
        AlertDialog dialog = dialog(); List<EditText> fields = new ArrayList<>(); collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    }
}
