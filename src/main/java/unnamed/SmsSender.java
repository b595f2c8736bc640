package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Pays for an extra by SMS: kind 1 "save any time", kind 2 the touch choice / rest of the story.
public final class SmsSender {
    // the optional first free SMS; label and value left null: none is offered
    public MenuOption option;

    // messages to send for the purchase
    public byte total;

    // what each sent message adds to the pay-state record; total * step settles it
    public int step;

    public String prefix;

    public String number;

    public String failText;

    // the text of each message
    public String content;

    /**
     * Set up for one message. step equals payState, so after total (1) messages the record gains
     * exactly payState.
     */
    public SmsSender(int kind, int payState) {
        option = new MenuOption();
        total = 1;
        step = payState;
        prefix = "本功能需发送短信到";
        number = "10660000";
        failText = "短信发送失败，是否重试？";
        content = "EF" + kind;
    }

    // sends the next message: 0 when it went out, 1 when it failed
    public final int sendNext() {
        // The connection is closed in finally whatever the outcome. A failure only returns 1, so
        // the caller can offer a retry using failText.
        MessageConnection c = null;
        try {
            c = (MessageConnection) Connector.open("sms://" + number);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(content);
            c.send(m);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
