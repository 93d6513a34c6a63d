/*
 * Checks DataCodec's helpers: escaping of special characters, the one-byte Cyrillic encoding,
 * short and long length-prefixed blocks, flag cells, the packed counter-and-mask value and its
 * conditions, and splitting and transliteration. It also checks where PageStream and
 * StartPage.readFully stop at the end of their data. Most checks call the static helpers on
 * literal input; only the readFully check needs a MIDlet, reached through Host.start and
 * reflection.
 */
package city;

import static city.CityTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class DataCodecTest {

    @Test
    public void escapeAndUnescapeKeepSpecialCharactersApart() {
        String s = "a b,c%d<e>fx\n";
        String escaped = DataCodec.escapeString(s);
        // Each special character becomes x plus two hex digits of its code. The letter x is
        // escaped too, as x78, so every x in escaped text starts an escape; Cyrillic stays as it
        // is.
        assertEquals("ax20bx2Ccx25dx3Cex3Efx78x0A", escaped);
        assertEquals(s, DataCodec.unescapeString(escaped));
        assertEquals("Привет", DataCodec.escapeString("Привет"));
        // A trailing x with a single hex digit ends the text instead of throwing.
        assertEquals("ab", DataCodec.unescapeString("abx4"));          // a cut escape ends the text
    }

    @Test
    public void oneByteCyrillicRoundTripsCapitalsAndSmallLetters() {
        byte[] b = DataCodec.encodeChars("АЯая Ёё1");
        // Capitals А..Я map to 0x80..0x9F and small letters а..я to 0xA0..0xBF. Ё and ё share the
        // codes of Е and е, so they come back as Е and е.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x9F, (byte) 0xA0, (byte) 0xBF, ' ', (byte) 0x85, (byte) 0xA5, '1'}, b);
        assertEquals("АЯая Ее1", new String(DataCodec.decodeChars(b, 0, b.length)));
        // toKey turns names into capitals, so ж reads as Ж.
        assertEquals("Ж", DataCodec.toKey(DataCodec.encodeChars("ж"), 0, 1));     // names compare in capitals
        // Byte 31 decodes to a space, and a character with no one-byte code, such as €, encodes to
        // a space.
        assertEquals(" ", new String(DataCodec.decodeChars(new byte[] {31}, 0, 1)));
        assertEquals(" ", new String(DataCodec.encodeChars("€")));
    }

    @Test
    public void blocksHaveAShortOrALongLengthAndMustBeWhole() throws Exception {
        byte[] shortForm = {3, 0, 'a', 'b', 'c'};
        // The short form is a two-byte length and then the content; the long form is a zero short
        // length followed by a four-byte length.
        assertArrayEquals("abc".getBytes(), DataCodec.readBlock(new ByteArrayInputStream(shortForm)));
        byte[] longForm = {0, 0, 2, 0, 0, 0, 'x', 'y'};
        assertArrayEquals("xy".getBytes(), DataCodec.readBlock(new ByteArrayInputStream(longForm)));
        try {
            // The block declares five bytes but only one is present, and the RuntimeException's
            // message carries len=5.
            DataCodec.readBlock(new ByteArrayInputStream(new byte[] {5, 0, 'a'}));
            fail("a cut block");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("len=5"));
        }
        // With a four-byte buffer one skip passes at most the buffered bytes, yet after skipBlock
        // the next block still reads as k, so all six bytes were passed.
        BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(bytes(6, 0, "skipme", 1, 0, "k")), 4);
        DataCodec.skipBlock(buffered);                                     // skip passes only what is buffered
        assertArrayEquals("k".getBytes(), DataCodec.readBlock(buffered));
        try {
            DataCodec.readShort(new ByteArrayInputStream(new byte[] {1}));
            fail("end of stream");
        } catch (Exception e) {
            // One byte is too short for a short value, and the message is RSEOF.
            assertEquals("RSEOF", e.getMessage());
        }
    }

    /**
     * The timeout ends the run if a read keeps looping at the end of data instead of returning.
     */
    @Test(timeout = 10000)
    public void pagesAndTheBookEndWhereTheirDataEnds() throws Exception {
        PageStream pages = new PageStream(new byte[][] {{1, 2}, {3}}, 1);
        byte[] buf = new byte[4];
        // With 1 passed, the stream gives the first array's two bytes and then -1, not the {3}
        // that follows.
        assertEquals(2, pages.read(buf, 0, 4));
        assertEquals(-1, pages.read(buf, 0, 4));
        Method readFully = StartPage.class.getDeclaredMethod("readFully", java.io.InputStream.class, byte[].class);
        readFully.setAccessible(true);
        try {
            // Three bytes are offered for a five-byte buffer; reflection wraps the EOF exception
            // in an InvocationTargetException.
            readFully.invoke(Host.start().book, new ByteArrayInputStream(new byte[3]), new byte[5]);   // a cut book
            fail("a cut book");
        } catch (InvocationTargetException e) {
            assertEquals("EOF", e.getCause().getMessage());
        }
    }

    @Test
    public void flagCellsAreTestedAndToggledByWordAndHexBits() {
        int[] flags = new int[6];
        // After F: come the word index, 2, and six hex digits of bits, 000104. Toggling works as
        // an XOR, so toggling 0x004 a second time leaves 0x100.
        DataCodec.toggleBitCell("F:2000104", flags);
        assertEquals(0x104, flags[2]);
        assertTrue(DataCodec.testBitCell("F:2000004", flags));
        assertFalse(DataCodec.testBitCell("F:0000004", flags));
        DataCodec.toggleBitCell("F:2000004", flags);
        assertEquals(0x100, flags[2]);
    }

    @Test
    public void packedCounterAndMaskFollowTheLinkOperations() {
        // The counter sits in the low 16 bits and the mask in the high 16. Set to 5, minus 9 stops
        // at 0, the mask becomes 0 | 0x12 = 0x12 and then ^ 0x02 = 0x10, and adding 7 gives
        // 0x100007.
        int p = DataCodec.applyPackedOp(0, 1, 5);             // counter = 5
        p = DataCodec.applyPackedOp(p, 3, 9);                 // counter - 9 stops at 0
        assertEquals(0, p & 0xFFFF);
        p = DataCodec.applyPackedOp(p, 4, 0x12);              // mask | 0x12
        p = DataCodec.applyPackedOp(p, 6, 0x02);              // mask ^ 0x02
        p = DataCodec.applyPackedOp(p, 2, 7);                 // counter + 7
        assertEquals(0x10 << 16 | 7, p);
        // E 0007 matches the counter 7. R takes a range: 5..9 holds 7 and 8..9 does not. S and Z
        // pass with the mask 0x10, and an unknown letter such as Q gives false.
        assertTrue(DataCodec.checkPackedCondition("X:E 0007", p));
        assertTrue(DataCodec.checkPackedCondition("X:R 00050009", p));
        assertFalse(DataCodec.checkPackedCondition("X:R 00080009", p));
        assertTrue(DataCodec.checkPackedCondition("X:S 0010", p));
        assertTrue(DataCodec.checkPackedCondition("X:Z 00300010", p));
        assertFalse(DataCodec.checkPackedCondition("X:Q 0007", p));
    }

    @Test
    public void splitSkipsRepeatedSeparatorsAndTransliterationSpellsOutLetters() {
        // Runs of separators, leading and trailing ones included, yield no empty items.
        assertEquals(java.util.Arrays.asList("a", "b"), DataCodec.splitOn("  a   b ", ' '));
        // Щ spells out as CSH, Ж as ZH, ж as zh, ц as ts and ё as e; the other characters pass
        // through unchanged.
        assertEquals("CSHuka? ezh", DataCodec.transliterate("Щука? ёж"));
        assertEquals("ZHuk ts", DataCodec.transliterate("Жук ц"));
        assertTrue(DataCodec.containsNonAscii("ok ж"));
        assertFalse(DataCodec.isNumeric("12a"));
    }
}
