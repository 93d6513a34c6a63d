/*
 * Stand-in for the City server (not part of the MIDlet). It answers Exchange's HTTP request
 * (POST /city/<version>) and PlainExchange's request on the socket port, reads the command as
 * Exchange.encodeCommand writes it and the x-city-* headers, and answers in the framing of
 * Exchange.readResponce with quests built by BookWriter from what it received:
 *  - a page that shows the command and its values (op 1);
 *  - for "BOOK midlet-<name>", a page of that book (the MIDlet stores it as Q_<NAME>);
 *  - for REGISTER and SETREGISTERINFO, the personal info block (0x90);
 *  - for a command addressed to someone (UID=...), a message into the inbox as well (op 0);
 *  - the rosters (UID, e-mail, chat, forum, message and subject lists) of the values it has seen.
 * A WAIT=<seconds> value delays the answer. Start: java -cp target/classes citystub.CityServer
 * [httpPort [socketPort]] (defaults 8080 and 1993, on 127.0.0.1); it logs what it receives.
 */
package citystub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import city.DataCodec;

public class CityServer {

    /** Roster blocks of a quest, by the name of the value they collect. */
    private static final Object[][] ROSTERS = {
        {"UID", 137}, {"EMAIL", 138}, {"CHAT", 139}, {"FORUM", 140}, {"MESSAGE", 141}, {"SUBJECT", 143},
    };

    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Set<String>> seen = new HashMap<>();
    private final int[] ports;

    public CityServer(int... ports) {
        this.ports = ports;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int plain = args.length > 1 ? Integer.parseInt(args[1]) : 1993;
        new CityServer(http, plain).start();
        System.out.println("City server stand-in on 127.0.0.1:" + http + " (HTTP) and :" + plain + " (socket)");
        new java.util.concurrent.CountDownLatch(1).await();
    }

    public void start() throws IOException {
        for (int port : ports) {
            final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            ss.setReuseAddress(true);
            sockets.add(ss);
            Thread t = new Thread(() -> accept(ss), "city-server-" + port);
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket ss : sockets) ss.close();
    }

