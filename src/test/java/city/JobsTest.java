/*
 * Drives a fresh MIDlet through Host the way a user would: following link labels with go, pressing
 * keys, filling fields with set, firing commands and awaiting text. It then asserts on the page
 * text, the book's variables and flags, the inbox, record stores, the server's received commands
 * and platform requests. Each test begins with Host.start(), and the restart tests take a second
 * Main from Host.restart() to check what was kept. ping() is the shared prefix that leaves the app
 * on the answer to the server's PING command, and contains() is the text check that prints the
 * whole page when it fails.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of JOBS.md, driven through the MIDlet as a user drives it. */
public class JobsTest {

    /**
     * Fails with the full page text in the message, so a missing phrase shows what was actually on
     * screen.
     */
    static void contains(Main main, String expected) {
        String text = Host.text(main);
        assertTrue("no \"" + expected + "\" on:\n" + text, text.contains(expected));
    }

    @Test
    public void startShowsTheBooksLogoPage() throws Exception {
        Main main = Host.start();
        contains(main, "Мобильный портал");
        // The start page ends with its single link row, so the last entry of rows must be that
        // link.
        assertEquals("[1] Войти", Host.rows(main).get(Host.rows(main).size() - 1));
    }

    @Test
    public void pagesFollowKeysCursorAndTimeoutAndToggleFlags() throws Exception {
        Main main = Host.start();
        // No key has been pressed yet, so reaching this page proves the logo page moved on by
        // itself.
        Host.await(main, "Страницы и ссылки");               // the logo's timeout moved on
        Host.keys(main, "1");
        contains(main, "Флаг 1: выключен");
        Host.keys(main, "DF");                                // cursor to the second link, FIRE
        contains(main, "Эта страница открылась с эффектом");
        Host.keys(main, "1");
        // Following Флаг 1 switches the flag on, and both the page text and flags[0] of the book
        // must show it.
        Host.go(main, "Флаг 1");
        contains(main, "Флаг 1: включен");
        assertEquals(1, main.book.flags[0]);
    }

