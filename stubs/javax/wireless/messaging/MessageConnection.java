// Stand-in for the phone's Wireless Messaging API (javax.wireless.messaging, JSR 120),
// which no registry serves: the connection that Connector.open("sms://...") gives. Called members only.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
