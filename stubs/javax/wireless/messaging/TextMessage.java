// Stand-in for the phone's Wireless Messaging API (javax.wireless.messaging, JSR 120),
// which no registry serves: a text message. Called members only.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
