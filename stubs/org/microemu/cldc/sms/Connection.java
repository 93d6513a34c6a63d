/*
 * Device stand-in for SMS (not part of the MIDlet): MicroEmulator opens "sms://" through this
 * class, and the jsr-120 jar's own one returns null from open(). Placed ahead of that jar on the
 * classpath, it takes the MIDlet's text message and delivers it where a user can read it: a line
 * on standard output and in the file sms.log under user.home (.run/sms.log with start.sh).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Binary messages, which WMA accepts, throw here.
     */
    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
        return new Text(to);
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    /**
     * WMA blocks here until a message arrives, but this stub throws.
     */
    public Message receive() throws IOException {
        throw new IOException("this device receives no messages");
    }

    public void send(Message msg) throws IOException {
        if (msg.getAddress() == null) throw new IOException("no address");
        String line = "SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText();
        System.out.println(line);
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("user.home") + "/sms.log", true), StandardCharsets.UTF_8)) {
            w.write(line + "\n");
        }
    }

    /**
     * The listener is ignored, so it never gets a callback.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() { return address; }

        public void setAddress(String address) { this.address = address; }

        public Date getTimestamp() { return time; }

        public String getPayloadText() { return text; }

        public void setPayloadText(String text) { this.text = text; }
    }
}
