/*
 * Part of the book tool and the server stand-in (not part of the MIDlet): compiles the plain
 * description of a book (see book.txt) into the binary format the MIDlet reads, either as the
 * resource /data/book.dat (StartPage.loadBook) or as a quest of a server answer
 * (Exchange.readMessage).
 */
package citystub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import city.DataCodec;

public class BookWriter {

    private int bookId = 1;
    private final Map<Integer, byte[]> blocks = new LinkedHashMap<>();
    private final Map<Integer, String> pageSlots = new LinkedHashMap<>();
    private final List<String> vars = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();      // 0x80: commands of text links
    private final List<String> textVars = new ArrayList<>();   // 0x81: values written into a page
    private final List<String> conds = new ArrayList<>();      // 0x82: conditions of a page
    private final List<byte[]> styles = new ArrayList<>();     // 0xA3
    private final List<byte[]> kpStyles = new ArrayList<>();   // 0xA9
    private final List<byte[]> smiles = new ArrayList<>();     // 0xA8
    private final List<byte[]> scripts = new ArrayList<>();    // 0xAD
    private final List<byte[]> media = new ArrayList<>();
    private final ByteArrayOutputStream pages = new ByteArrayOutputStream();
    private final Map<String, Integer> pageOffsets = new LinkedHashMap<>();
    private final List<Object[]> fixups = new ArrayList<>();   // {position, page name}

