/*
 * Builds smile packs from small PNG records, each followed by the codes that use its picture, and
 * checks how SmileSet numbers the codes and rewrites text. Codes are numbered in order across the
 * records, and encodeSmiles turns each whole-word code into byte 12 followed by that number.
 */
package city;

import static city.CityTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SmileSetTest {

    /** A pack record: the picture's size and bytes, then each code with its length. */
    private static byte[] record(String... codes) throws Exception {
        // A blank 4x4 picture keeps the record small. Its byte count goes first, low byte then
        // high, and each code follows with its length in one byte.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] r = bytes(png.size() & 0xFF, png.size() >> 8, png.toByteArray());
        for (String c : codes) r = bytes(r, c.length(), c);
        return r;
    }

    @Test
    public void aPackGivesEachCodeItsRecordsPictureAndNeedsACode() throws Exception {
        Host.wire();
        SmileSet s = new SmileSet(new byte[][] {record(":)", ";)"), record("ой")});
        assertTrue(s.loaded);
        // Codes 0 and 1 share the first record's picture, code 2 has the second, and code 3 is
        // past the end.
        assertSame(s.getImage(0), s.getImage(1));
        assertNotSame(s.getImage(1), s.getImage(2));
        assertNull(s.getImage(3));
        // A record with no code, one whose size of 50 runs past its four bytes, and a null pack
        // each leave the set unloaded.
        assertFalse(new SmileSet(new byte[][] {record()}).loaded);
        assertFalse(new SmileSet(new byte[][] {new byte[] {50, 0, 1, 2}}).loaded);
        assertFalse(new SmileSet(null).loaded);
    }

    @Test
    public void wholeWordsBecomeSmilesAndControlCodesKeepTheirParameters() throws Exception {
        Host.wire();
        SmileSet s = new SmileSet(new byte[][] {record(":)"), record("ой")});
        // The :) after a space becomes 12,0, but b:) is not a whole word and stays; ОЙ matches the
        // code ой as 12,1. The :) after byte 8 is kept as that byte's parameter, while after 0 and
        // after 10 it becomes 12,0.
        byte[] text = bytes("a :) b:) ", DataCodec.encodeChars("ОЙ"), 8, ":)", 0, ":)", 10, ":)");
        assertArrayEquals(bytes("a ", 12, 0, " b:) ", 12, 1, 8, ":)", 0, 12, 0, 10, 12, 0), s.encodeSmiles(text));
    }
}
