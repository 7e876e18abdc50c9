/*
 * Stand-in for the phone's SMS sending: what MicroEmulator's Connector opens for "sms://…".
 * Like a phone whose user has not allowed the game to send paid SMS, it refuses every message,
 * unless a test's own call to allowSending(true) says otherwise; then it "sends" by printing
 * the message and keeping it in sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    /** "address text" for each message sent. */
    public static final Vector sent = new Vector();
    private static boolean allowed = false;

    public static void allowSending(boolean allow) {
        allowed = allow;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    public Message newMessage(String type) {
        return new Sms();
    }

    public void send(Message message) throws IOException {
        if (!allowed) {
            throw new IOException("SMS sending refused");
        }

        Sms sms = (Sms) message;
        System.out.println("SMS sent to " + sms.address + ": " + sms.text);
        sent.addElement(sms.address + " " + sms.text);
    }

    public void close() {
    }

    private static class Sms implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
