// Stand-in for the phone's SMS gateway, a billing service that is not rebuilt here.
// MicroEmulator opens "sms://<number>" through the class org.microemu.cldc.sms.Connection.
// It answers UNPAID: every send fails with an IOException, unless a test's own call
// setAccepting(true) makes it take messages. Nothing in the game, no setting and no
// system property turns it on.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean accepting = false;

    /** Messages taken since the last setAccepting call. */
    public static int sentCount;

    /** Address of the last message taken. */
    public static String lastAddress;

    private String address;

    /** For tests only: true makes the gateway take messages (paid), false fails them (unpaid). */
    public static synchronized void setAccepting(boolean accept) {
        accepting = accept;
        sentCount = 0;
        lastAddress = null;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        // Binary messages, which WMA's newMessage also creates, are refused here.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        synchronized (Connection.class) {
            if (!accepting) {
                throw new IOException("SMS gateway stand-in: not paid, message refused");
            }
            sentCount++;
            lastAddress = address;
        }
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
