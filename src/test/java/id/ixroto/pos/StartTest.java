package id.ixroto.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void startsAtTheLoginFormWithNothingStored() {
        start();
        assertTrue(screen().contains("Masuk · Kasir POS"));
        assertEquals(1, views(android.widget.Button.class).stream().filter(b -> b.getText().toString().equals("Masuk")).count());
    }
}