    /** Compiles a whole description. */
    public static BookWriter compile(String description) {
        BookWriter w = new BookWriter();
        w.pages.write(w.bookId);
        String[] lines = description.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 3);
            List<String> body = new ArrayList<>();
            if (f[0].equals("page") || f[0].equals("script")) {
                while (!lines[++i].trim().equals("end")) body.add(lines[i].trim());
            }
            try {
                w.directive(f, line, body);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("line " + (i + 1) + ": " + line + ": " + e.getMessage(), e);
            }
        }
        return w;
    }

    private void directive(String[] f, String line, List<String> body) {
        String rest = f.length > 2 ? f[2] : "";
        switch (f[0]) {
            case "id": bookId = num(f[1]); pages.reset(); pages.write(bookId); break;
            case "int": putInt(num(f[1]), rest); break;
            case "string": blocks.put(num(f[1]), block(block(enc(rest)))); break;
            case "list": {
                List<byte[]> items = new ArrayList<>();
                for (String s : rest.split(";")) items.add(enc(s));
                blocks.put(num(f[1]), array(items));
                break;
            }
            case "var": vars.add(line.substring(3).trim()); break;
            case "style": at(styles, num(f[1]), style(rest)); break;
            case "kpstyle": at(kpStyles, num(f[1]), style(rest)); break;
            case "media": at(media, num(f[1]) + 1, media(rest.split("\\s+"))); break;
            case "smile": smiles.add(smile(line.substring(5).trim().split("\\s+"))); break;
            case "script": at(scripts, num(f[1]) + 1, Assembler.assemble(body)); break;
            case "page": page(f[1], rest, body); break;
            default: throw new IllegalArgumentException("unknown directive " + f[0]);
        }
    }

    private static void at(List<byte[]> list, int n, byte[] value) {
        if (n != list.size() + 1) throw new IllegalArgumentException("expected number " + (list.size() + 1));
        list.add(value);
    }

    private void putInt(int id, String value) {
        if (value.matches("-?\\d+|0x[0-9A-Fa-f]+")) blocks.put(id, int24(num(value)));
        else pageSlots.put(id, value);
    }

    // ---- pages -------------------------------------------------------------------------------

    private static final Pattern TAG = Pattern.compile(
        "\\{(=[^}]+|if [^}]+|elif [^}]+|else|end|pic \\d+|smile \\d+|font \\d+|color [0-9A-Fa-f]{6}|br|rule \\d+)\\}");

    private void page(String name, String options, List<String> lines) {
        if (pageOffsets.containsKey(name)) throw new IllegalArgumentException("page twice: " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int style = options.startsWith("style=") ? num(options.substring(6)) : 0;
        if (style > 0) { out.write(7); out.write(style & 0xFF); out.write(style >> 8); }
        boolean first = true;
        for (String line : lines) {
            if (line.isEmpty()) continue;
            if (line.startsWith(">") || line.startsWith("!")) {
                int bar = line.indexOf('|');
                String target = line.substring(1, bar).trim();
                String label = line.substring(bar + 1).trim();
                if (line.startsWith("!")) {
                    link(out, 0xE00000 | index(texts, target), -1, null);
                } else {
                    String[] t = target.split("\\s+");
                    int op = 0, arg = -1;
                    for (int k = 1; k < t.length; k++) {
                        String[] kv = t[k].split("=");
                        if (kv[0].equals("op")) op = num(kv[1]);
                        else if (kv[0].equals("arg")) arg = num(kv[1]);
                        else if (kv[0].equals("script")) arg = 0x8000 | num(kv[1]);
                        else throw new IllegalArgumentException("link option " + t[k]);
                    }
                    link(out, op << 21, arg, t[0]);
                }
                inline(out, label);
            } else if (line.matches("(\\{(if [^}]+|elif [^}]+|else|end)\\})+")) {
                inline(out, line);
            } else {
                String[][] aligns = {{"{right}", "4"}, {"{center}", "5"}, {"{justify}", "6"}};
                int sep = 10;
                for (String[] a : aligns) {
                    if (line.startsWith(a[0])) { sep = num(a[1]); line = line.substring(a[0].length()); }
                }
                Matcher m = Pattern.compile("^\\{style (\\d+)\\}").matcher(line);
                boolean styled = m.find();
                // a style code at the very start of the text would be taken for the page's style
                if (!first || sep != 10 || styled) out.write(sep);
                if (styled) {
                    int s = num(m.group(1));
                    out.write(7); out.write(s & 0xFF); out.write(s >> 8);
                    line = line.substring(m.end());
                }
                inline(out, line);
            }
            first = false;
        }
        pageOffsets.put(name, pages.size());
        pages.write(1);                        // one variant
        writeBlock(pages, out.toByteArray());
    }

    private void link(ByteArrayOutputStream out, int action, int arg, String page) {
        out.write(arg == -1 ? 8 : 9);
        if (page != null) fixups.add(new Object[] {pages.size() + 3 + out.size(), page});
        out.write(action & 0xFF); out.write((action >> 8) & 0xFF); out.write((action >> 16) & 0xFF);
        if (arg != -1) { out.write(arg & 0xFF); out.write((arg >> 8) & 0xFF); }
    }

    private void inline(ByteArrayOutputStream out, String text) {
        Matcher m = TAG.matcher(text);
        int from = 0;
        while (m.find()) {
            write(out, enc(text.substring(from, m.start())));
            String tag = m.group(1);
            String arg = tag.contains(" ") ? tag.substring(tag.indexOf(' ') + 1) : "";
            if (tag.startsWith("=")) code(out, 15, 22, index(textVars, tag.substring(1)));
            else if (tag.startsWith("if ")) code(out, 16, 20, index(conds, arg));
            else if (tag.startsWith("elif ")) code(out, 17, 21, index(conds, arg));
            else if (tag.equals("else")) out.write(18);
            else if (tag.equals("end")) out.write(19);
            else if (tag.equals("br")) out.write(1);
            else if (tag.startsWith("color")) {
                int c = Integer.parseInt(arg, 16);
                out.write(14); out.write(c & 0xFF); out.write((c >> 8) & 0xFF); out.write(c >> 16);
            } else {
                out.write(tag.startsWith("pic") ? 11 : tag.startsWith("smile") ? 12 : tag.startsWith("font") ? 13 : 2);
                out.write(num(arg));
            }
            from = m.end();
        }
        write(out, enc(text.substring(from)));
    }

    private static void code(ByteArrayOutputStream out, int shortCode, int longCode, int id) {
        if (id < 256) { out.write(shortCode); out.write(id); }
        else { out.write(longCode); out.write(id & 0xFF); out.write(id >> 8); }
    }

    private static int index(List<String> list, String s) {
        int i = list.indexOf(s);
        if (i == -1) { list.add(s); i = list.size() - 1; }
        return i;
    }

    // ---- styles and media --------------------------------------------------------------------

    private static byte[] style(String spec) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String kv : spec.trim().split("\\s+")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            String[] v = p.length > 1 ? p[1].split(",") : new String[0];
            switch (p[0]) {
                case "fore": o.write(0); write(o, int24(hex(v[0]))); break;
                case "back": o.write(1); write(o, int24(hex(v[0]))); break;
                case "backpic": o.write(2); o.write(num(v[0])); break;
                case "tabs": o.write(3); o.write(num(v[0])); break;
                case "layout": o.write(6); o.write(num(v[0])); break;
                case "effect": o.write(11); for (String s : v) o.write(num(s)); break;
                case "sound":
                    o.write(12); o.write(num(v[0])); o.write(num(v[1])); o.write(num(v[2]));
                    o.write(v[3].length()); write(o, enc(v[3]));
                    break;
                case "keep": o.write(13); o.write(num(v[0])); break;
                case "next": o.write(14); o.write(num(v[0])); write(o, int32(num(v[1]))); break;
                case "anchor": o.write(16); o.write(num(v[0])); break;
                case "vibrate": o.write(17); write(o, int32(num(v[0]))); break;
                case "top": o.write(19); o.write(num(v[0])); break;
                case "left": o.write(20); o.write(num(v[0])); break;
                case "right": o.write(21); o.write(num(v[0])); break;
                case "onauto": o.write(22); write(o, short16(num(v[0]))); break;
                case "onkey": o.write(23); write(o, short16(num(v[0]))); break;
                case "onstylus": o.write(24); write(o, short16(num(v[0]))); break;
                case "bottom": o.write(26); o.write(num(v[0])); break;
                case "border":
                    o.write(27); write(o, int24(hex(v[0])));
                    for (int i = 1; i < 5; i++) o.write(num(v[i]));
                    break;
                case "cursor": o.write(28); write(o, int24(hex(v[0]))); write(o, int24(hex(v[1]))); break;
                default: throw new IllegalArgumentException("style key " + p[0]);
            }
        }
        return o.toByteArray();
    }

    private static byte[] media(String[] f) {
        if (f[0].equals("wav")) return wav(num(f[1]), num(f[2]));
        return png(num(f[1]), num(f[2]), f[3], hex(f[4]));
    }

    /** A smile pack record: the picture, then the codes that stand for it. */
    private static byte[] smile(String[] f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] image = png(12, 12, f[0], hex(f[1]));
        write(o, short16(image.length));
        write(o, image);
        for (int i = 2; i < f.length; i++) { o.write(f[i].length()); write(o, enc(f[i])); }
        return o.toByteArray();
    }

    /** An 8 kHz, 8-bit mono PCM WAV clip of a sine tone. */
    static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        write(o, "RIFF".getBytes()); write(o, int32(36 + n)); write(o, "WAVEfmt ".getBytes());
        write(o, int32(16)); write(o, short16(1)); write(o, short16(1));
        write(o, int32(8000)); write(o, int32(8000)); write(o, short16(1)); write(o, short16(8));
        write(o, "data".getBytes()); write(o, int32(n));
        for (int i = 0; i < n; i++) o.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return o.toByteArray();
    }

    /** A small generated picture: houses (a skyline), circle (a face), box (a frame). */
    static byte[] png(int w, int h, String kind, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        if (kind.equals("houses")) {
            int x = 0;
            for (int i = 0; x < w; i++) {
                int bw = w / 6, bh = h / 3 + (i * 37 % (h / 2 + 1));
                g.setColor(new Color(rgb));
                g.fillRect(x, h - bh, bw - 2, bh);
                g.setColor(Color.YELLOW);
                for (int y = h - bh + 3; y < h - 4; y += 6) g.fillRect(x + 2, y, 2, 2);
                x += bw;
            }
        } else if (kind.equals("circle")) {
            g.fillOval(0, 0, w - 1, h - 1);
            g.setColor(Color.BLACK);
            g.fillRect(w / 3 - 1, h / 3, 2, 2);
            g.fillRect(2 * w / 3 - 1, h / 3, 2, 2);
            g.drawArc(w / 4, h / 3, w / 2, h / 3, 200, 140);
        } else {
            g.drawRect(0, 0, w - 1, h - 1);
            g.fillRect(2, 2, w - 4, h - 4);
        }
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    // ---- output ------------------------------------------------------------------------------

    /** The header blocks, with the page slots and links resolved; call it before taking the pages. */
    byte[] header() {
        for (Object[] f : fixups) {
            Integer off = pageOffsets.get(f[1]);
            if (off == null) throw new IllegalArgumentException("no page " + f[1]);
            patch((Integer) f[0], off);
        }
        fixups.clear();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> e : pageSlots.entrySet()) {
            Integer off = pageOffsets.get(e.getValue());
            if (off == null) throw new IllegalArgumentException("no page " + e.getValue());
            blocks.put(e.getKey(), int24(off));
        }
        lists(0x80, texts); lists(0x81, textVars); lists(0x82, conds); lists(0x85, vars);
        bytes(0xA3, styles); bytes(0xA9, kpStyles); bytes(0xA8, smiles); bytes(0xAD, scripts);
        for (Map.Entry<Integer, byte[]> e : blocks.entrySet()) {
            o.write(e.getKey());
            write(o, e.getValue());
        }
        return o.toByteArray();
    }

    private void patch(int pos, int value) {
        byte[] b = pages.toByteArray();
        int action = (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16;
        action |= value;
        b[pos] = (byte) action; b[pos + 1] = (byte) (action >> 8); b[pos + 2] = (byte) (action >> 16);
        pages.reset();
        pages.write(b, 0, b.length);
    }

    private void lists(int id, List<String> list) {
        List<byte[]> items = new ArrayList<>();
        for (String s : list) items.add(enc(s));
        bytes(id, items);
    }

    private void bytes(int id, List<byte[]> items) {
        if (!items.isEmpty()) blocks.put(id, array(items));
    }

    /** The resource /data/book.dat, as StartPage.loadBook reads it. */
    public void writeBook(OutputStream out) throws IOException {
        byte[] head = header();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        writeBlock(o, head);
        body(o);
        out.write(o.toByteArray());
    }

    /** The page data and the media, after the header. */
    private void body(ByteArrayOutputStream o) {
        write(o, int32(pages.size()));
        write(o, pages.toByteArray());
        write(o, short16(media.size()));
        for (byte[] m : media) { write(o, int32(m.length)); write(o, m); }
    }

    /** A quest as Exchange.readMessage reads it (without the op and length of its record). */
    public byte[] message(int type) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        write(o, int32(type));
        writeBlock(o, header());
        body(o);
        return o.toByteArray();
    }

    // ---- encodings ---------------------------------------------------------------------------

    /** Text in the MIDlet's one-byte Cyrillic (DataCodec). */
    public static byte[] enc(String s) {
        return DataCodec.encodeChars(s);
    }

    /**
     * An array block's size and payload: the item count (one byte, or two where the size takes
     * the long form) and each item as a block.
     */
    static byte[] array(List<byte[]> items) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (byte[] item : items) writeBlock(entries, item);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (items.size() < 256 && entries.size() + 1 < 0x10000) {
            write(o, short16(entries.size() + 1));
            o.write(items.size());
        } else {
            write(o, short16(0));
            write(o, int32(entries.size() + 2));
            write(o, short16(items.size()));
        }
        write(o, entries.toByteArray());
        return o.toByteArray();
    }

    /** A length (two bytes, or 0 and four bytes) and the bytes. */
    static void writeBlock(ByteArrayOutputStream o, byte[] b) {
        if (b.length > 0 && b.length < 0x10000) {
            write(o, short16(b.length));
        } else {
            write(o, short16(0));
            write(o, int32(b.length));
        }
        write(o, b);
    }

    static byte[] block(byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        writeBlock(o, b);
        return o.toByteArray();
    }

    static byte[] short16(int v) { return new byte[] {(byte) v, (byte) (v >> 8)}; }

    static byte[] int24(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16)}; }

    static byte[] int32(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    static void write(ByteArrayOutputStream o, byte[] b) { o.write(b, 0, b.length); }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int hex(String s) { return Integer.parseInt(s, 16); }
}
