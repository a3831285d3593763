// Stand-in for the carrier's premium-SMS network: the emulator's "sms://NUMBER" protocol, which
// Connector.open loads by this name. Messages are not charged here, so it answers unpaid (send
// throws IOException) unless a test calls setDelivering(true); it keeps each message that goes out.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    // "NUMBER TEXT" of each message sent
    public static final Vector sent = new Vector();
    private static boolean delivering = false;
    private String number;

    public static void setDelivering(boolean deliver) {
        delivering = deliver;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        try {
            Thread.sleep(500); // the time a message takes on the air
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        if (!delivering) {
            throw new IOException("unpaid: the carrier did not charge the message");
        }
        sent.addElement(number + " " + ((Text) msg).payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
