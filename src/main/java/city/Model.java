/*
 * Shows and persists three phone-description strings (model, profile and version) under the
 * settings key "MODEL". The constructor runs init, which either seeds the static info array from
 * system properties and a fixed version string and saves it, or loads the stored record. show then
 * builds the cached form and fills the three text fields from info. The save command writes the
 * field texts back one byte per character and then removes itself from the form. Stored bytes and
 * info keep single-byte codes, which decode maps back to Cyrillic only for display.
 */
package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Model implements CommandListener {
    /**
     * Set only by show, so commandAction's exit branch relies on show having run first.
     */
    public Main m_Main;
    /**
     * Static, so every Model shares it and each constructor call replaces it; indexes 0, 1 and 2
     * hold model, profile and version as init left them, and getForm passes each through decode
     * before display.
     */
    public static String[] info;
    public Form form;
    public Command exitCommand;
    public TextField modelField;
    public TextField profileField;
    public TextField versionField;
    public StringItem infoItem;
    public Command saveCommand;
    public StringItem encodingItem;
    public StringItem localeItem;
    public StringItem helpItem;

    public Model() {
        // The array must exist before init, because the seeding branch writes into its slots; the
        // load branch replaces it with an array sized by the stored list.
        info = new String[3];
        this.init();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Events from any other displayable are ignored.
        if (displayable == this.form) {
            if (command == this.exitCommand) {
                this.m_Main.exit(true);
            } else if (command == this.saveCommand) {
                this.save(this.modelField.getString(), this.profileField.getString(), this.versionField.getString());
                // getForm builds the form only while form is null, so after this the cached form
                // offers no second save; save does not refresh info, so the edited text lives in
                // the fields and the stored record.
                this.getForm().removeCommand(this.saveCommand);
            }

        }
    }

    private Form getForm() {
        if (this.form == null) {
            // The item getters run while this array is built, so the three text fields exist
            // before the setString calls below use them.
            this.form = new Form(null, new Item[]{this.getInfoItem(), this.getModelField(), this.getProfileField(), this.getVersionField(), this.getEncodingItem(), this.getLocaleItem(), this.getHelpItem()});
            this.form.addCommand(this.getExitCommand());
            this.form.addCommand(this.getSaveCommand());
            this.form.setCommandListener(this);
            // decode calls toCharArray, so each info slot must be non-null here.
            this.modelField.setString(this.decode(info[0]));
            this.profileField.setString(this.decode(info[1]));
            this.versionField.setString(this.decode(info[2]));
        }

        return this.form;
    }

    private Command getExitCommand() {
        if (this.exitCommand == null) {
            this.exitCommand = new Command("Выйти", Command.EXIT, 1);
        }

        return this.exitCommand;
    }

    private TextField getModelField() {
        if (this.modelField == null) {
            // With a 120-character limit and one byte per character in encode, each saved entry is
            // at most 120 bytes.
            this.modelField = new TextField("Model", null, 120, TextField.ANY);
        }

        return this.modelField;
    }

    private TextField getProfileField() {
        if (this.profileField == null) {
            this.profileField = new TextField("Profile", null, 120, TextField.ANY);
        }

        return this.profileField;
    }

    private TextField getVersionField() {
        if (this.versionField == null) {
            this.versionField = new TextField("Version", null, 120, TextField.ANY);
        }

        return this.versionField;
    }

    private StringItem getInfoItem() {
        if (this.infoItem == null) {
            this.infoItem = new StringItem("Опции.", "При обмене Город определяет модель и некоторые характеристики Вашего телефона, здесь можно их изменить.  ");
        }

        return this.infoItem;
    }

    private Command getSaveCommand() {
        if (this.saveCommand == null) {
            this.saveCommand = new Command("Сохранить", Command.OK, 1);
        }

        return this.saveCommand;
    }

    private StringItem getEncodingItem() {
        if (this.encodingItem == null) {
            this.encodingItem = new StringItem("Encoding:", System.getProperty("microedition.encoding"));
        }

        return this.encodingItem;
    }

    private StringItem getLocaleItem() {
        if (this.localeItem == null) {
            this.localeItem = new StringItem("Locale:", System.getProperty("microedition.locale"));
        }

        return this.localeItem;
    }

    private StringItem getHelpItem() {
        if (this.helpItem == null) {
            this.helpItem = new StringItem("Помощь:", "                        Nomad             (12345678) ");
        }

        return this.helpItem;
    }

    public void show(Main main) {
        this.m_Main = main;
        this.m_Main.display.setCurrent(this.getForm());
    }

    public void init() {
        byte[][] stored;
        // Whether the key exists decides between seeding defaults and loading the saved record.
        if (!Settings.exists("MODEL")) {
            info[0] = Main.unk(System.getProperty("microedition.platform"));
            info[1] = Main.unk(System.getProperty("microedition.profiles"));
            info[2] = "jC3-1-24";
            // Saving the seed at once means later constructions take the load branch.
            this.save(info[0], info[1], info[2]);
        } else {
            stored = Settings.loadList("MODEL");
            // Bytes become chars 0 to 255 without the Cyrillic shift, which decode applies later.
            info = this.decodeBytes(stored);
        }

    }

    public void save(String model, String profile, String version) {
        // The entry order matches the info indexes that init and getForm use.
        byte[][] data = new byte[][]{this.encode(model), this.encode(profile), this.encode(version)};
        Settings.storeList(data, "MODEL");
    }

    // Stores Cyrillic as single-byte Windows-1251 codes; newlines and ';' become spaces.
    private byte[] encode(String str) {
        if (str == null) {
            // A null string is stored as the five ASCII bytes of "empty", so after reloading the
            // field shows that word, not nothing.
            return "empty".getBytes();
        } else {
            byte[] result = new byte[str.length()];
            char[] chars = str.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                char ch = chars[i];
                // Space is the default, and it stays for '\n' and ';'.
                result[i] = 32;
                // True for every char at or above 128.
                if ((ch & 0xFF80) != 0) {
                    // Ё (1025) is folded to Е (1045) and ё (1105) to е (1077), so a round trip
                    // returns the plain letter: Ё is stored as byte 197, and decode turns that
                    // into 1045.
                    if (ch == 1025) {
                        ch = 1045;
                    } else if (ch == 1105) {
                        ch = 1077;
                    }

                    // Example: А (1040) minus 848 gives 192, and я (1103) gives 255.
                    result[i] = (byte) (ch - 848);
                } else if (ch != '\n' && ch != ';') {
                    result[i] = (byte) ch;
                }
            }

            return result;
        }
    }

    public String[] decodeBytes(byte[][] data) {
        String[] result = new String[data.length];

        for (int i = 0; i < data.length; ++i) {
            byte[] bytes = data[i];
            char[] chars = new char[bytes.length];

            for (int j = 0; j < bytes.length; ++j) {
                // Masking with 255 undoes sign extension, so byte -64 becomes char 192, not 65472.
                chars[j] = (char) (bytes[j] & 255);
            }

            result[i] = new String(chars);
        }

        return result;
    }

    private String decode(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            // Only chars with bit 128 set are shifted, for example 192 plus 848 gives 1040 (А);
            // ASCII passes unchanged.
            if ((chars[i] & 128) != 0) {
                chars[i] = (char) ((chars[i] & 255) + 848);
            }
        }

        return new String(chars);
    }
}
