/*
 * Drives the forms pages through the book's links, using Host and the server it starts. It covers
 * SET text boxes with length and limit checks, SELECT lists filled from a roster the server sends,
 * the console and black-list commands, the last-command box and the phone model form. Each check
 * reads its result back from book variables, Settings lists or the record store.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The forms a page opens: SET checks, SELECT rosters, the console, the black list, phone info. */
public class FormsTest {

    @Test
    public void setChecksLengthAndLimitAndNamesTheErrorByItsCheck() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Формы");
        // Four digits fail the eight-digit check: the page shows that check's message and UID
        // stays unset. Eight digits then set UID and leave ERROR unset.
        Host.set(main, "UID (8 цифр)", "1234");
        JobsTest.contains(main, "Номер должен быть из 8 цифр");
        assertNull(main.book.getString("UID"));
        Host.set(main, "UID (8 цифр)", "12345678");
        assertEquals("12345678", main.book.getString("UID"));
        assertNull(main.book.getString("ERROR"));
        // 501 is over the limit of 500 and is refused, while 500 itself goes into ACCOUNTTO.
        Host.set(main, "Сумма", "501");
        JobsTest.contains(main, "Сумма больше 500");
        Host.set(main, "Сумма", "500");
        assertEquals("500", main.book.getString("ACCOUNTTO"));
        Host.go(main, "Возраст");
        TextBox box = (TextBox) Host.current(main, TextBox.class);
        assertEquals(TextField.NUMERIC, box.getConstraints());
        // The age box takes only digits, three at most; clearing it and pressing OK returns to the
        // canvas with AGE still unset.
        assertEquals(3, box.getMaxSize());
        Host.command(main, Main.clearCommand);
        Host.command(main, Main.okCommand);
        Host.current(main, GameCanvas.class);
        assertNull(main.book.getString("AGE"));
    }

    @Test
    public void selectTakesARosterTheServerSentAndCanAddClearAndRemove() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Формы", "Команда серверу");
        ((TextBox) Host.current(main, TextBox.class)).setString("FIND UID=11111111");
        Host.command(main, Main.okCommand);
        Host.await(main, "Ответ сервера");
        // The FIND answer fills roster 1, whose first entry is the UID that was asked for.
        assertEquals("11111111", main.settings.m_list[1][0]);               // the server's UID roster
        Host.go(main, "В меню", "Формы", "UID из списка");
        List list = (List) Host.current(main, List.class);
        assertEquals("Жители", list.getTitle());
        // Select on the Жители list sends a POST, and the answer page names the chosen UID.
        Host.command(main, Main.selectCommand);                              // select: then POST
        Host.await(main, "Кому: 11111111");
        Host.go(main, "В меню", "Формы", "Город из списка");
        list = (List) Host.current(main, List.class);
        // Picking the third city stores its name, Самара, in CITYNAME.
        list.setSelectedIndex(2, true);
        Host.command(main, Main.selectCommand);
        Host.current(main, GameCanvas.class);
        assertEquals("Самара", main.book.getString("CITYNAME"));
        Host.go(main, "UID из списка");
        Host.current(main, List.class);
        // Remove drops roster 1 from memory and deletes its UIDLIST store.
        Host.command(main, Main.removeCommand);                              // remove: KPERASELIST
        Host.current(main, GameCanvas.class);
        assertNull(main.settings.m_list[1]);
        assertNull(Settings.loadList("UIDLIST"));
    }

    @Test
    public void consoleBlackListAndLastCommandGoToTheServer() throws Exception {
        Main main = Host.start();
        Host.go(main, "Войти", "Формы", "Черный список");
        Form form = (Form) Host.current(main, Form.class);
        ((TextField) form.get(1)).setString("11112222");
        ((TextField) form.get(5)).setString("42");
        ((TextField) form.get(9)).setString("спам, флуд");
        // Fields 1, 5 and 9 hold the UID, FID and reason. The command goes out with the reason
        // escaped as by DataCodec.escapeString: comma as x2C, space as x20, Cyrillic as is.
        Host.command(main, Main.rCommand);
        Host.await(main, "Ответ сервера");
        String sent = Host.server.received().get(Host.server.received().size() - 1);
        assertEquals("FPBL1H FID=42 UID=11112222 REASON=спамx2Cx20флуд", sent);
        Host.go(main, "В меню", "Формы", "Последняя команда");
        // The last-command box shows exactly the text that was sent.
        assertEquals(sent, ((TextBox) Host.current(main, TextBox.class)).getString());
        Host.command(main, Main.backCommand);
        Host.go(main, "Команда серверу");
        Host.current(main, TextBox.class);
        // An empty console command is still sent, after which the last-command box holds an empty
        // string.
        Host.command(main, Main.okCommand);                                  // an empty command
        Host.await(main, "Ответ сервера");
        Host.go(main, "В меню", "Формы", "Последняя команда");
        assertEquals("", ((TextBox) Host.current(main, TextBox.class)).getString());
        Host.command(main, Main.backCommand);
        Host.go(main, "Модель телефона");
        form = (Form) Host.current(main, Form.class);
        ((TextField) form.get(1)).setString("Тест-фон");
        Host.command(main, main.model.saveCommand);
        // The model name is kept in the MODEL list as windows-1251 bytes.
        assertEquals("Тест-фон", new String(Settings.loadList("MODEL")[0], "windows-1251"));
    }
}
