/*
 * Builds City byte images by hand and checks three things: how header blocks are found and read,
 * how page conditions test variables, the mask counter, scripts, flags and options, and how link
 * actions change flags, options, pages, the undo history and variables. The bytes and script
 * helpers put the images together. Host.start gives each check a fresh MIDlet, whose book and
 * screen scene the check sets directly before it calls the code.
 */
package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/** City's header blocks, page conditions and link actions. */
public class CityTest {

    /**
     * Each Integer becomes one byte, keeping only its low eight bits. Each String becomes one byte
     * per char through DataCodec.encodeChars, and a byte[] is copied whole; any other type fails
     * the cast.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) o.write((Integer) p);
            else if (p instanceof String) o.write(DataCodec.encodeChars((String) p), 0, ((String) p).length());
            else o.write((byte[]) p, 0, ((byte[]) p).length);
        }
        return o.toByteArray();
    }

    /** A script: the code end, stack and variable counts, then the code. */
    static byte[] script(Object... code) {
        byte[] c = bytes(code);
        // The first two bytes hold the code's end, which counts the four header bytes, so a
        // five-byte code gives 9, 0, 8, 4 and then the code.
        return bytes(4 + c.length, 0, 8, 4, c);
    }

    @Test
    public void headerBlocksAreFoundPastFixedShortAndLongOnes() throws Exception {
        City c = new City(Host.start());
        byte[] entries = bytes(3, 0, "A=1", 2, 0, "B=", 3, 0, "x=z", 5, 0, "noeq!");
        // Traced offsets: the 0x80 tag sits at 4, and its two-byte length 5 covers "3, 0, abc".
        // The 0x81 tag therefore lands at 12, and findBlock reports 13, the position just past the
        // tag. The 0x81 and 0xA3 blocks give a zero short length and then a four-byte one; for
        // 0xA3 that is 9, the sum 2 + 4 + 3.
        c.data = bytes(
            0x05, 1, 2, 0,                                          // fixed: 513
            0x80, 5, 0, 3, 0, "abc",                                // short sized
            0x81, 0, 0, 4, 0, 0, 0, "wxyz",                         // long sized
            0x85, 1 + entries.length, 0, 4, entries,                // an array of NAME=value
            0xA3, 0, 0, 9, 0, 0, 0, 2, 0, 2, 0, "s1", 1, 0, "2");   // long form: a two-byte count
        // The fixed block's bytes give 1 + 2 * 256 = 513; a tag that is not there yields -1, or
        // the default passed in.
        assertEquals(513, c.getInt(5));
        assertEquals(-1, c.getInt(6));
        assertEquals(7, c.getInt(6, 7));
        assertEquals("abc", c.getBlockText(0x80));
        assertEquals(13, c.findBlock(0x81));
        // Of the four entries only A=1 and x=z are kept: an empty value and a text without '=' are
        // dropped, and the name x is stored as X.
        Hashtable t = c.getHashtable(0x85);
        assertEquals(2, t.size());
        assertArrayEquals("1".getBytes(), (byte[]) t.get("A"));
        assertArrayEquals("z".getBytes(), (byte[]) t.get("X"));
        byte[][] list = c.getArray(0xA3);
        assertEquals(2, list.length);
        assertArrayEquals("2".getBytes(), list[1]);
        // A missing array block gives an empty array, or null when true is passed.
        assertEquals(0, c.getArray(0xA4).length);
        assertEquals(null, c.getArray(0xA4, true));
    }