    /** The commands received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) throw new IOException("body ends early");
                n += r;
            }
            String command = null;
            if (length >= 2) {
                int len = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
                command = DataCodec.toString(body, 2, 2 + len);
            }
            log(requestLine + " command=" + command + " register=" + headers.get("x-city-register-info")
                + " deliver=" + headers.get("x-city-deliver"));
            received.add(command);
            byte[] answer = answer(command, headers);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (IOException | RuntimeException e) {
            log("error: " + e);
        }
    }

    private static void log(String s) {
        System.out.println("[city-server] " + s);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** The records of the answer: messages (op 0) and the response quest (op 1). */
    byte[] answer(String command, Map<String, String> headers) {
        String[] words = command == null || command.trim().isEmpty() ? new String[] {"(пусто)"} : command.trim().split(" +");
        String verb = words[0];
        Map<String, String> values = new LinkedHashMap<>();
        List<String> plain = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) values.put(words[i].substring(0, eq), DataCodec.unescapeString(words[i].substring(eq + 1)));
            else plain.add(DataCodec.unescapeString(words[i]));
        }
        remember(values);
        String wait = values.get("WAIT");
        if (wait != null) {
            try {
                Thread.sleep(1000L * Integer.parseInt(wait.trim()));
            } catch (InterruptedException | NumberFormatException e) {
                // no delay
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String deliver = headers.get("x-city-deliver");
        int nextId = 1 + (deliver == null ? 0 : Integer.parseInt(deliver.split(":")[0]));
        if (values.containsKey("UID") && !verb.equals("SETREGISTERINFO")) {
            record(out, 0, BookWriter.compile(message(nextId, verb, values)).message(nextId));
        }
        StringBuilder d = new StringBuilder();
        String page;
        String name = "answer";
        if (verb.equals("BOOK") && !plain.isEmpty() && plain.get(0).startsWith("midlet-")) {
            String book = plain.get(0).substring(7).toUpperCase(Locale.ROOT);
            d.append("id ").append(2 + (int) (crc(book) % 250)).append('\n');
            name = "book";
            page = "{font 1}Книга " + book + "{font 0}\nПолучена с сервера по запросу \"" + clean(command)
                + "\". Она сохранена как Q_" + book + " и в следующий раз откроется без обмена.\n";
        } else {
            d.append("id 0\n");
            page = "{font 1}Ответ сервера{font 0}\nКоманда: " + clean(verb) + "\n";
            for (String w : plain) page += "Слово: " + clean(w) + "\n";
            for (Map.Entry<String, String> e : values.entrySet()) page += clean(e.getKey()) + " = " + clean(e.getValue()) + "\n";
        }
        if (verb.equals("REGISTER") || verb.equals("SETREGISTERINFO")) {
            String[] info = registration(verb, headers);
            d.append("list 144 ").append(String.join(";", info)).append('\n');
            page += "Регистрация: UID " + info[0] + ", пароль " + info[1] + ", ник " + info[2] + ", e-mail " + info[3] + "\n";
        }
        rosters(d);
        d.append("page ").append(name).append('\n').append(page)
            .append("! STORE | Сохранить в хранилище\n! SETVITRINA | Поставить на витрину\n! ROOT | В меню\nend\n")
            .append("int 0 ").append(name).append('\n');
        record(out, 1, BookWriter.compile(d.toString()).message(0));
        return out.toByteArray();
    }

    /** An inbox message to the one the command is addressed to. */
    private String message(int id, String verb, Map<String, String> values) {
        String text = values.containsKey("MESSAGE") ? clean(values.get("MESSAGE")) : "";
        String subject = values.containsKey("SUBJECT") ? clean(values.get("SUBJECT")) : verb;
        return "id 0\nvar FMESSAGE=" + text + "\nvar SUBJECT=" + subject + "\n"
            + "page message\n{font 1}Сообщение " + id + "{font 0}\nКому: " + clean(values.get("UID")) + "\nТема: " + subject
            + "\nТекст: " + text + "\nКлавиша * покажет следующее.\n! FORWARD | Переслать\n! ROOT | В меню\nend\nint 0 message\n";
    }

    private static void record(ByteArrayOutputStream out, int op, byte[] q) {
        out.write(op);
        BookWriter.write(out, BookWriter.int32(q.length));
        BookWriter.write(out, q);
    }

    /** UID, password, nick and e-mail: from the request's register header, or computed from the request. */
    private static String[] registration(String verb, Map<String, String> headers) {
        String reg = headers.get("x-city-register-info");
        String uid;
        String password;
        if (verb.equals("SETREGISTERINFO") && reg != null && reg.length() > 6) {
            uid = reg.substring(0, reg.length() - 6);
            password = reg.substring(reg.length() - 6);
        } else {
            long h = crc(String.valueOf(headers.get("x-city-application-info")) + headers.get("x-city-deliver"));
            uid = String.format("%08d", h % 100000000L);
            password = String.format("%06d", (h / 7) % 1000000L);
        }
        return new String[] {uid, password, "Житель" + uid.substring(Math.max(0, uid.length() - 4)), "u" + uid + "@gorod.local"};
    }

    private synchronized void remember(Map<String, String> values) {
        for (Object[] r : ROSTERS) {
            String v = values.get(r[0]);
            if (v != null && !v.trim().isEmpty()) seen.computeIfAbsent((String) r[0], k -> new LinkedHashSet<>()).add(clean(v).replace(';', ','));
        }
    }

    private synchronized void rosters(StringBuilder d) {
        for (Object[] r : ROSTERS) {
            Set<String> s = seen.get(r[0]);
            if (s != null) d.append("list ").append(r[1]).append(' ').append(String.join(";", s)).append('\n');
        }
    }

    private static long crc(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return c.getValue();
    }

    /** A value as plain text of a page line: no markup braces, no line breaks. */
    private static String clean(String s) {
        return s.replace('{', '(').replace('}', ')').replace('\n', ' ').replace('\r', ' ');
    }
}
