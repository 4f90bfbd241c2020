package id.ixroto.pos;

import java.io.IOException;

/** Sends rendered ESC/POS bytes to one printer; print() picks Bluetooth or USB from the profile. */
public interface PrinterTransport {
    /** Bytes leaving the device never prove paper came out, so success is only SENT_UNCONFIRMED. */
    enum Delivery { SENT_UNCONFIRMED }

    Delivery send(byte[] payload) throws IOException;
}
