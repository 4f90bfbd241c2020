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

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a person would: reads its views, clicks its buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); idle(); return activity; }

    /** Runs posted results until the worker's task has landed (the status leaves "Memuat…"). */
    void idle() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!status().startsWith("Memuat")) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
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
