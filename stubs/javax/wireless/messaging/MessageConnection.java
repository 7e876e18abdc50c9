/*
 * Stand-in for the phone's JSR 120 (Wireless Messaging API), which no package registry serves:
 * only the members that RechargeForm calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
