/*
 * Reads the byte rows built for book pages and checks their segments, then drives GameCanvas with
 * keys, a paint into an offscreen image and pointer taps. A row starts with two header bytes, the
 * first being the row height, followed by segments of width, payload length and payload. The tests
 * tell picture, link-cell and colour segments apart by the first payload byte.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rows TextLayouter makes of the book's pages, and how GameCanvas scrolls through them. */
public class TextLayouterTest {

    /** The segments of a row as {width, first payload byte or -1}. */
    private static List<int[]> segments(byte[] row) {
        // Starts after the two header bytes; a segment with no payload is a gap and reports -1.
        List<int[]> s = new ArrayList<>();
        for (int i = 2; i < row.length; ) {
            int w = row[i++] & 0xFF, len = row[i++] & 0xFF;
            s.add(new int[] {w, len > 0 ? row[i] & 0xFF : -1});
            i += len;
        }
        return s;
    }

    /**
     * A row's width is the sum of its segment widths, the value the wrap test keeps within the
     * screen.
     */
    private static int width(byte[] row) {
        int w = 0;
        for (int[] seg : segments(row)) w += seg[0];
        return w;
    }

    @Test
    public void aCentredPictureAndALinkCellEachTakeARowOfTheirHeight() throws Exception {
        Main main = Host.start();
        int screen = main.screen.getWidth();
        byte[] picture = null, link = null;
        // Each scan keeps the last row holding a 0x81 picture segment or a 96 link cell.
        for (byte[] row : main.screen.scene.m_abRows_htm) {
            for (int[] seg : segments(row)) {
                if (seg[1] == 0x81) picture = row;
                if (seg[1] == 96) link = row;
            }
        }
        assertTrue(picture[0] >= 40);                                    // the picture is 40 high
        // The gap before the picture is half the space left beside its 120 width; for example, 56
        // on a 232-wide screen.
        assertEquals((screen - 120) / 2, segments(picture).get(0)[0]);     // centred: a gap first
        assertEquals(96, segments(link).get(0)[1]);
        // The start page has exactly one link, and it points at the book's start slot.
        assertEquals(1, main.screen.scene.m_aiLinks_htm.length);
        assertEquals(main.book.startSlot, main.screen.scene.m_aiLinks_htm[0]);
    }

    @Test
    public void theCanvasDrawsTheBooksPictureAndTextInItsColour() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Разделы", "Галерея");
        // Paints on the event thread into an image the size of the canvas, then counts pixels that
        // are exactly 0xFFD020 once alpha is masked off.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(main.screen.getWidth(), main.screen.getHeight());
        Host.onEventThread(main, () -> main.screen.paint(shot.getGraphics()));
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        int circle = 0;
        for (int p : rgb) if ((p & 0xFFFFFF) == 0xFFD020) circle++;
        assertTrue(circle > 100);                                           // the book's picture 2
        Host.go(main, "В меню", "Страницы и ссылки", "Страница с эффектом");
        List<int[]> colours = new ArrayList<>();
        for (byte[] row : main.screen.scene.m_abRows_htm) {
            // Skips each segment's width byte, then keeps the three bytes after a 121 marker in
            // four-byte payloads as a colour.
            for (int i = 2; i < row.length; ) {
                i++;
                int len = row[i++] & 0xFF;
                if (len == 4 && (row[i] & 0xFF) == 121) colours.add(new int[] {row[i + 1] & 0xFF, row[i + 2] & 0xFF, row[i + 3] & 0xFF});
                i += len;
            }
        }
        boolean red = false;
        for (int[] c : colours) red |= c[0] == 0xC0 && c[1] == 0 && c[2] == 0;   // red first, as GameCanvas reads it
        assertTrue(red);
    }

    @Test
    public void longTextWrapsWithinTheScreenAndScrollsToItsLink() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Страницы и ссылки", "Длинная страница");
        int screen = main.screen.getWidth();
        int aligned = 0;
        // Every row must fit the screen, and exactly one row must be a gap followed by two
        // segments that fill the full width.
        for (byte[] row : main.screen.scene.m_abRows_htm) {
            assertTrue(width(row) <= screen);
            List<int[]> seg = segments(row);
            if (seg.size() == 3 && seg.get(0)[1] == -1 && width(row) == screen) aligned++;  // the right-aligned word
        }
        assertEquals(1, aligned);
        // The page is taller than the canvas, so it can scroll; seven U presses undo the single D
        // and bring it back to the top.
        assertTrue(main.screen.scene.getHeight() > main.screen.getHeight());
        Host.keys(main, "D");
        assertTrue(main.screen.scroll > 0);
        Host.keys(main, "UUUUUUU");
        assertEquals(0, main.screen.scroll);
        Host.keys(main, "R");                                              // no redo: RIGHT pages down
        assertTrue(main.screen.scroll > 0);
        Host.keys(main, "DDDDDDDDDD");
        // Ten D presses reach the end of the scroll with the cursor at 1, and F then follows that
        // link.
        assertEquals(main.screen.maxScroll, main.screen.scroll);
        assertEquals(1, main.screen.scene.m_iCursor);
        Host.keys(main, "F");
        JobsTest.contains(main, "Флаг 1");
    }

    @Test
    public void aTapOnARowWithGapsFindsOnlyItsOwnLink() throws Exception {
        Main main = Host.start();
        CityScene logo = main.screen.scene;
        // Each row starts with two header bytes. A tap at 10,5 on either of these rows, neither of
        // which holds a 96 cell, must leave the logo page open.
        byte[][] rows = {
            {20, 15, 50, 0, 96, 1, 3},               // a gap, then text 96 wide: no link
            {20, 15, 30, 2, 3, 65, 50, 0},           // text, then a gap at the end: no link
        };
        for (byte[] row : rows) {
            logo.m_abRows_htm = new byte[][] {row};
            Host.onEventThread(main, () -> main.screen.pointerPressed(10, 5));
            assertSame(logo, main.screen.scene);
        }
        // Only a row holding a 96 cell opens a page; the logo's link 1 leads to the start slot.
        logo.m_abRows_htm = new byte[][] {{20, 15, 50, 0, 30, 2, 96, 1}};       // a gap, then the cell of link 1
        Host.onEventThread(main, () -> main.screen.pointerPressed(10, 5));
        assertEquals(main.book.startSlot, main.screen.scene.m_iIndex);
    }
}
