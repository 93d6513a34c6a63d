/*
 * Holds one loaded city package as a flat byte buffer of type-tagged blocks and answers lookups on
 * it. findBlock walks the buffer, and getInt, getBytes and getArray decode a found block as a
 * 24-bit number, a byte payload or a list of byte entries. Text, condition, script and style lists
 * are decoded on first use and kept in fields. Scenes are built through createScreen, while
 * actions, conditions and text inserts dispatch on string prefixes to flags, options, variables,
 * scripts or Main. Variables live in a Hashtable of byte values, and flags are kept as six ints.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class City {
	public Main main = null;
	public byte[] data = null;
	/**
	 * Per-page streams read by openStream; getHeaderByte reads the first byte of the first one.
	 */
	public byte[][] streams = null;
	public byte[][] media = null;
	public byte[][] texts = null;
	public byte[][] extraTexts = null;
	public byte[][] textScripts = null;
	public byte[][] conditions = null;
	public byte[][] styleData = null;
	public byte[][] scripts = null;
	/**
	 * Values are stored as byte arrays; put with a null value removes the name.
	 */
	public Hashtable variables = null;
	public ImageCache imageLoader = null;
	public boolean read = false;
	/**
	 * Six ints, of which getFlagValue reads the low 24 bits of each and numbers the bits from 1.
	 */
	public int[] flags = new int[6];
	public Style style = null;
	public boolean showcase = false;
	public SmileSet pack = null;
	public int m_iId = 0;
	
	/**
	 * -1 marks a value not read yet; helpOffset and m_iLogoOffset are filled from blocks 1 and
	 * 0x27.
	 */
	public int startSlot = -1;
	public int helpOffset = -1;
	public int m_iLogoOffset = -1;

	public City() {
	}
	
	public City(Main m) {
		main = m;
	}

	/**
	 * Returns the first byte of the first stream as 0 to 255, or 0 when no streams are set.
	 */
	public int getHeaderByte() {
		if (streams != null) {
			return streams[0][0] & 0xFF;
		} else {
			return 0;
		}
	}

	/**
	 * Replaces the variable table with the name=value entries of block 0x85, then overlays flags
	 * from blocks 13 to 18.
	 */
	public void loadVariables() {
		variables = getHashtable(0x85);
		loadFlags();
	}

	/**
	 * Reads flags[i] from block 13+i; at the first missing block it stops, so that flag and all
	 * later ones keep their current values.
	 */
	public void loadFlags() {
		for (int i = 0; i < flags.length; i++) {
			int n;
			if ((n = getInt(13 + i)) == -1)
				return;
			flags[i] = n;
		}
	}

	/**
	 * Skips null values, since Hashtable rejects them.
	 */
	public static void put(Hashtable t, String name, Object obj) {
		if (obj != null) {
			t.put(name, obj);
		}
	}

	/**
	 * The table is created on demand, so put works before loadVariables has run.
	 */
	public void put(String name, Object obj) {
		if (obj == null) {
			if (variables != null) {
				variables.remove(name);
			}
		} else {
			if (variables == null)
				variables = new Hashtable();
			variables.put(name, obj);
		}
	}

	/**
	 * Stores the string in the byte form made by DataCodec.encodeChars, the same form getString
	 * decodes back.
	 */
	public void putDecoded(String name, String s) {
		put(name, DataCodec.encodeChars(s));
	}

	public void clear() {
		variables = new Hashtable();
	}

	public Object get(String name) {
		if (variables == null)
			return null;
		return variables.get(name);
	}

	/**
	 * FLAG is built from the six flag ints joined by dashes, for example 1-0-0-0-0-0; other names
	 * decode the stored bytes, or yield null when absent.
	 */
	public String getString(String name) {
		if ("FLAG".equals(name))
			return getFlag();
		byte[] p;
		if ((p = (byte[]) get(name)) != null)
			return new String(DataCodec.decodeChars(p, 0, p.length));
		else
			return null;
	}

	public String getFlag() {
		StringBuffer sb = new StringBuffer();
		int[] f = flags;
		sb.append(String.valueOf(f[0]));
		for (int i = 1; i < f.length; i++) {
			sb.append('-');
			sb.append(String.valueOf(f[i]));
		}
		return sb.toString();
	}

	// Get script
	public byte[] getScript(int id) {
		// The script list of block 0xAD is loaded once; a missing block leaves the field null, so
		// the load is tried again on later calls.
		if (scripts == null) {
			scripts = getArray(0xAD, true);
		}
		if (scripts == null || id >= scripts.length)
			return null;
		byte[] m;
		// a two-byte entry refers to another script
		if ((m = scripts[id]).length == 2) {
			// Little-endian link: entry {5, 0} resolves to scripts[5]. Only one level is followed,
			// so the target is returned even if it is itself two bytes long.
			int link = (m[0] & 0xFF) | ((m[1] & 0xFF) << 8);
			if (link >= scripts.length)
				return null;
			m = scripts[link];
		}
		return m;
	}

	/**
	 * Serializes the scene counters, the flag numbers and each non-empty variable as records, each
	 * introduced by a byte 1 and shaped key=value; variable values are copied as their raw stored
	 * bytes.
	 */
	public byte[] dumpVar(CityScene s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();

		b.write(1);
		DataCodec.writeString("MASK=", b);
		// MASK is the upper half of m_iMaskCounter and COUNTER the lower half, each written as 16 bits.
		int n = s.m_iMaskCounter >> 16;
		DataCodec.writeDecimalInt(n & 0xFFFF, b);

		b.write(1);
		DataCodec.writeString("COUNTER=", b);
		n = s.m_iMaskCounter;
		DataCodec.writeDecimalInt(n & 0xFFFF, b);

		b.write(1);
		DataCodec.writeString("FLAG=", b);
		DataCodec.writeString(getFlagValue(), b);

		// The table is read without a null check, so variables must be loaded or set before this
		// call.
		Enumeration keys = variables.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			byte[] value;
			if ((value = (byte[]) get(key)) != null) {
				if (value.length == 0)
					continue;
				b.write(1);
				DataCodec.writeString(key, b);
				b.write('=');
				b.write(value, 0, value.length);
			}
		}
		return b.toByteArray();
	}

	/**
	 * Appends each variable as a space, key, '=' and the decoded value escaped by
	 * DataCodec.escapeString, in Hashtable enumeration order; variables must already be loaded.
	 */
	public void appendVariables(StringBuffer sb) {
		Enumeration keys = variables.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value;
			if ((value = getString(key)) != null) {
				sb.append(' ');
				sb.append(key);
				sb.append('=');
				sb.append(DataCodec.escapeString(value));
			}
		}
	}

	/**
	 * Passes data through the active pack's encodeSmiles, or returns it untouched when no pack is
	 * active.
	 */
	public byte[] decode(byte[] data) {
		SmileSet s;
		if ((s = getPack()) == null)
			return data;
		return s.encodeSmiles(data);
	}

	/**
	 * The city's own pack wins; otherwise the global pack held by Main is used, which may also be
	 * null.
	 */
	private SmileSet getPack() {
		if (pack != null)
			return pack;
		return main.smileSet;
	}

	public Image getImage(int id) {
		SmileSet s;
		if ((s = getPack()) == null)
			return null;
		return s.getImage(id);
	}

	/**
	 * Uses the pack from block 0xAB when it loads; otherwise copies the parent's pack, or keeps
	 * the current one when no parent is given.
	 */
	public void inheritPack(City parent) {
		byte[][] list;
		if ((list = getArray(0xAB, true)) != null) {
			SmileSet s = new SmileSet(list);
			if (s.loaded) {
				pack = s;
				return;
			}
		}

		// Если стикпак не загрузился, наследуем его от игры
		if (parent != null)
			pack = parent.pack;
	}

	/**
	 * Replaces the global pack only when block 0xA8 builds a pack that reports loaded.
	 */
	public void loadGlobalPack() {
		byte[][] list;
		if ((list = getArray(0xA8, true)) != null) {
			SmileSet s = new SmileSet(list);
			if (s.loaded)
				main.smileSet = s;
		}
	}
	
	/**
	 * Persists block 0xA8 under the SMILE setting and has settings reload it, instead of building
	 * the pack here.
	 */
	public void storePack() {
		byte[][] list;
		if ((list = getArray(0xA8, true)) != null) {
			Settings.storeList(list, "SMILE");
			main.settings.loadSmile();
		}
	}

	public void reloadSmile() {
		main.settings.loadSmile();
	}
	
	/**
	 * Deletes the stored SMILE list and drops the global pack, so getPack yields null unless the
	 * city has its own pack.
	 */
	public void clearPack() {
		Settings.delete("SMILE");
		main.smileSet = null;
	}

	/**
	 * Style ids are 1-based into block 0xA9: id 1 selects list[0], and 0 or an id past the end
	 * changes nothing.
	 */
	public void setStyleByIndex(int id) {
		if (id == 0)
			return;
		byte[][] list;
		if ((list = getArray(0xA9, true)) != null) {
			if (--id < list.length) {
				applyStyle(list[id]);
			}
		}
	}

	/**
	 * The same Style object becomes both the book style and the key style, after which history and
	 * inbox are told to forget their style.
	 */
	private void applyStyle(byte[] style) {
		main.book.style = main.keyStyles = new Style(this, null, false, style);
		main.history.forgetStyle();
		main.inbox.forgetStyle();
	}

	/**
	 * Works like setStyleByIndex, but first deletes KPSTYLE and stores the chosen bytes under
	 * KPSTYLESET, which restoreKpStyle later reapplies through settings.
	 */
	public void setKpStyle(int id) {
		if (id == 0)
			return;
		byte[][] list;
		if ((list = getArray(0xA9, true)) != null) {
			if (--id < list.length) {
				byte[] style = list[id];
				Settings.delete("KPSTYLE");
				main.settings.store("KPSTYLESET", style);
				applyStyle(style);
			}
		}
	}
	
	public void restoreKpStyle() {
		applyStyle(main.settings.getKpStyle());
	}

	/**
	 * Deletes both stored style keys and applies a Style built from null data.
	 */
	public void clearKpStyle() {
		Settings.delete("KPSTYLE");
		Settings.delete("KPSTYLESET");
		applyStyle(null);
	}

	/**
	 * id is 1-based into block 0xA3; 0 or an id past the end builds the Style from null data on
	 * top of the given parent. getArray here returns an empty list rather than null, so the list
	 * loads only once even when the block is absent.
	 */
	public Style getStyle(Style style, boolean forNavports, int id) {
		byte[] data = null;
		if (id > 0) {
			id--;
			if (styleData == null) {
				styleData = getArray(0xA3);
			}
			if (id < styleData.length) {
				data = styleData[id];
			}
		}
		return new Style(this, style, forNavports, data);
	}

	public void loadBackgroundStyle() {
		// findBlock returns the offset after the type byte, so any found block gives a value above
		// 0.
		boolean bagAndKpStyle = findBlock(0x29) > 0;
		// Block 0x23 holds a 1-based style id; the default 0 means no indexed style.
		int prevStyleId = getInt(0x23, 0);

		Style parent = main.keyStyles;
		// Наследуем запомненный стиль, если он есть
		if (!bagAndKpStyle && main.m_styleRB != null)
			parent = main.m_styleRB;

		style = getStyle(parent, false, prevStyleId);
		setBackgroundStyle(prevStyleId);

		// Запоминаем стиль
		if (bagAndKpStyle)
			main.m_styleRB = style;
	}

	/**
	 * Only with style id 0 and a block 0x20 present does that block's 24-bit value become a plain
	 * background colour, with foreground 0 and the images and colour maps cleared; style must
	 * already be set.
	 */
	public void setBackgroundStyle(int prevStyleId) {
		if (prevStyleId == 0) {
			int i;
			if ((i = getInt(0x20, -1)) == -1)
				return;
			style.foreColor = 0;
			style.backColor = i;
			style.backImage = null;
			style.focusImage = null;
			style.colorKeys = null;
			style.colorValues = null;
		}
	}

	/**
	 * A message counts as encoded when bit 0x4000 is set in m_aiOption[0] or bit 0 is set in
	 * flags[0].
	 */
	public boolean isMessageEncoded() {
		if ((main.settings.m_aiOption[0] & 0x4000) != 0 || (flags[0] & 1) != 0)
			return true;
		else {
			return false;
		}
	}

	/**
	 * Returns an empty string rather than null when MESSAGE is unset; encoded messages go through
	 * DataCodec.transliterate.
	 */
	public String getMessage() {
		String msg;
		if ((msg = getString("MESSAGE")) == null)
			return "";
		return isMessageEncoded() ? DataCodec.transliterate(msg) : msg;
	}

	/**
	 * Example: a 100-character message counts as long only if it contains non-ASCII characters,
	 * since the plain limit is 160.
	 */
	public boolean isLongMessage() {
		String msg = getMessage();
		int n = msg.length();
		// The limit halves to 80 characters when DataCodec.containsNonAscii holds for the message.
		if (DataCodec.containsNonAscii(msg)) {
			if (n > 80)
				return true;
		} else {
			if (n > 160)
				return true;
		}
		return false;
	}

	public void readState(Main main, RecordStore rs) throws Exception {
	}

	public void writeState(RecordStore rs) throws Exception {
	}

	/**
	 * Sums the data length, each stream and media entry plus 10 bytes for each, and a final 10:
	 * 100 bytes of data and two 50-byte streams give 100 + 60 + 60 + 10 = 230.
	 */
	public int getSize() {
		int nSize = data.length;
		int i;
		if (streams != null) {
			for (i = 0; i < streams.length; i++) {
				nSize += streams[i].length;
				nSize += 10;
			}
		}
		if (media != null) {
			for (i = 0; i < media.length; i++) {
				nSize += media[i].length;
				nSize += 10;
			}
		}
		
		return nSize + 10;
	}

	public CityScene getDefaultScreen() {
		return createScreen(getInt(0));
	}

	/**
	 * The offset from block 0x27 is cached; when the block is missing it stays -1, is looked up
	 * again on the next call, and the default screen from block 0 is used.
	 */
	public CityScene getLogo() {
		if (m_iLogoOffset == -1) {
			m_iLogoOffset = getInt(0x27);	
		}
		if (m_iLogoOffset == -1) {
			return getDefaultScreen();
		}
		return createScreen(m_iLogoOffset);
	}

	/**
	 * True when id equals the value of block 0, the screen that getDefaultScreen opens.
	 */
	public boolean isFirst(int id) {
		if (id == getInt(0))
			return true;
		else
			return false;
	}

	public boolean isHidden(int id) {
		return false;
	}

	public boolean isNotHelp(int id) {
		if (id != helpOffset)
			return true;
		else
			return false;
	}

	/**
	 * Reads the help offset from block 1 on the first call; getHelp uses the cached value, so
	 * hasHelp must run first.
	 */
	public boolean hasHelp() {
		if (helpOffset == -1)
			helpOffset = getInt(1);
		return helpOffset != -1;
	}

	public CityScene getHelp() {
		return createScreen(helpOffset);
	}

	public boolean isEnabled(int id) {
		return true;
	}

	/**
	 * Uses block 0x25 when present, else the block 0 screen.
	 */
	public CityScene getBackScreen() {
		int i;
		if ((i = getInt(0x25)) == -1)
			i = getInt(0);
		return createScreen(i);
	}

	/**
	 * Each call returns a new PageStream over the shared stream list.
	 */
	public InputStream openStream(int id) {
		return new PageStream(streams, id);
	}

	// Проверяет условие
	public boolean checkCondition(int index, CityScene s) {
		// Conditions come from block 0x82 and load once; the first character picks the test: '*'
		// for a variable, '#' for a script, F: and O: for bits, and anything else goes to Main.
		if (conditions == null)
			conditions = getArray(0x82);
		String value;

		if ((value = getTextAt(index, conditions)) == null)
			return false;

		switch (value.charAt(0)) {
		case '*':		// переменные
			value = value.substring(1);
			// MASK and COUNTER are true when their 16-bit half of m_iMaskCounter is non-zero, FLAG
			// when any flag bit is set, and other names when the variable exists.
			if ("MASK".equals(value))
				return ((s.m_iMaskCounter >> 16) & 0xFFFF) != 0;
			else if ("COUNTER".equals(value))
				return (s.m_iMaskCounter & 0xFFFF) != 0;
			else if ("FLAG".equals(value))
				return getFlagValue().length() > 0;
			else
				return get(value) != null;
		case '#':		// скрипт, должен возвращать что-нибудь 
			int scriptId;
			// An id that does not parse gives false; a parsed id is evaluated, and the condition
			// holds when the resulting Value is not empty.
			if ((scriptId = DataCodec.parseInt(value.substring(1), -1)) == -1)
				return false;

			byte[] script;
			script = getScript(scriptId);

			Value m = ScriptEngine.evalScript(main, s, script);
			boolean result = !m.isEmpty();
			// main.notifyScriptError() follows each script evaluation, also on the text and action paths.
			main.notifyScriptError();
			return result;
		default:
			if (value.startsWith("F:"))
				return DataCodec.testBitCell(value, flags);
			else if (value.startsWith("O:")) {
				return DataCodec.testBitCell(value, main.settings.m_aiOption);
			} else
				return main.checkCondition(value, s);
		}
	}

	/**
	 * Lists the set bits as 1-based numbers, 24 per int: flags[0] = 5 and flags[1] = 1 give
	 * "1,3,25", and no set bits give an empty string.
	 */
	public String getFlagValue() {
		int[] flags = this.flags;
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		int var = 0;
		for (int i = 0; i < flags.length; i++) {
			int v = flags[i];
			for (int j = 0; j < 24; j++) {
				var++;
				if ((v & 1) != 0) {
					if (!first)
						sb.append(',');
					first = false;
					sb.append(var);
				}
				v >>= 1;
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the text for entry index of block 0x81 into b: '#' appends a script result, '*' a
	 * counter or variable, F: and O: a yes or no word, and other text is handed to
	 * main.writeValue.
	 */
	public void appendText(int index, CityScene s, ByteArrayOutputStream b) {
		if (textScripts == null)
			textScripts = getArray(0x81);
		String text;
		byte[] v;

		if ((text = getTextAt(index, textScripts)) == null)
			return;
			switch (text.charAt(0)) {
		case '#':
			int n;
			if ((n = DataCodec.parseInt(text.substring(1), -1)) == -1)
				return;
			byte[] script;
			script = getScript(n);
			Value m = ScriptEngine.evalScript(main, s, script);
			v = m.getBytes();
			b.write(v, 0, v.length);
			main.notifyScriptError();
			return;
		case '*':
			String key;
			key = text.substring(1);
			Object value;
			if ("MASK".equals(key))
				value = String.valueOf(s.m_iMaskCounter >> 16 & 0xFFFF);
			else if ("COUNTER".equals(key))
				value = String.valueOf(s.m_iMaskCounter & 0xFFFF);
			else if ("FLAG".equals(key))
				value = getFlagValue();
			else
				value = variables.get(key);
			// Stored variables are raw bytes copied unchanged, while the computed counters and
			// flag list are strings written through DataCodec.writeString; a missing variable
			// writes nothing.
			if (value instanceof byte[]) {
				v = (byte[]) value;
				b.write(v, 0, v.length);
			} else if (value instanceof String) {
				DataCodec.writeString((String) value, b);
			}
			return;
		default:
			if (text.startsWith("F:")) {
				if (DataCodec.testBitCell(text, flags)) {
					DataCodec.writeString("Да", b);
				} else {
					DataCodec.writeString("Нет", b);
				}
			} else if (text.startsWith("O:")) {
				if (DataCodec.testBitCell(text, main.settings.m_aiOption)) {
					DataCodec.writeString("Да", b);
				} else {
					DataCodec.writeString("Нет", b);
				}
			} else {
				main.writeValue(text, s, b);
			}
		}
	}

	/**
	 * Returns null when no media is loaded or the index is past the end.
	 */
	public byte[] getMedia(int index) {
		return media != null && index < media.length ? media[index] : null;
	}

	/**
	 * Images are decoded through the image cache keyed by media id; without a cache or a media
	 * entry the result is null.
	 */
	public Image loadImage(int id) {
		if (imageLoader == null)
			return null;
		byte[] data;
		if ((data = getMedia(id)) == null)
			return null;
		return imageLoader.getCachedImage(id, data);
	}

	// Действие на экране 
	public void applyAction(CityScene s, int aid, int aid2, boolean cityMode) {
		boolean z = false;
		if (!cityMode && !isHidden(s.m_iIndex))
			z = true;

		if ((aid & 0xE00000) == 0xE00000) {
			// Ссылка переход на текст

			String text;
			if ((text = getTextById(aid & 0xFFFFF)) != null) {
				// In city mode only the ROOT, CITY, TOP and LEFT commands run; F: and O: texts
				// toggle a flag or option bit, and options are saved at once.
				if (isAllowedTarget(cityMode, text)) {
					if (z) {
						main.history.setUndo(s);
					}
					if (text.startsWith("F:")) {
						DataCodec.toggleBitCell(text, flags);
						main.setDisplay(s, 0, true, z, false);
					} else if (text.startsWith("O:")) {
						DataCodec.toggleBitCell(text, main.settings.m_aiOption);
						main.settings.storeOption();
						main.updateCommand(s, z, false);
					} else {
						main.elabCommand(text, s, z);
					}
				}
			}
		} else {
			// Ссылка переход на экран
			int modifiers, screen;
			// Example: aid 0x200005 gives modifier 1 and screen 5, so no script runs and no undo
			// is stored; modifier 7 cannot reach here because it takes the text branch.
			modifiers = (aid >> 21) & 0x07;		// командный модификатор
			screen = aid & 0x1FFFFF;			// экран для действия

			if (modifiers == 0) {
				// Переход на экран, сохраняем ход
				if (aid2 != 0) 	// задано действие 
				{
					try {
						// Bit 0x8000 of aid2 runs script aid2 & 0x3FFF before the move, and undo
						// is kept only if bit 0x4000 is also set. Without bit 0x8000 a script
						// error is raised and undo is skipped, as it is after any exception.
						if ((aid2 & 0x8000) != 0) {		// надо выполнить иное действие
							byte[] buffer = s.m_data.getScript(aid2 & 0x3FFF);
							ScriptEngine.evalScript(main, s, buffer);
							main.notifyScriptError();
							if ((aid2 & 0x4000) == 0)
								z = false;
						} else {
							ScriptEngine.scriptError("Необходима смена версии КП", null);
							z = false;
						}
					} catch (Exception e) {
						z = false;
					}
				}
				if (z) {
					main.history.setUndo(s);
				}
			}

			// The new scene derives its counters from the current one through the modifier and
			// aid2.
			main.setDisplay(createScreen(s, screen, modifiers, aid2));
		}
	}

	private boolean isAllowedTarget(boolean cityMode, String s) {
		if (!cityMode)
			return true;
		if ("ROOT".equals(s) || "CITY".equals(s) || "TOP".equals(s) || "LEFT".equals(s))
			return true;
		return false;
	}

	// Возвращает данные блока
	public byte[] getBytes(int id) {
		// The block size follows as two little-endian bytes, or as four more bytes when those two
		// are 0; the payload is decoded by DataCodec.readBlock, and a missing block or a failed
		// decode gives an empty array.
		int i;
		if ((i = findBlock(id)) == -1)
			return new byte[0];
		int lowSize;
		int size;
		lowSize = data[i++] & 0xFF;
		size = (data[i++] & 0xFF) << 8;
		if ((size = size | lowSize) == 0) {
			lowSize = data[i++] & 0xFF;
			int b1;
			int b2;
			int b3;
			b1 = data[i++] & 0xFF;
			b2 = data[i++] & 0xFF;
			b3 = data[i++] & 0xFF;
			size = (b3 << 24) | (b2 << 16) | (b1 << 8) | lowSize;
		}
		ByteArrayInputStream b = new ByteArrayInputStream(data, i, size);
		try {
			return DataCodec.readBlock(b);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public CityScene getScreen(int id) {
		int n;
		if ((n = getInt(id)) == -1)
			return null;
		return createScreen(n);
	}

	/**
	 * Only when a current scene is given is the new mask counter derived by
	 * DataCodec.applyPackedOp from its counter, aType and parentId; otherwise the new scene keeps
	 * its initial value.
	 */
	public CityScene createScreen(CityScene currentScreen, int screenId, int aType, int parentId) {
		CityScene s = new CityScene(this, screenId);

		if (currentScreen != null) {
			s.m_iMaskCounter = DataCodec.applyPackedOp(currentScreen.m_iMaskCounter, aType, parentId);
		}

		return s;
	}

	public CityScene createScreen(int screenId) {
		return createScreen(null, screenId, 0, 0);
	}

	// Ищет блок
	public int findBlock(int id) {
		if (data == null)
			return -1;
		int i = 0;
		int type;
		while (i < data.length) {
			type = data[i++] & 0xFF;
			if (type == id)
				return i;
			// блоки без старшего бита имеют фиксированный размер 3 байта
			if ((type & 0x80) == 0) {
				i += 3;
				continue;
			}
			int size;
			size = data[i++] & 0xFF;
			size += (data[i++] & 0xFF) << 8;
			if (size == 0) {
				size = data[i++] & 0xFF;
				size += (data[i++] & 0xFF) << 8;
				size += (data[i++] & 0xFF) << 16;
				size += (data[i++] & 0xFF) << 24;
			}
			i += size;
		}
		return -1;
	}

	public int getInt(int id) {
		return getInt(id, -1);
	}

	/**
	 * Reads the 3-byte payload as an unsigned little-endian 24-bit value, so bytes 10 27 00 give
	 * 10000 and a stored value can never equal -1.
	 */
	public int getInt(int id, int def) {
		int i;
		if ((i = findBlock(id)) == -1)
			return def;
		int a, b, c;

		a = data[i++] & 0xFF;
		b = data[i++] & 0xFF;
		c = data[i] & 0xFF;
		return a | (b << 8) | (c << 16);
	}

	public byte[][] getArray(int id) {
		return getArray(id, false);
	}

	/**
	 * After the size, the entry count is one byte, or a short when the four-byte size form was
	 * used; each entry is then read by DataCodec.readBlock. A missing block or a decode error
	 * gives null or an empty array, as canReturnNull asks.
	 */
	public byte[][] getArray(int id, boolean canReturnNull) {
		int x, i;
		boolean longSize;
		if ((i = findBlock(id)) != -1) {
			int n;
			longSize = false;
			int b0, b1, b2, b3;
			b0 = data[i++] & 0xFF;
			b1 = data[i++] & 0xFF;
			n = b0 | (b1 << 8);
			if (n == 0) {
				b0 = data[i++] & 0xFF;
				b1 = data[i++] & 0xFF;
				b2 = data[i++] & 0xFF;
				b3 = data[i++] & 0xFF;
				n = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
				longSize = true;
			}
			ByteArrayInputStream b = new ByteArrayInputStream(data, i, n);
			try {
				byte[] m[] = new byte[longSize ? DataCodec.readShort(b) : DataCodec.readByte(b)][];
				for (x = 0; x < m.length; x++) {
					m[x] = DataCodec.readBlock(b);
				}
				return m;
			} catch (Exception e) {
			}
		}
		return canReturnNull ? null : new byte[0][];
	}

	/**
	 * Ids past the end of block 0x80 continue into block 0xA0: with 10 main texts, id 12 reads
	 * extraTexts[2]. Both lists load together on first use.
	 */
	public String getTextById(int blockId) {
		if (blockId < 0)
			return null;
		if (texts == null) {
			texts = getArray(0x80);
			extraTexts = getArray(0xA0);
		}
		byte[][] list = texts;
		if (blockId >= list.length) {
			blockId -= list.length;
			list = extraTexts;
		}
		return new String(DataCodec.decodeChars(list[blockId], 0, list[blockId].length));
	}

	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public String getTextAt(int index, byte[][] list) {
		if (index < 0 || index >= list.length)
			return null;
		return new String(DataCodec.decodeChars(list[index], 0, list[index].length));
	}

	public String getBlockText(int blockId) {
		byte[] value = getBytes(blockId);
		return new String(DataCodec.decodeChars(value, 0, value.length));
	}

	/**
	 * Each entry is split at its first '=' into an upper-cased decoded name and the raw value
	 * bytes: hp=10 becomes key HP with the bytes of 10. Entries with no '=', an empty name or an
	 * empty value are skipped.
	 */
	public Hashtable getHashtable(int blockId) {
		Hashtable result = new Hashtable();
		byte[][] list;
		if ((list = getArray(blockId)).length > 0) {
			for (int x = 0; x < list.length; x++) {
				int p;
				int pe;
				char[] name;
				byte[] value;

				p = indexOfEquals(list[x]);
				if (p <= 0 || (pe = list[x].length - p - 1) <= 0)
					continue;
				name = DataCodec.decodeChars(list[x], 0, p);
				value = new byte[pe];
				System.arraycopy(list[x], p + 1, value, 0, pe);
				result.put(new String(name).toUpperCase(), value);
			}
		}
		return result;
	}

	/**
	 * Finds the first '=' byte (0x3D), or returns -1.
	 */
	private int indexOfEquals(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0x3D)
				return i;
		}
		return -1;
	}

}
