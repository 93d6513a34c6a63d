package city;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import citystub.CityServer;

/**
 * Test helper: wires MicroEmulator once per JVM, starts city.Main the way the host does, runs
 * the server stand-in on the book's ports, and drives the MIDlet as a user does.
 */
final class Host {

    /**
     * Collects every URL the MIDlet asks the platform to open. Answering false tells the MIDlet
     * that nothing was launched.
     */
    static final List<String> platformRequests = new ArrayList<>();
    static CityServer server;
    private static boolean wired;

    private Host() {
    }

    static synchronized void wire() throws Exception {
        // MicroEmulator and the server are set up once per JVM. Later calls only reuse them.
        if (wired) return;
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        // "memory" keeps record stores in memory, so start() can wipe them between tests.
        new Common(context).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // the book's string 151 is 127.0.0.1:8080; PlainExchange's port is 1993
        server = new CityServer(8080, 1993);
        server.start();
        wired = true;
    }

    /** A fresh MIDlet with no record stores, started on its logo page. */
    static Main start() throws Exception {
        wire();
        MIDletBridge.getRecordStoreManager().deleteStores();
        return restart();
    }

    /** A new MIDlet on the record stores that are there, as after a restart of the phone. */
    static Main restart() throws Exception {
        wire();
        // The flag is static and would otherwise carry over from an earlier MIDlet.
        ScriptEngine.m_bScriptError = false;
        // Clears the MIDlet context left on this thread, so the new Main is not bound to the
        // previous one.
        MIDletBridge.setThreadMIDletContext(null);
        Main main = new Main();
        MIDletBridge.getMIDletAccess(main).startApp();
        return main;
    }

    /** Presses keys on the canvas: digits, '*', '#', or U D L R F for the game actions. */
    static void keys(Main main, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Digits, '*' and '#' are sent as their character codes, which MIDP uses as the
            // KEY_NUM and KEY_STAR and KEY_POUND codes.
            int code = c;
            if ("UDLRF".indexOf(c) != -1) {
                int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
                // Game action codes are device specific, so they are looked up on the canvas.
                code = main.screen.getKeyCode(actions["UDLRF".indexOf(c)]);
            }
            final int key = code;
            onEventThread(main, () -> {
                // Press and release run in one event-thread task, so no other event comes between
                // them.
                main.screen.keyPressed(key);
                main.screen.keyReleased(key);
            });
        }
    }

    /** Runs the user's action on the display's event thread, where the host delivers keys and commands. */
    static void onEventThread(Main main, Runnable action) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The action runs on the event thread. The latch lets the test wait for it and rethrow
        // what it threw.
        main.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // Ten seconds without the task finishing means the event thread is stuck.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the event thread is stuck");
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** Follows the links of the pages by their labels, one after another. */
    static void go(Main main, String... labels) throws Exception {
        for (String label : labels) {
            int n = link(main, label);
            if (n < 0 || n > 9) throw new AssertionError("no key for link \"" + label + "\" on: " + text(main));
            // Link n (zero-based) is on key n + 1, and the tenth on key 0. Only ten links can be
            // reached this way.
            keys(main, String.valueOf((n + 1) % 10));
        }
    }

    /** Fills a SET form opened by the link, as a user types it and presses OK. */
    static void set(Main main, String label, String value) throws Exception {
        go(main, label);
        Displayable box = current(main, javax.microedition.lcdui.TextBox.class);
        ((javax.microedition.lcdui.TextBox) box).setString(value);
        command(main, Main.okCommand);
        // Waits up to about 2 s for the text box to leave the screen, so the next step sees the
        // page that follows.
        for (int i = 0; i < 200 && main.display.getCurrent() == box; i++) Thread.sleep(10);
    }

    /** The index of the link whose row holds the label, or -1. */
    static int link(Main main, String label) {
        String link = "";
        for (String row : rows(main)) {
            // A row starting with "[" begins a link. The rows after it are joined to it until the
            // next link starts.
            link = row.startsWith("[") ? row : link + " " + row;      // a label may wrap
            if (link.startsWith("[") && link.contains(label)) return Integer.parseInt(link.substring(1, link.indexOf(']'))) - 1;
        }
        return -1;
    }

    /** The rows of the page on screen as text; a link's key cell shows as [n]. */
    static List<String> rows(Main main) {
        List<String> rows = new ArrayList<>();
        CityScene scene = main.screen.scene;
        for (byte[] row : scene.m_abRows_htm) {
            StringBuilder sb = new StringBuilder();
            // From offset 2, each cell is one byte that is passed over, a length byte and that
            // many bytes. The first of those bytes is the cell's op.
            for (int i = 2; i < row.length; ) {
                i++;
                int len = row[i++] & 0xFF;
                if (len > 0) {
                    int op = row[i] & 0xFF;
                    // Op 96 is a link's key cell, and its next byte is the link number. Ops below
                    // 0x40 are text; other cells are ignored.
                    if (op == 96) sb.append('[').append(row[i + 1] & 0xFF).append("] ");
                    else if (op < 0x40) sb.append(DataCodec.decodeChars(row, i + 1, i + len));
                }
                i += len;
            }
            if (sb.length() > 0) rows.add(sb.toString());
        }
        return rows;
    }

    static String text(Main main) {
        return String.join(" ", rows(main));
    }

    /** The displayable on screen once it is of the class (Display.setCurrent takes effect later). */
    static Displayable current(Main main, Class<?> type) throws Exception {
        // Polls up to about 2 s but returns whatever is current, so a caller's cast fails if the
        // type never appeared.
        for (int i = 0; i < 200 && !type.isInstance(main.display.getCurrent()); i++) Thread.sleep(10);
        return main.display.getCurrent();
    }

    /** Runs a command of the displayable on screen, as its soft key does. */
    static void command(Main main, Command c) throws Exception {
        Displayable d = current(main, Displayable.class);
        // Displayable does not expose its listener publicly, so it is read by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        CommandListener listener = (CommandListener) m.invoke(d);
        onEventThread(main, () -> listener.commandAction(c, d));
    }

    /** Waits until the page shows the text (an exchange or a player runs on its own thread). */
    static void await(Main main, String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The page must be on screen with no exchange running. Text seen while an exchange is
            // still running would be checked too early.
            if (main.display.getCurrent() == main.screen && main.exchange == null && text(main).contains(expected)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + expected + "\" on: " + text(main));
    }
}
