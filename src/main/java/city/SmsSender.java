/*
 * Sends one text message through the Wireless Messaging API on its own thread, so the caller is
 * not blocked while the network works. Success or failure is reported through the screen's
 * notifications, followed by a repaint.
 */
package city;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Thread {

    private Main main = null;

    private String text = null;
    private String phone = null;
    private String prefix = null;

    public SmsSender(Main main, String text, String phone, String prefix) {
        this.main = main;
        this.text = text;
        this.phone = phone;
        this.prefix = prefix;
    }

    public void run() {
        send();
    }

    private void send() {

        String destNumber = "sms://" + phone;
        MessageConnection clientConnection = null;

        try {
            clientConnection = (MessageConnection)Connector.open(destNumber);
            sendMessage(clientConnection, destNumber);
            clientConnection.close();
            clientConnection = null;

        } catch (Throwable ex) {
            main.screen.notifyError("SMS ошибка");
            main.screen.repaint();
        }
        
        // Closes a connection left open when sending failed after it was opened; errors from this
        // close are ignored.
        try {
            if(clientConnection != null) {
                clientConnection.close();
            }
        } catch (Exception ex) {
        }
    }

    private void sendMessage(MessageConnection conn,
                             String destNumber) throws Exception {
        TextMessage txtMessage = (TextMessage)conn.newMessage(
                                     MessageConnection.TEXT_MESSAGE,
                                     destNumber);

        // A prefix starting with "0" replaces the first character of the text with "JAVA-", so
        // text "X123" becomes "JAVA-123"; any other prefix is put in front of the text.
        if (prefix != null) {
            if (prefix.startsWith("0")) {
                String icq = text.substring(1);
                txtMessage.setPayloadText("JAVA-" + icq);
            } else {
                txtMessage.setPayloadText(prefix + text);
            }
        } else {
            txtMessage.setPayloadText(text);
        }
        conn.send(txtMessage);
        // Success is shown only after send returns; a throw from send goes to the error notice in
        // send().
        main.screen.notifyOK("SMS отправлено");
        main.screen.repaint();
    }

}