    @Test
    public void conditionsTestVariablesCounterScriptsFlagsAndOptions() throws Exception {
        Main main = Host.start();
        City book = main.book;
        book.conditions = new byte[][] {
            "*NAME".getBytes(), "*MASK".getBytes(), "#0".getBytes(), "F:0000002".getBytes(),
            "O:1000004".getBytes(), "REGISTER".getBytes(), "#9".getBytes()};
        book.scripts = new byte[][] {script(0x82, 1, 0, "1", 0x86)};      // returns "1"
        CityScene s = new CityScene(book, 0);
        // *NAME holds only once NAME has a value, and *MASK fails while m_iMaskCounter is zero but
        // holds once bit 16 is set.
        assertFalse(book.checkCondition(0, s));
        book.putDecoded("NAME", "Анна");
        assertTrue(book.checkCondition(0, s));
        assertFalse(book.checkCondition(1, s));
        s.m_iMaskCounter = 1 << 16;
        assertTrue(book.checkCondition(1, s));
        assertTrue(book.checkCondition(2, s));
        // "F:0000002" tests bit 2 of flags[0], false at 0 and true after flags[0] = 2; "O:1000004"
        // tests option 1 in the same way.
        assertFalse(book.checkCondition(3, s));
        book.flags[0] = 2;
        assertTrue(book.checkCondition(3, s));
        main.settings.m_aiOption[1] = 4;
        assertTrue(book.checkCondition(4, s));
        // REGISTER is false on a fresh start, "#9" names a script that is absent, and index 7 lies
        // past the seven conditions; each gives false rather than an error.
        assertFalse(book.checkCondition(5, s));
        assertFalse(book.checkCondition(6, s));                              // no such script
        assertFalse(book.checkCondition(7, s));                              // no such condition
    }

    @Test
    public void textLinksToggleFlagsAndStoreOptions() throws Exception {
        Main main = Host.start();
        StartPage book = main.book;
        book.texts = new byte[][] {"F:1000008".getBytes(), "O:0000010".getBytes(), "SMALL".getBytes()};
        book.extraTexts = new byte[][] {"ROOT".getBytes()};
        CityScene page = main.screen.scene;
        // An action 0xE00000 + n takes texts[n]. The F: text toggles 8 into flags[1], and the O:
        // text stores 0x10 as option 0, which a new Settings reads back.
        book.applyAction(page, 0xE00000, 0, false);
        assertEquals(8, book.flags[1]);
        book.applyAction(page, 0xE00001, 0, false);
        assertEquals(0x10, new Settings(main).m_aiOption[0]);
        book.applyAction(main.screen.scene, 0xE00002, 0, true);               // a page's timeout runs no command
        assertFalse(main.settings.isSmall());
        // Index 3 runs past the three texts into extraTexts[0], ROOT. ROOT still acts on a timeout
        // and returns the screen to the start page, while SMALL at index 2 was skipped.
        book.applyAction(main.screen.scene, 0xE00003, 0, true);               // but ROOT, CITY, TOP and LEFT
        assertEquals(book.startSlot, main.screen.scene.m_iIndex);
    }

    @Test
    public void pageLinksRecordTheStepCountOrRunTheirScript() throws Exception {
        Main main = Host.start();
        StartPage book = main.book;
        book.scripts = new byte[][] {script(0x83, 1, 0x82, 1, 0, "K", 0x8A)};  // K = 1
        CityScene logo = main.screen.scene;
        logo.m_iMaskCounter = 5;
        int menu = book.startSlot;
        // A plain page number moves the screen to that page, carries the mask counter 5 over and
        // pushes the old scene onto the undo history.
        book.applyAction(logo, menu, 0, false);
        CityScene next = main.screen.scene;
        assertEquals(menu, next.m_iIndex);
        assertEquals(5, next.m_iMaskCounter);
        assertSame(logo, main.history.getUndo(null));
        // The bits from 21 up pick operation 2, which adds the third argument to the counter: 5 +
        // 3 = 8.
        book.applyAction(next, (2 << 21) | menu, 3, false);                   // counter + 3, no step
        assertEquals(8, main.screen.scene.m_iMaskCounter);
        book.applyAction(main.screen.scene, menu, 0x8000, false);             // script 0, no step
        assertEquals("1", book.getString("K"));
        // The earlier getUndo already took the logo scene off, so null shows that neither the
        // counter link nor the script link (0x8000, script 0, which sets K) added a step.
        assertEquals(null, main.history.getUndo(null));
        book.applyAction(main.screen.scene, menu, 0x1234, false);              // an unknown action
        // An action code the book has no case for sets the script error flag.
        assertTrue(ScriptEngine.m_bScriptError);
    }
}
