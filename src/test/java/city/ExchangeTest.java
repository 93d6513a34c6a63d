/*
 * Feeds Exchange.readResponce hand-built answers, then drives whole exchanges against the server
 * started by Host. An answer is a run of records, each an op byte, a little-endian four-byte
 * length and a payload. A quest payload holds a four-byte type, read back as m_iId, then a
 * short-length header, a four-byte-length body and a two-byte contents count. The later checks
 * follow page links to store a book, register, send over a socket, abort a pending connection and
 * show a failure's stage on the page.
 */
package city;

import static city.CityTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Exchange's answer framing and its error stages. */
public class ExchangeTest {

    private static byte[] int32(int v) {
        // In little-endian order 513 becomes 1, 2, 0, 0.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** A quest: type, header, body and no contents. */
    private static byte[] quest(int type, String header, String body) {
        return bytes(int32(type), header.length(), 0, header, int32(body.length()), body, 0, 0);
    }

    private static byte[] record(int op, byte[] payload) {
        return bytes(op, int32(payload.length), payload);
    }

    private static boolean read(Exchange e, byte[] answer) throws Exception {
        // m_iLength is set to the whole answer's size before reading; m_iReceive is later compared
        // with it.
        e.m_iLength = answer.length;
        return e.readResponce(new ByteArrayInputStream(answer));
    }

    @Test
    public void answerRecordsAreMessagesAResponseAHeaderOrSkipped() throws Exception {
        Main main = Host.start();
        Exchange e = new Exchange(main, "X", main.screen.scene, false, false);
        byte[] first = quest(7, "h1", "b1"), second = quest(0, "h2", "b2");
        // Op 0 adds a message, op 1 sets the response, and op 3 sets the header from a short block
        // after four zero bytes. Op 9 has no meaning here and is skipped by its length.
        assertTrue(read(e, bytes(record(0, quest(5, "hm", "bm")), record(1, first), record(9, new byte[3]),
            record(1, second), record(3, bytes(int32(0), 2, 0, "hh")), record(4, new byte[0]))));
        assertEquals(2, e.m_iMessageCount);
        assertEquals(5, ((MessageNode) e.m_vMessages.elementAt(0)).m_iId);
        // When a second op 1 record arrives, the first response, id 7, moves into the messages;
        // that makes the count 2 and the response's header h2.
        assertEquals(7, ((MessageNode) e.m_vMessages.elementAt(1)).m_iId);      // a replaced response is a message
        assertEquals("h2", new String(e.m_cmResponce.data));
        assertEquals("hh", new String(e.m_cmHeader.data));
        // Every byte of the answer was consumed.
        assertEquals(e.m_iLength, e.m_iReceive);
        Exchange buffered = new Exchange(main, "X", main.screen.scene, false, false);
        byte[] answer = bytes(record(9, new byte[20]), record(1, first));
        buffered.m_iLength = answer.length;
        // Eight bytes of buffer cannot cover the op 9 record's 20 bytes in a single skip, yet the
        // response after it is still read.
        assertTrue(buffered.readResponce(new BufferedInputStream(new ByteArrayInputStream(answer), 8)));  // it skips less than asked
        assertEquals("h1", new String(buffered.m_cmResponce.data));
        // A record that claims 99 bytes but carries four makes readResponce return false, and so
        // does m_bStop set before reading.
        assertFalse(read(new Exchange(main, "X", main.screen.scene, false, false), bytes(1, int32(99), new byte[4])));
        Exchange stopped = new Exchange(main, "X", main.screen.scene, false, false);
        stopped.m_bStop = true;
        assertFalse(read(stopped, record(1, first)));
    }

    @Test
    public void aQuestWhosePartsRunPastItsRecordIsRefused() throws Exception {
        Main main = Host.start();
        byte[][] broken = {
            bytes(int32(1), 50, 0, "h"),                                     // header longer than the record
            bytes(int32(1), 1, 0, "h"),                                      // no body
            bytes(int32(1), 1, 0, "h", int32(40), "b", 0, 0),                // body longer than the record
            bytes(int32(1), 1, 0, "h", int32(1), "b", 9, 0),                 // more contents than there is room
        };
        // Each broken quest fails with its stage name: a header longer than the record, a record
        // that ends after the header, a body longer than what is left, and a contents count of 9
        // with nothing after it.
        String[] errors = {"LHEADER", "NOBODY", "LMES", "LCONTENT"};
        for (int i = 0; i < broken.length; i++) {
            try {
                read(new Exchange(main, "X", main.screen.scene, false, false), record(1, broken[i]));
                fail(errors[i]);
            } catch (Exception ex) {
                assertEquals(errors[i], ex.getMessage());
            }
        }
    }

    @Test
    public void aBookIsStoredUnderItsNameAndOpensWithoutTheServerNextTime() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Обмен с сервером", "Книга GOROD");
        Host.await(main, "Книга GOROD");
        // The book is kept in the record store Q_GOROD.
        assertTrue(Settings.exists("Q_GOROD"));
        int asked = Host.server.received().size();
        Host.keys(main, "L");
        Host.go(main, "Книга GOROD");
        JobsTest.contains(main, "Книга GOROD");
        // After the LEFT key, following the same link again sends nothing: the number of commands
        // the server received is unchanged.
        assertEquals(asked, Host.server.received().size());
    }

