/*
 * Exercises undo and redo on History and the limit of its stack, Settings written and read back
 * through a second instance, and SavedList ids reopened from the TESTDIR store.
 */
package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** History, Settings and SavedList: the state the jobs keep in memory and in record stores. */
public class StateTest {

    @Test
    public void undoAndRedoSwapPagesAndANewStepDropsTheRedo() throws Exception {
        Main main = Host.start();
        // a and b are pushed, and a new page with b's index 102 is dropped as a repeat. Undo from
        // c returns b and keeps c for redo; redo from b returns c; a fresh setUndo clears the
        // redo. The later pops yield c, then a, then null on the empty stack.
        History h = new History(main);
        CityScene a = new CityScene(main.book, 101), b = new CityScene(main.book, 102), c = new CityScene(main.book, 103);
        h.setUndo(a);
        h.setUndo(b);
        h.setUndo(new CityScene(main.book, 102));              // the same page is not pushed twice
        assertSame(b, h.getUndo(c));
        assertTrue(h.hasRedo());
        assertSame(c, h.getRedo(b));
        assertSame(b, h.getUndo(c));
        h.setUndo(c);
        assertFalse(h.hasRedo());
        assertSame(c, h.getUndo(null));
        assertSame(a, h.getUndo(null));
        assertNull(h.getUndo(null));
    }

    @Test
    public void theUndoStackKeepsThirteenStepsAndTheStartPageAndThreeLayouts() throws Exception {
        Main main = Host.start();
        History h = new History(main);
        // The start page and twenty more pages are pushed, each with an empty row array, so that
        // dropped rows show up as null.
        CityScene start = new CityScene(main.book, main.book.startSlot);
        start.m_abRows_htm = new byte[0][];
        h.setUndo(start);
        CityScene[] pages = new CityScene[20];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new CityScene(main.book, 1000 + i);
            pages[i].m_abRows_htm = new byte[0][];
            h.setUndo(pages[i]);
        }
        int n = 0;
        // Walks the ring from m_undo.m_root back to m_undo, counting the steps kept.
        for (CityScene u = h.m_undo.m_root; u != h.m_undo; u = u.m_root) n++;
        assertEquals(13, n);
        assertSame(start, h.m_undo.m_owner);                    // the oldest, kept as the top
        // Only the three newest pages keep their rows; the fourth newest already has them dropped
        // to null.
        assertTrue(pages[19].m_abRows_htm != null && pages[17].m_abRows_htm != null);
        assertNull(pages[16].m_abRows_htm);
        // findApplicable pops down to the start page, leaving nothing below it.
        assertSame(start, h.findApplicable());                  // '#' pops down to the start page
        assertNull(h.getUndo(null));
    }

    @Test
    public void optionsFontsAndAudioLevelAreStoredAndLoadedAgain() throws Exception {
        Main main = Host.start();
        Settings s = main.settings;
        // 0x1234567 is cut to 0x234567, which getOption writes as 2311527, followed by a dash and
        // option 1.
        s.m_aiOption[0] = 0x1234567;                            // only 24 bits are kept
        s.m_aiOption[1] = 5;
        s.storeOption();
        s.setBig();
        s.toggleAudioRepeat();
        for (int i = 0; i < 3; i++) s.decAudioLevel();
        // A second Settings reads everything back from the store, so each check below proves what
        // was kept.
        Settings t = new Settings(main);
        assertEquals(0x234567, t.m_aiOption[0]);
        assertEquals("2311527-5", t.getOption());
        assertTrue(t.isBig());
        assertFalse(t.isSmall());
        assertEquals(Font.SIZE_LARGE, t.getDefaultFont().getSize());
        assertTrue(t.isAudioRepeat());
        // Three steps down land on index 7, which reads as level 70; twenty steps up stop at 100.
        assertEquals(7, t.getAudioLevelIndex());
        assertEquals(70, t.getAudioLevel());
        for (int i = 0; i < 20; i++) t.incAudioLevel();
        assertEquals(100, t.getAudioLevel());
        assertTrue(t.isAudioRepeat());
        t.setSmall();
        assertEquals(Font.SIZE_SMALL, t.getDefaultFont().getSize());
        // Font 5 is bold and underlined.
        assertEquals(Font.STYLE_BOLD | Font.STYLE_UNDERLINED, t.getFont(5).getStyle());
    }

    @Test
    public void savedListNumbersNamesAndMovesAFoundOneToTheFront() throws Exception {
        Main main = Host.start();
        SavedList l = new SavedList(main, main.settings, "TESTDIR");
        // New names get ids 1, 2 and 3 in order. With true, a new name goes to the front; with
        // false, it goes to the end.
        assertEquals(1, l.getId("один", false));
        assertEquals(2, l.getId("два", false));
        assertEquals(3, l.getId("три", true));
        assertEquals(2, l.getId("два", true));                  // known: same id, no move
        assertArrayEquals(new String[] {"три", "один", "два"}, l.getNames());
        assertEquals(2, l.findId("два"));
        assertEquals(-1, l.findId("пять"));
        // delete returns the removed id, then -1 once the name is gone.
        assertEquals(1, l.delete("один"));
        assertEquals(-1, l.delete("один"));
        // Reopening reads the store: the remaining names keep their order, and the next id is 4,
        // so the deleted 1 is not reused.
        SavedList again = new SavedList(main, main.settings, "TESTDIR");
        assertArrayEquals(new String[] {"два", "три"}, again.getNames());
        assertEquals(4, again.getId("четыре", false));
        // erase empties the store, as a third open shows.
        again.erase();
        assertEquals(0, new SavedList(main, main.settings, "TESTDIR").getSize());
    }
}