    /**
     * L steps back in history, R steps forward again and # jumps to the top page; the help text
     * must name the # key.
     */
    @Test
    public void historyGoesBackForwardAndToTheTop() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Страницы и ссылки", "Счетчик");
        Host.keys(main, "L");
        contains(main, "Флаг 1");
        Host.keys(main, "R");
        contains(main, "Прибавить 1");
        Host.keys(main, "#");
        contains(main, "Скрипты страниц");
        Host.command(main, Main.helpCommand);
        contains(main, "решетка - в начало");
        // The timeout page is left through its own link, so L must bring it back from history.
        Host.go(main, "В меню", "Страницы и ссылки", "Страница с таймаутом", "К страницам");
        main.screen.scene.m_style.undoEffectType = main.screen.scene.m_style.effectParam = 0;   // going back with no effect
        Host.keys(main, "L");
        contains(main, "Через 4 секунды");
        assertEquals(0, main.screen.deadline);                // going back starts no timeout
    }

    /**
     * Three presses of Счетчик +1 take the counter to 3, which flips the script-picked text from
     * не больше 2 to больше 2 and shows 3 through VSET.
     */
    @Test
    public void pageScriptsPickTextWriteVariablesAndReportErrors() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Скрипты страниц");
        contains(main, "Счетчик не больше 2");
        Host.go(main, "Счетчик +1", "Счетчик +1", "Счетчик +1");
        contains(main, "Счетчик VSET: 3");
        contains(main, "Счетчик больше 2");
        // The first picture is held before the key press, so the same Pict object can be checked
        // after the script moves it to x 18.
        Pict frame = (Pict) main.screen.scene.m_vPict.elementAt(0);
        Host.keys(main, "0");                                 // the ON-key script moves the frame
        assertEquals(18, frame.m_iX);
        Host.go(main, "Ошибка в скрипте");
        // The error flag and message are read statically from ScriptEngine, after opening the page
        // whose script fails on purpose.
        assertTrue(ScriptEngine.m_bScriptError);
        assertTrue(ScriptEngine.m_sScriptError.startsWith("Проверка ошибки скрипта"));
    }

    /** A fresh MIDlet on the server's answer to PING. */
    static Main ping() throws Exception {
        // Shared start for tests that need a server answer: the command link sends PING, and await
        // blocks until the answer page shows it.
        Main main = Host.start();
        Host.go(main, "Войти", "Обмен с сервером", "Команда PING");
        Host.await(main, "Команда: PING");
        return main;
    }

    @Test
    public void aServerCommandShowsTheAnswerPage() throws Exception {
        Main main = ping();
        // The server's newest received line must be exactly the command name.
        assertEquals("PING", last());
    }

    /**
     * One letter sent to 12345678 puts one message in the inbox; the first * shows it, and the
     * second * finds none and leaves the inbox empty. A second send refills it, and the erase
     * command under Настройки clears it again.
     */
    @Test
    public void inboxShowsMessagesOneByOneThenTheCity() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Разделы", "Письмо");
        Host.set(main, "Кому", "12345678");
        Host.set(main, "Текст", "Привет");
        Host.go(main, "Отправить");
        Host.await(main, "Ответ сервера");
        assertEquals(1, main.inbox.getLength());
        Host.keys(main, "*");
        contains(main, "Текст: Привет");
        Host.keys(main, "*");
        contains(main, "Новых сообщений нет");
        assertEquals(0, main.inbox.getLength());
        Host.go(main, "В меню", "Разделы", "Письмо", "Отправить");
        Host.await(main, "Ответ сервера");
        assertEquals(1, main.inbox.getLength());
        Host.go(main, "В меню", "Настройки", "Стереть входящие");
        assertEquals(0, main.inbox.getLength());
    }

    @Test
    public void setFormStoresTheValueOnThePage() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Формы");
        Host.set(main, "Имя", "Анна");
        // After the value is entered, the canvas is the current screen again, and the page shows
        // the stored value.
        assertSame(main.screen, Host.current(main, GameCanvas.class));
        contains(main, "Имя: Анна");
    }

    @Test
    public void aVerbFillsItsValuesAndOpensItsPage() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Разделы", "Житель");
        // Following Житель fills the UID value before its page opens, so the page can show it.
        contains(main, "UID: 12345678");
    }

    @Test
    public void storageSavesOpensAndDeletesAQuest() throws Exception {
        Main main = ping();
        Host.go(main, "Сохранить в хранилище");
        Host.set(main, "Имя", "пинг");
        Host.go(main, "Сохранить");
        // Saving under the name пинг adds exactly one entry to the stored directory.
        assertEquals(1, main.settings.m_sdir.getSize());
        Host.go(main, "Хранилище", "Открыть или удалить");
        // The list must be current before SELECT_COMMAND, which picks the only saved entry and
        // reopens the PING answer.
        Host.current(main, List.class);
        Host.command(main, List.SELECT_COMMAND);
        contains(main, "Команда: PING");
    }

    @Test
    public void theShowcaseOpensAtTheNextStart() throws Exception {
        Main main = ping();
        Host.go(main, "Поставить на витрину");
        // The restarted MIDlet must open on the showcased page and mark that page's data as a
        // showcase.
        Main next = Host.restart();
        contains(next, "Команда: PING");
        assertTrue(next.screen.scene.m_data.showcase);
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Настройки", "Крупный шрифт");
        Host.go(main, "Стили", "Зеленый (сохранить)");
        Main next = Host.restart();
        // The large font and the green style, whose label says it is saved, come back on the new
        // MIDlet; 0xE8FFE0 is that style's back colour.
        assertTrue(next.settings.isBig());
        assertEquals(0xE8FFE0, next.keyStyles.backColor);
    }

    @Test
    public void playPlaysTheClipOfThePage() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Звук и видео", "Играть клип");
        // Awaiting first the playing caption and then the stopped one shows that the clip ran to
        // its end; the EE string is null afterwards.
        Host.await(main, "Играет");
        Host.await(main, "Плеер остановлен");          // the clip has played to its end
        assertNull(main.book.getString("EE"));
        new SplashCanvas().keyPressed('5');                  // a splash with no player ignores keys
    }

    @Test
    public void smsGoesToTheDevice() throws Exception {
        // Pointing user.home at a fresh temporary directory gives each run its own empty sms.log.
        File home = Files.createTempDirectory("sms").toFile();
        System.setProperty("user.home", home.getPath());
        Main main = Host.start();
        Host.go(main, "Войти", "SMS и ссылки", "SMS на 5550100");
        File log = new File(home, "sms.log");
        // The wait ends at the first byte written, after at most 100 checks of 50 ms, which is
        // five seconds in all.
        for (int i = 0; i < 100 && log.length() == 0; i++) Thread.sleep(50);     // SmsSender runs on its own thread
        // The loop exits as soon as the file is non-empty, so this extra pause lets the rest of
        // the line be written before the file is read.
        Thread.sleep(50);
        // The whole log must be this one line, decoded as UTF-8 for the Cyrillic text.
        assertEquals("SMS to sms://5550100: Привет из Города\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aurlGoesToThePlatformAndExitEndsTheMidlet() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "SMS и ссылки", "Открыть ссылку");
        // The newest platform request must be this address.
        assertEquals("http://127.0.0.1:8080/about", Host.platformRequests.get(Host.platformRequests.size() - 1));
        CityScene page = main.screen.scene;
        // Pausing and starting again must keep the same page object and leave the canvas as the
        // current displayable.
        MIDletBridge.getMIDletAccess(main).pauseApp();
        MIDletBridge.getMIDletAccess(main).startApp();
        assertSame(page, main.screen.scene);
        assertSame(main.screen, main.display.getCurrent());
        Host.command(main, Main.exitCommand);
        // After the exit command, the bridge holds no context for this MIDlet.
        assertNull(MIDletBridge.getMIDletContext(main));
    }

    /**
     * Returns the newest line the server received.
     */
    private static String last() {
        java.util.List<String> r = Host.server.received();
        return r.get(r.size() - 1);
    }
}