    @Test
    public void registrationKeepsThePersonalInfoTheServerSends() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Обмен с сервером", "Регистрация");
        Host.set(main, "Ввести UID", "87654321");
        Host.set(main, "Ввести пароль", "123456");
        Host.go(main, "Сохранить UID и пароль");
        Host.await(main, "Регистрация: UID 87654321");
        // Saving the UID and password makes the REGISTER condition true and stores the UID as the
        // first entry of the INFO list; the page then shows the nick the server sent.
        assertTrue(main.checkCondition("REGISTER", main.screen.scene));
        Host.go(main, "В меню", "Обмен с сервером", "Регистрация");
        JobsTest.contains(main, "UID 87654321, ник Житель4321");
        assertEquals("87654321", new String(Settings.loadList("INFO")[0]));
    }

    @Test
    public void withOptionsSixteenAndEightTheCommandGoesOverTheSocket() throws Exception {
        Main main = Host.start();
        // This path sets options 16 and 8, which is 0x18 in option 0, and the last command the
        // server received is PING.
        Host.go(main, "Войти", "Обмен с сервером", "Через сокет", "Хост из строки 152", "Команда PING");
        Host.await(main, "Команда: PING");
        assertEquals(0x18, main.settings.m_aiOption[0]);
        assertEquals("PING", Host.server.received().get(Host.server.received().size() - 1));
    }

    @Test
    public void theConnectPageIsBlockedAndAbortGoesBackBeforeTheAnswer() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Обмен с сервером", "Долгий ответ");
        // Polls for up to two seconds until the connecting page shows; while it is up the screen
        // is blocked.
        for (int i = 0; i < 200 && !Host.text(main).contains("Соединяюсь"); i++) Thread.sleep(10);
        assertTrue(main.screen.blocked);
        Host.go(main, "Прервать");
        // Abort clears main.exchange before any answer arrives, returns to the previous page and
        // unblocks the screen.
        assertEquals(null, main.exchange);
        JobsTest.contains(main, "Долгий ответ");
        assertFalse(main.screen.blocked);
    }

    @Test
    public void aFailedExchangeShowsItsErrorAndStageOnThePage() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Обмен с сервером", "Хост из строки 152");
        Host.go(main, "Команда PING");                                        // HTTP to port 80: refused
        Host.await(main, "Ошибка");
        // EE ends with the failing stage in parentheses: 11 over HTTP to port 80 and 1 over the
        // socket to port 1993. The display stays on the canvas in both cases.
        assertTrue(main.book.getString("EE"), main.book.getString("EE").endsWith("(11)"));
        Host.go(main, "Хост из строки 152", "Через сокет", "Команда PING");    // socket to host:port:1993
        Host.await(main, "Ошибка");
        assertTrue(main.book.getString("EE"), main.book.getString("EE").endsWith("(1)"));
        assertSame(main.screen, main.display.getCurrent());
    }
}
