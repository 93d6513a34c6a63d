/*
 * Part of the book tool (not part of the MIDlet): turns the script lines of a book description
 * into the bytecode ScriptEngine runs: a two-byte code end, the stack and variable counts, then
 * one byte per operation (group << 4 | kind) with its operands. See book.txt for the operations.
 */
package citystub;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Assembler {

    private static final Map<String, Integer> OPS = new HashMap<>();

    static {
        String[] names = {
            "var 80", "arg 81", "str 82", "int 83", "get 85", "ret 86", "pop 89", "set 8A", "concat 8C",
            "jmp 08", "jif 00", "op 10", "eq 56", "call 70", "loop 90",
            "stop A0", "stop1 A1", "fail A4", "clear A5", "scripterror AC", "rnd B4",
            "player 20", "pict E0", "draw F0",
        };
        for (String n : names) {
            String[] p = n.split(" ");
            OPS.put(p[0], Integer.parseInt(p[1], 16));
        }
    }

    private Assembler() {
    }

    static byte[] assemble(List<String> lines) {
        Map<String, Integer> labels = new HashMap<>();
        byte[] code = null;
        int stack = 8, vars = 4;
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.endsWith(":")) { labels.put(line.substring(0, line.length() - 1), 4 + o.size()); continue; }
                String[] f = line.split("\\s+", 2);
                String a = f.length > 1 ? f[1] : "";
                if (f[0].equals("stack")) { stack = BookWriter.num(a); continue; }
                if (f[0].equals("vars")) { vars = BookWriter.num(a); continue; }
                String[] args = a.isEmpty() ? new String[0] : a.split("\\s+");
                String op = f[0];
                int kind = 0;
                if (op.contains(".")) { kind = BookWriter.num(op.substring(op.indexOf('.') + 1)); op = op.substring(0, op.indexOf('.')); }
                Integer base = OPS.get(op);
                if (base == null) throw new IllegalArgumentException("unknown operation " + op);
                if (op.equals("jif") || op.equals("op")) { kind = BookWriter.num(args[0]); args = shift(args); }
                if (op.equals("int") && !a.matches("\\d+") || op.equals("int") && BookWriter.num(a) > 255) {
                    o.write(0x84);
                    BookWriter.write(o, BookWriter.int32(BookWriter.num(a)));
                    continue;
                }
                o.write(base | kind);
                if (op.equals("str") || op.equals("fail")) {
                    byte[] text = BookWriter.enc(a.substring(1, a.length() - 1));
                    BookWriter.write(o, BookWriter.short16(text.length));
                    BookWriter.write(o, text);
                } else if (op.equals("jmp") || op.equals("jif") || op.equals("call")) {
                    int target = op.equals("call") ? BookWriter.num(args[0]) : label(labels, args[0], pass);
                    BookWriter.write(o, BookWriter.short16(target));
                } else if (op.equals("loop")) {
                    o.write(BookWriter.num(args[0]));
                    o.write(BookWriter.num(args[1]));
                    BookWriter.write(o, BookWriter.short16(label(labels, args[2], pass)));
                } else {
                    for (String x : args) o.write(BookWriter.num(x));
                }
            }
            code = o.toByteArray();
            labels.put("end", 4 + code.length);
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        BookWriter.write(s, BookWriter.short16(4 + code.length));
        s.write(stack);
        s.write(vars);
        BookWriter.write(s, code);
        return s.toByteArray();
    }

    private static int label(Map<String, Integer> labels, String name, int pass) {
        Integer at = labels.get(name);
        if (at == null && pass == 1) throw new IllegalArgumentException("no label " + name);
        return at == null ? 0 : at;
    }

    private static String[] shift(String[] a) {
        String[] r = new String[a.length - 1];
        System.arraycopy(a, 1, r, 0, r.length);
        return r;
    }
}
