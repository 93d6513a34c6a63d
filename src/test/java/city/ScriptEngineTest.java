package city;

import static city.CityTest.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptEngineTest {

    private static Value run(Main main, byte[] script) {
        return ScriptEngine.evalScript(main, main.screen.scene, script);
    }

    @Test
    public void loopsCallsAndThePagesVariablesCounterMaskAndFlags() throws Exception {
        Main main = Host.start();
        assertEquals("6", run(main, script(0x90, 0, 5, 4, 0, 0x80, 0, 0x86)).toString());  // var0 += 1 while <= 5
        main.book.scripts = new byte[][] {script(0x81, 0, 0x86)};                         // returns its argument
        assertEquals("7", run(main, script(0x83, 7, 0x70, 0, 0, 0x86)).toString());
        run(main, script(0x83, 3, 0x82, 7, 0, "COUNTER", 0x8A,                            // COUNTER = 3
            0x83, 0x10, 0x82, 4, 0, "MASK", 0x44,                                         // MASK |= 0x10
            0x82, 4, 0, "3,25", 0x82, 4, 0, "FLAG", 0x8A,                                 // FLAG = 3,25
            0x82, 3, 0, "Имя", 0x82, 4, 0, "name", 0x8A));                                // NAME = Имя
        assertEquals(0x10 << 16 | 3, main.screen.scene.m_iMaskCounter);
        assertEquals(4, main.book.flags[0]);
        assertEquals(1, main.book.flags[1]);
        assertEquals("Имя", main.book.getString("NAME"));
        assertEquals("Имя", run(main, script(0x82, 4, 0, "NAME", 0x85, 0x86)).toString());
        assertEquals("16", run(main, script(0x82, 4, 0, "MASK", 0x85, 0x86)).toString());      // read back
        assertEquals("3", run(main, script(0x82, 7, 0, "COUNTER", 0x85, 0x86)).toString());
        assertEquals("3,25", run(main, script(0x82, 4, 0, "FLAG", 0x85, 0x86)).toString());
        assertEquals(0x10 << 16 | 3, main.screen.scene.m_iMaskCounter);
        run(main, script(0xA5));                                                           // Clear
        assertEquals(null, main.book.getString("NAME"));
        assertFalse(ScriptEngine.m_bScriptError);
    }

    @Test
    public void aFailingScriptStopsIsReportedOnceAndLeavesNoResult() throws Exception {
        Main main = Host.start();
        assertTrue(run(main, script(0xA4, 4, 0, "boom", 0x83, 1, 0x86)).isEmpty());
        assertTrue(ScriptEngine.m_bScriptError);
        assertTrue(ScriptEngine.m_sScriptError.startsWith("boom"));
        assertNotNull(ScriptEngine.m_abVarDump);
        assertTrue(run(main, script(0x83, 1, 0x86)).isEmpty());                          // nothing runs after an error
        main.notifyScriptError();
        assertNotNull(main.screen.caption);
        byte[][] failing = {
            script(0x83, 1, 0x89, 0, 0x17, 0, 0),                                          // division by zero
            script(0x82, 1, 0, "x", 0x89, 0, 0x10, 0, 1),                                  // not a number
            script(0x70, 9, 0),                                                            // no such function
            script(0x70, 0, 0),                                                            // endless calls
            script(0x83, 1, 0xE0),                                                         // no such picture
        };
        main.book.scripts = new byte[][] {failing[3]};
        ScriptEngine.m_bScriptError = false;
        run(main, CityTest.bytes(script(0xA3, 2, 0, "f1", 0xA4, 4, 0, "boom"),          // a source label, then FAIL
            1, 0, "a", 1, 0, "b", 1, 0, "c", 1, 0, "d", 0, 0, 4, 0, "main", 0xFF, 0xFF));  // debug info: names, labels
        assertTrue(ScriptEngine.m_sScriptError, ScriptEngine.m_sScriptError.startsWith("boom\n\u0002\u0000f1 -> main\u0001a="));
        for (byte[] s : failing) {
            ScriptEngine.m_bScriptError = false;
            ScriptEngine.m_sScriptError = null;
            run(main, s);
            assertTrue(ScriptEngine.m_bScriptError);
            assertNotNull(ScriptEngine.m_sScriptError);
        }
    }

    @Test
    public void onAutoScriptsThatOpenAPageWithOneRunThreeDeep() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Страницы и ссылки");
        main.book.scripts = new byte[][] {script(0x81, 0, 0x86)};                         // returns its key: link 1
        main.book.style.m_iOnAuto = 0;
        Host.go(main, "Счетчик");                                                         // link 1 adds 1 and reopens it
        assertEquals(3, main.screen.scene.m_iMaskCounter);
        JobsTest.contains(main, "Счетчик: 3");
    }

    @Test
    public void picturesAndSmilesOfAScriptAreDrawnOnThePage() throws Exception {
        Main main = Host.start();
        main.book.loadGlobalPack();
        CityScene page = main.screen.scene;
        run(main, script(0x83, 10, 0x83, 20, 0xED, 0x89, 0,                              // a shape at 10,20
            0x80, 0, 0x83, 30, 0x83, 8, 0xF0, 0x86,                                        // a 30x8 rectangle
            0x82, 2, 0, new byte[] {12, 2}, 0x83, 50, 0x83, 5, 0xE5));                     // smile 2 at 50,5
        assertEquals(2, page.m_vPict.size());
        assertEquals(30, page.getPictInfo(0, 3));
        assertEquals(8, page.getPictInfo(0, 4));
        assertEquals(50, page.getPictInfo(1, 0));
        assertEquals(12, page.getPictInfo(1, 3));                                          // the smile's width
        run(main, script(0x83, 0, 0x83, 70, 0xE8));                                        // move the shape
        assertEquals(70, page.getPictInfo(0, 0));
        assertFalse(ScriptEngine.m_bScriptError);
    }
}
