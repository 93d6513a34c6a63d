/*
 * Builds Request objects from command strings against the current page, and checks the fields that
 * parsing sets and the book values that verbs write. Arguments carry xHH escapes: x20 becomes a
 * space and x78 an x. A colon after the verb adds a spec such as a text-field type, a length or a
 * list. SET takes type and length from a known variable name before the spec, SELECT picks a
 * roster number, and verbs such as SMS, Z and PGALLERY write into main.book during parsing.
 */
package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RequestTest {

    /**
     * Parsing happens in the constructor, so a test needs only the object or the book values it
     * fills.
     */
    private static Request parse(Main main, String command) {
        return new Request(main, command, main.screen.scene);
    }

    @Test
    public void setTakesItsTypeAndLengthFromTheNameOrTheSpec() throws Exception {
        Main main = Host.start();
        // The spec NUMERIC:12 gives a numeric field of length 12, the escaped title decodes to Ваш
        // возраст, and the last word becomes the select command.
        Request r = parse(main, "SET:NUMERIC:12 AGE Вашx20возраст NEXT");
        assertEquals("SET", r.m_sVerb);
        assertEquals(TextField.NUMERIC, r.m_iType);
        assertEquals(12, r.m_iMaxLength);
        assertEquals("Ваш возраст", r.m_sTitle);
        assertEquals("NEXT", r.m_sSelectCommand);
        r = parse(main, "SET:EMAILADDR MAIL Почта");
        assertEquals(TextField.EMAILADDR, r.m_iType);
        // With no length, and also with a length of 0, the field falls back to 100.
        assertEquals(100, r.m_iMaxLength);
        r = parse(main, "SET:URL:0 LINK Ссылка");
        assertEquals(TextField.URL, r.m_iType);
        assertEquals(100, r.m_iMaxLength);
        // UID with no spec takes its own length 10 and the check values that go with the name.
        r = parse(main, "SET UID Номер");
        assertEquals(8, r.m_iCheckLength);
        assertEquals(0x87, r.m_iCheck);
        assertEquals(10, r.m_iMaxLength);
        r = parse(main, "SET:NUMERIC:5 PASSWORD Пароль");             // a known name wins over the spec
        assertEquals(8, r.m_iMaxLength);
        assertEquals(0x88, r.m_iCheck);
        // A name with no known rule and no spec gives a free-text field of 1500.
        r = parse(main, "SET NOTE Заметка");
        assertEquals(TextField.ANY, r.m_iType);
        assertEquals(1500, r.m_iMaxLength);
    }

    @Test
    public void selectPicksARosterOrAnInlineListAndAddingByItsSuffix() throws Exception {
        Main main = Host.start();
        // The store roster is number 0, and the two words after the title become the open and
        // remove commands.
        Request r = parse(main, "SELECT STORE Хранилище OPEN DROP");
        assertEquals(0, r.m_iSelect);
        assertEquals("OPEN", r.m_sSelectCommand);
        assertEquals("DROP", r.m_sRemoveCommand);
        // The :M spec takes an inline list split at ';', giving roster 16 with adding allowed; the
        // next two words are the variable and the title.
        r = parse(main, "SELECT:M Раз;Дваx20три TOWN Город");
        assertEquals(16, r.m_iSelect);
        assertEquals("TOWN", r.m_sVar);
        assertEquals("Город", r.m_sTitle);
        assertTrue(r.m_bAdd);
        assertArrayEquals(new String[] {"Раз", "Два три"}, r.getList());
        r = parse(main, "SELECT:L CHAT NICK Чат");                      // a roster named in the spec's place
        assertEquals(7, r.m_iSelect);
        assertFalse(r.m_bAdd);
        r = parse(main, "SELECT NOTE Заметки");                        // without a spec: the message roster
        assertEquals(4, r.m_iSelect);
        assertTrue(r.m_bAdd);
        // ATTACH names roster 5, also with adding allowed.
        r = parse(main, "SELECT ATTACH Вложения");
        assertEquals(5, r.m_iSelect);
        assertTrue(r.m_bAdd);
    }

    @Test
    public void verbsFillTheBookAndLeaveWhatIsMarkedUnchanged() throws Exception {
        Main main = Host.start();
        // A colon after S gives a tag instead of a field spec.
        Request r = parse(main, "S:POST UID MESSAGE");
        assertEquals("S", r.m_sVerb);
        assertEquals("POST", r.m_sTag);
        // SMS writes both the number and the decoded message into the book while parsing.
        parse(main, "SMS 5550101 Добрыйx20день");
        assertEquals("5550101", main.book.getString("SMS"));
        assertEquals("Добрый день", main.book.getString("MESSAGE"));
        // An underscore keeps the stored number, and ё is stored as е.
        parse(main, "SMS _ Ещё");
        assertEquals("5550101", main.book.getString("SMS"));
        assertEquals("Еще", main.book.getString("MESSAGE"));
        parse(main, "SMS 5550102");                                     // a number and no message
        assertEquals("5550102", main.book.getString("SMS"));
        assertEquals("Еще", main.book.getString("MESSAGE"));
        assertEquals("VSET", parse(main, "VSET").m_sVerb);              // no script to run
        // ZM must be one of the three letters, so the test does not fix which one; VZ must read 3.
        parse(main, "Z 1 2 3 А Б В");
        assertTrue("АБВ".contains(main.book.getString("ZM")));
        assertEquals("3", main.book.getString("VZ"));
        parse(main, "PGALLERY p7");
        // PGALLERY puts the server's base address in front of its argument and stores the result
        // in URL.
        assertEquals("http://127.0.0.1:8080/p7", main.book.getString("URL"));
        // PLAY decodes its escaped type, and with no argument it leaves m_sPlay null.
        r = parse(main, "PLAY audio/x78-wav");
        assertEquals("audio/x-wav", r.m_sPlay);
        assertNull(parse(main, "PLAY").m_sPlay);
        assertEquals(3, parse(main, "SETKPSTYLE 3").m_iParam);
    }
}
