package id.ixroto.pos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Lays a receipt out as ESC/POS bytes: 32 columns on 58 mm paper and 48 on 80 mm. */
public final class ReceiptRenderer {
    /** What one print shows; print() fills a test sample, ReceiptAdapter a server receipt. */
    public static final class Receipt {
        public boolean test, credit;
        public String store = "", address = "", number = "", footer = "", total = "", change = "";
        public final List<String[]> items = new ArrayList<>();
    }

    private static final byte[] INIT = {0x1b, 0x40}, CENTER = {0x1b, 0x61, 1}, LEFT = {0x1b, 0x61, 0}, BOLD = {0x1b, 0x45, 1}, PLAIN = {0x1b, 0x45, 0}, CUT = {0x1d, 0x56, 0x42, 0};
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int width;

    public byte[] render(Receipt model, int paper, boolean cut) {
        out.reset(); width = paper == 80 ? 48 : 32;
        out.writeBytes(INIT); out.writeBytes(CENTER); out.writeBytes(BOLD); line(model.store); out.writeBytes(PLAIN);
        if (!model.address.isEmpty()) line(model.address);
        if (model.test) line("*** TEST PRINT ***");
        line(model.number); out.writeBytes(LEFT); line("-".repeat(width));
        // Each item is its name, then quantity and line total on one row.
        for (String[] item : model.items) { line(item[0]); row("  x " + item[1], item[2]); }
        if (!model.items.isEmpty()) line("-".repeat(width));
        if (!model.total.isEmpty()) { out.writeBytes(BOLD); row("TOTAL", model.total); out.writeBytes(PLAIN); row("Kembali", model.change); }
        out.writeBytes(CENTER); if (!model.footer.isEmpty()) line(model.footer);
        if (model.credit) line("kasir.example");
        // Feeds lift the last line past the tear bar; the cut follows only when the profile asks.
        out.writeBytes(new byte[]{'\n', '\n', '\n'});
        if (cut) out.writeBytes(CUT);
        return out.toByteArray();
    }

    /** Writes text wrapped to the paper width; printers without a code page for other characters get '-'. */
    private void line(String text) {
        String plain = text.replaceAll("[^\\x20-\\x7e]", "-");
        do { int end = Math.min(width, plain.length()); out.writeBytes(plain.substring(0, end).getBytes(StandardCharsets.US_ASCII)); out.write('\n'); plain = plain.substring(end); } while (!plain.isEmpty());
    }
    /** Left text and a right-aligned amount on one row, or the amount under it when both don't fit. */
    private void row(String left, String right) {
        if (left.length() + right.length() + 1 > width) { line(left); left = ""; }
        line(left + " ".repeat(width - left.length() - right.length()) + right);
    }
}
