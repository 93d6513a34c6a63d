package city;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the client's persistent state in RMS record stores: options, font style, audio level,
 * delivery counters, rosters and saved quests, each held under a fixed store name.
 */
public final class Settings {
	
	// audio level to percent
	public static int[] m_aiAudioLevel = {0,15,20,30,40,50,60,70,80,90,100};

	// controller
	private Main main = null;
	// folder collection store
	public SavedList 	m_sdir = null;

	// style
	private int 		fontStyle = 0;
	/**
	 * This is cached by getDefaultFont and rebuilt by applyFont. getFont takes its base size and
	 * face from it once it is set.
	 */
	private Font	 	defaultFont = null;

	// personal info
	public byte[][] m_info = null;

	// deliver
	private int deliver = 0;
	/**
	 * Set to deliver when it loads, so a new session starts with read equal to the last stored id.
	 */
	private int read = 0;

	// rosters
	public String[][] m_list = new String[ 16 ][];

	// state option array
	public int[] m_aiOption = new int[2];
	
	// audio level
	private int audioLevel = 10;
	
	// vit present
	public boolean vitPresent = false;

	/*
	 * ctor
	 */
	public Settings(Main main) {
		// Any failure while loading is swallowed, so the fields still hold their defaults; a later
		// store may never have been reached.
		try {
			// controller
			this.main = main;
			
			// Options must load before loadFont so that getFont sees m_aiOption as stored.
			loadDeliver();
			loadOption();
			loadFont();
			loadAudio();
			loadSmile();
	
			// info
			m_info = loadList("INFO");
			
			// rosters
			m_list = new String[ 16 ][];
			
			// flatfile directory 
			m_sdir = new SavedList(this.main, this, "DIR");
			// rosters
			m_list[1] = cvtAs(loadList("UIDLIST"),null);
			// Index 0, 6, 10 and 11 are not loaded from storage here; index 11 is filled only from
			// a quest.
			m_list[2] = cvtAs(loadList("EMAILLIST"),null);
			m_list[3] = cvtAs(loadList("SUBJECTLIST"),null);
			m_list[4] = cvtAs(loadList("MESSAGELIST"),null);
			m_list[5] = cvtAs(loadList("ATTACHLIST"),null);
			m_list[7] = cvtAs(loadList("CHATLIST"),null);
			m_list[8] = cvtAs(loadList("FORUMLIST"),null);
			m_list[9] = cvtAs(loadList("SSLIST"),null);
			m_list[12] = cvtAs(loadList("SITELIST"),null);
			// channels
			m_list[13] = cvtAs(loadList("CA"),null);
			m_list[14] = cvtAs(loadList("CV"),null);
			m_list[15] = cvtAs(loadList("CF"),null);
		} catch (Throwable t) {
			// ignore
		}
	}

	/*
	 * erase all record stores
	 */
	public final void erase() {
		// listRecordStores returns null, not an empty array, when the suite has no stores; hence
		// the null check.
		String[] stores = null;			
		// Every store except INFO is dropped, so registration data outlives a full erase.
		if ((stores =RecordStore.listRecordStores()) != null) {
			for (int i=0;i<stores.length;i++) {				
				String store = stores[i];
				if (!"INFO".equals(store))
					delete(store);
			}
		}
		// reset state vars
		m_aiOption = new int[2];
		// Level index 10 is 100 percent, with the repeat bit off.
		audioLevel = 10;
		m_list = new String[ 16 ][];
		// reset style
		fontStyle = 0;
		// applyFont also persists the reset style, so FONT is recreated right after being deleted.
		applyFont ();
		// erase file store directory
		m_sdir.erase();
	}

	public final void erasecache() {
		String[] stores = null;			
		if ((stores =RecordStore.listRecordStores()) != null) {
			for (int i=0;i<stores.length;i++) {	
				String store;
				// Only stores whose names start with Q_ are removed; all other stores stay.
				if ((store = stores[i]).startsWith(  "Q_" ) )
					delete(store);
			}
		}
	}
	
	/**
	 * Deletes the roster stores. DIR, INFO, options, font and audio stay.
	 */
	public final void eraselist() {
		delete("CHATLIST");
		delete("FORUMLIST");
		delete("MESSAGELIST");
		delete("UIDLIST");
		delete("EMAILLIST");
		delete("SUBJECTLIST");
		delete("ATTACHLIST");
		delete("SSLIST");
		delete("SITELIST");
		// CA, CV and CF are not deleted from storage, yet their in-memory rosters are cleared
		// until the next load.
		m_list = new String[ 16 ][];
	}

	/*
	 * store info
	 */
	public final void setInfo(byte[][] info) {
		// An empty array leaves both m_info and INFO unchanged.
		if (info.length > 0)
			storeList(m_info = info,"INFO");
	}

	/* 
	 * store current message
	 */
	public final void storeMessage(String s) {
		byte[] ab = DataCodec.encodeChars(s);
		if (ab != null) {
			store("MESSAGE",ab);
		}
	}
	
	/*
	 * get stored message
	 */
	public final byte[] loadMessage() {
		return loadRecord("MESSAGE");
	}
	
	/*
	 * sync to kp style
	 */
	public final void syncKpStyle(byte[][] ab) {
		if (ab!=null) {
			storeList(ab,"KPSTYLE");
			// A null list leaves the stored style alone; an empty list clears the store but keeps
			// the current style objects.
			if (ab.length > 0) {
				main.keyStyles = new Style(main.book,null,false,ab[0]);
				main.history.forgetStyle();
				main.inbox.forgetStyle();
			}
		}
	}
	
	/*
	 * get kp style
	 */
	public final byte[] getKpStyle() {
		byte[] ab = null;
		// A single-record KPSTYLESET takes precedence over the first record of KPSTYLE.
		if ((ab = loadRecord("KPSTYLESET")) != null)
			return ab;
		byte[][] list;
		if (((list = loadList("KPSTYLE")) != null) && (list.length > 0))
			return list[0];
		return null;
	}
	
	/*
	 * delete a record store
	 */
	public static final void delete(String store) {
		// Deleting a missing or still open store throws. The exception is dropped so callers can
		// delete without checking first.
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception e) {
			// ignore
		}
	}
	
	/*
	 * close a record store left open by a failure, if one was opened
	 */
	public static final void close(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
	}
	
	// roster
	public final String[] cvtAs(byte[][] data,String recordStore) {
		if (data != null) {
			// With a store name, the records are persisted even when the array is empty. storeList
			// then leaves that store deleted.
			if (recordStore != null) {
				storeList(data,recordStore);
			}
			// An empty list yields null, so callers cannot tell it from missing data.
			if (data.length > 0) {
				String[] a_stringVal = new String[ data.length ];
				for( int i = 0; i < data.length; i++ ) {
					a_stringVal[ i ] = DataCodec.toString( data[ i ], 0, data[ i ].length );
				}
				return a_stringVal;
			}
		}
		return null;
	}
	
	/*
	 * write a quest to record into recstore
	 */
	public final String writeQuest(City quest,String store) {
		// delete if exists
		delete(store);
		// make sure gc done
		Main.gc();
		// open new store
		int stage = 0;
		String msg;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store,true);
			stage++;
			// Keeps a 1000-byte margin; e.g. 50000 available and a 20000-byte quest gives
			// (49000-20000)/1024 = 28K free.
			int avail = rs.getSizeAvailable() - 1000;
			int size = quest.getSize();
			int kB = ( avail - size ) / 1024;
			if( avail > size ) {
				stage++;
				quest.writeState(rs);
				// ok
				msg = "OK, свободно: " + kB + "K";
			} else {
				// kB is negative when space is short, so the message shows a negative amount.
				msg = "Нет места(" + kB + "K)";
			}
			stage = 3;
			rs.closeRecordStore();
		} catch( Exception ex ) {
			// stage marks how far it got: 0 on open, 1 after open, 2 while writing, 3 on close.
			msg = "Ошибка-" + stage;
			close(rs);
		}
		return msg;
	}
	
	/*
	 * write a quest from record store into quest
	 */
	public final City readQuest(String store) {
		// Returns null on any failure, a missing store included. The store is closed if it was
		// opened.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store,false);
			// create
			MessageNode quest = new MessageNode();
			// load
			quest.readState(main,rs);
			// done
			rs.closeRecordStore();
			// get balance
			if (quest.getInt(40) > 0)
				quest.variables = main.book.variables;
			// quest
			return quest;
		} catch( Exception ex ) {
			close(rs);
			return null;
		}
	}
	
	/*
	 * check vit present
	 */
	public final void checkVit() {
		vitPresent = exists("VIT");
	}
	
	/*
	 * is user vital
	 */
	public final boolean isVit() {
		return vitPresent;
	}
	
	/*
	 * return vit screen
	 */
	public final CityScene getVitScreen() {
		if (vitPresent) {
			City quest = null;
			if ((quest = readQuest("VIT")) != null) {
				quest.showcase = true;
				return quest.getLogo();
			}
			// An unreadable VIT store clears the flag, so later calls skip the read.
			vitPresent = false;
		}
		return null;
	}
	
	/*
	 * set vit screen
	 */
	public final void setVit(CityScene s, boolean menu) {
		delete("VIT");
		Main.gc();
		String msg = writeQuest(s.m_data,"VIT");
		// Success is detected by the OK prefix of writeQuest's message.
		if (msg.startsWith( "OK" )) {
			main.screen.notifyMessage(msg);
			vitPresent = true;
		} else {
			main.screen.notifyError(msg);
		}
		main.updateCommand(s,menu,false);
	}
	
	/*
	 * delete vit screen
	 */
	public final void eraseVit(CityScene s,boolean menu) {
		delete("VIT");
		vitPresent = false;
		Main.gc();
		main.screen.notifyMessage("Удалено");
		main.updateCommand(s,menu,false);
	}
	
	/*
	 * get options string
	 */
	public final String getOption() {
		// Options are joined by '-', so {5, 0} gives "5-0".
		StringBuffer buf = new StringBuffer();
		buf.append(String.valueOf(m_aiOption[0]));
		for (int i=1;i<m_aiOption.length;i++) {
			buf.append('-');
			buf.append(String.valueOf(m_aiOption[i]));
		}
		return buf.toString();
	}
	
	/*
	 * store state option
	 */
	public final int storeOption() {
		// Each option takes three bytes, low byte first; e.g. 0x012345 becomes 45 23 01. Values
		// over 24 bits lose their top byte.
		byte[] ab = new byte[ m_aiOption.length * 3 ];
		int pos = 0;	
			for (int i=0;i<m_aiOption.length;i++) {
				int val = m_aiOption[i];
				ab[pos++] = (byte) (val & 0xff);
				ab[pos++] = (byte) ((val >>> 8) & 0xff);
				ab[pos++] = (byte) ((val >>> 16) & 0xff);
			}
		return store("OPTION",ab);
	}
	
	/*
	 * load state option
	 */
	public final void loadOption() {
		byte[] ab = loadRecord("OPTION");
		// A record of the wrong length is ignored, so the options keep their defaults.
		if ((ab != null) && (ab.length == (m_aiOption.length * 3))) {
			int pos = 0;
			for (int i=0;i<m_aiOption.length;i++) {
				int val = ((int) ab[pos++]) & 0xff;
				val |= (((int) ab[pos++]) & 0xff) << 8;;
				val |= (((int) ab[pos++]) & 0xff) << 16;
				m_aiOption[i] = val;
			}
		}
	}
	
	/*
	 * write number of stored files into stream
	 */
	public final void writeStoreNum(ByteArrayOutputStream os) {
		DataCodec.writeDecimalInt(m_sdir.getSize(), os);
	}
	
	/*
	 * open quest from store
	 */
	public final void selectStore(String sName, CityScene p, boolean menu) {
		// Directory ids map to stores named F_<id>; for example, id 3 is F_3.
		int iQuest = m_sdir.findId(sName);
		if( iQuest != -1 ) {
			City quest = readQuest(  "F_" + String.valueOf( iQuest ));
			if( quest != null ) {
				// select start screen
				CityScene s = quest.getLogo();
				// The logo screen is preferred, and the quest's default screen is the fallback.
				if( s == null )
					s = quest.getDefaultScreen();
				// start
				DataCodec.restoreCounterMask(s);
				// done
				main.updateCommand(s,false, false);
				return;
			}
			// A name whose store cannot be read is dropped from the directory.
			m_sdir.delete( sName );
		}
		// done
		main.updateCommand(p, menu, false);
	}

	/*
	 * delete store
	 */
	public final void deleteStore(String sName, CityScene p, boolean menu) {
		// delete returns the removed id, or -1 when the name is not in the directory, in which
		// case no store is touched.
		int iQuest = m_sdir.delete( sName );
		if( iQuest != -1 ) {
			delete("F_" + String.valueOf(iQuest));
		}
		// done
		main.updateCommand(p, menu, false);
	}
	
	/*
	 * clear stores
	 */
	public final void eraseStore(CityScene p, boolean menu) {
		String[] stores; int i;
		// delete existing
		stores = RecordStore.listRecordStores();
		if (stores != null) {
			for( i = 0; i < stores.length; i++ ) {
				String s = stores[ i ];
				if( s.startsWith( "F_" )) {
					delete( s );
				}
			}
		}
		m_sdir.erase();
		// done
		main.screen.notifyMessage("Очищено");
		// Unlike the other handlers, this passes true to updateCommand.
		main.updateCommand(p, menu, true);
	}
	
	/*
	 * make a store with the name
	 */
	public final void makeStore(CityScene p,boolean menu, City quest) {
		String store;
		// Nothing is written unless the page has a STORE name and a quest is given. The page is
		// refreshed either way.
		if (((store = p.m_data.getString("STORE")) != null)&&(quest!=null)) {
			// getId with true appears to allocate an id; when writing fails the name is removed
			// again.
			String msg = writeQuest(quest, "F_" + String.valueOf(m_sdir.getId(store, true)));
			if (msg.startsWith( "OK" )) {
				main.screen.notifyMessage(msg);
			} else {
				// something wrong with file limit
				m_sdir.delete(store);
				// notify error
				main.screen.notifyError(msg);
			}
		}
		// done
		main.updateCommand(p,menu,false);
	}
	
	/*
	 * set registration info
	 */
	public final void setRegisterInfo(String p,String l) {
		// This sets m_info in memory only; INFO is written by setInfo. String.getBytes uses the
		// platform default encoding, as do the String constructors in getRegisterInfo.
		m_info = new byte[ 3 ][ ];
		m_info[ 0 ] = p.getBytes();
		m_info[ 1 ] = l.getBytes();
		// Element 2 shares the array of element 0, so writeInfo for kind 2 writes the same bytes
		// as kind 0.
		m_info[ 2 ] = m_info[ 0 ];
	}
	
	/*
	 * get registration info, password + login
	 */
	public final String getRegisterInfo() {
		// Password and login are joined with no separator, so "pw" and "me" give "pwme".
		if (m_info != null)
			return new String(m_info[0]) + new String(m_info[1]);
		return null;
	}
	
	/*
	 * write personal info into buffer
	 */
	public final void writeInfo(ByteArrayOutputStream os,int kind) {
		byte[] ab = null;
		if ((  m_info != null) && ( kind < m_info.length )) {
			ab = m_info[kind];
		}
		if (ab != null) {
			os.write(ab,0,ab.length);
		} else {
			// With no info, kind 2 falls back to a default reader name; other kinds write nothing.
			if (kind == 2)
				DataCodec.writeString( "Читатель", os );
		}
	}
	
	/*
	 * set last deliver
	 */
	public final void setDeliver(int d) {
		// Zero and negative ids are ignored and the last delivery is kept.
		if (d > 0) {
			// deliver is not persisted here. READ stores only the read id, which loadDeliver
			// restores into both fields.
			deliver = d;
		}
	}

    /*
	 * set read message id, save on disk
	 */
	public final void setRead(int val) {
		read = val;
		storeRead(val);
	}
	
	/*
	 * deliver up string
	 */
	public final String getDeliver() {
		// For example, deliver 12 and read 10 give "12:10".
		return new StringBuffer().append(String.valueOf(deliver)).append(':').append(String.valueOf(read)).toString();
	}
	
	/*
	 * get starting message id for post commands
	 */
	public final String getFromMessageId() {
		return null;
	}
	
	/*
	 * return audio level index (to be used by menu)
	 */
	public final int getAudioLevelIndex() {
		// The low four bits hold the level index 0..10; bit 0x10 holds the repeat flag.
		return audioLevel&0xF;
	}
	
	/*
	 * return audio level
	 */
	public final int getAudioLevel() {
		// A stored index of 11..15 is clamped to 10, that is 100 percent.
		return m_aiAudioLevel[Math.min(10,audioLevel&0xF)];
	}
	
	/*
	 * increase level by one step
	 */
	public final void incAudioLevel() {
		int level = audioLevel & 0xF;
		int newLevel;
		// For example, 0x13 (repeat on, level 3) becomes 0x14. At level 10 nothing changes or is
		// stored.
		if ((newLevel = Math.min(10,level + 1)) != level) {
			// The repeat bit is kept while the level changes; storage happens only on a real
			// change.
			audioLevel = (audioLevel & 0x10) | newLevel;
			storeAudio();
		}
	}
	
	/*
	 * decrease level by one step
	 */
	public final void decAudioLevel() {
		int level = audioLevel & 0xF;
		int newLevel;
		if ((newLevel = Math.max(0,level - 1)) != level) {
			audioLevel = (audioLevel & 0x10) | newLevel;
			storeAudio();
		}
	}
	
	/*
	 * get audio repeat
	 */
	public final boolean isAudioRepeat() {
		if ((audioLevel&0x10) != 0) 
			return true;
		return false;
	}
	
	/*
	 * toggle between repeated and once
	 */
	public final void toggleAudioRepeat() {
		// Flips only the repeat bit; the level index is unchanged.
		audioLevel = audioLevel ^ 0x10;
		storeAudio();
	}
	
	/*
	 * get font
	 */
	public final Font getDefaultFont() {
		if (defaultFont == null)
			defaultFont = getFont (fontStyle);
		return defaultFont;
	}

	/*
	 * get styledown font
	 */
	public final Font getFont( int style ) {
		// Sizes are based on the current default font, or on the system font before one exists.
		Font styledown = ((defaultFont != null)? defaultFont:Font.getDefaultFont());
		int size = styledown.getSize();
		int face = styledown.getFace();
		// Only option 0 affects fonts, through bits 0x2000 (keep size) and 0x1000 (no italic).
		int iOption = m_aiOption[0];
		// apply user mix
		if ((style & 0x20) != 0)
			face = Font.FACE_MONOSPACE;
		// apply size unless option 0x2000 keeps the default font size
		if ((defaultFont == null)||((iOption & 0x2000) == 0)) {
			if( ( style & 0x10 ) != 0 )
				size = Font.SIZE_LARGE;
			else if( ( style & 0x08 ) != 0 )
				size = Font.SIZE_SMALL;
		}
		int ys = 0;
		if( ( style & 0x04 ) != 0 )
			ys = Font.STYLE_UNDERLINED;
		// italic, unless disabled by option 0x1000
		if( ( style & 0x02 ) != 0 && (((iOption & 0x1000) == 0)))
			ys |= Font.STYLE_ITALIC;
		if( ( style & 0x01 ) != 0 )
			ys |= Font.STYLE_BOLD;
		return Font.getFont( face, ys, size );
	}

	/*
	 * set small font for reading
	 */
	public final void setSmall() {
		// clear small & big
		fontStyle = (fontStyle&~(0x08 | 0x10));
		// set small 
		fontStyle |= 0x08;
		applyFont();
	}
	
	/*
	 * set big font for reading
	 */
	public final void setBig() {
		// clear small & big
		fontStyle = (fontStyle&~(0x08 | 0x10));
		// set big 
		fontStyle |= 0x10;
		applyFont();
	}
	
	/*
	 * set normal font for reading
	 */
	public final void setNormal() {
		// clear small & big
		fontStyle = (fontStyle&~(0x08 | 0x10));
		applyFont();
	}
	
	/*
	 * return yes if big font
	 */
	public final boolean isBig() {
		if ((fontStyle & 0x10) != 0)
			return true;
		return false;
	}

	/*
	 * return true if small font
	 */
	public final boolean isSmall() {
		if ((fontStyle & 0x08) != 0)
			return true;
		return false;
	}
	
	/*
	 * apply loaded style
	 */
	private void applyFont() {
		// Cleared first so getFont starts from the system font rather than the old default.
		defaultFont = null;
		defaultFont = getFont (fontStyle);
		if (main.cellPainter != null)
			main.cellPainter.setFont(defaultFont);
		// store new style
		storeFont();
	}
	
	/*
	 * load list from record store
	 */
	public static final byte[][] loadList( String store ) {
		try {
			RecordStore rs = RecordStore.openRecordStore( store, false );
			byte[][] ab;
			// make an array ---
			ab = new byte[ rs.getNumRecords() ][];
			for( int i = 0; i < ab.length; i++ ) {
				// RMS record ids start at 1, hence i + 1. An existing store with no records yields
				// an empty array, not null.
				ab[ i ] = rs.getRecord( i + 1 );
			}
			rs.closeRecordStore();
			return ab;
		} catch( Exception ex ) {
			// Any read failure deletes the store, so a corrupt list is lost rather than retried.
			delete( store );
			return null;
		}
	}
	
	/*
	 * store record array into store
	 */
	public static final void storeList(byte[][] ab,String store) {
		// delete existing
		delete(store);
		// An empty array leaves the store deleted and creates no new one.
		if (ab.length > 0) {
			RecordStore rs = null;
			try {
				// open new
				rs = RecordStore.openRecordStore(store,true);
				// Records past the space left after a 1000-byte margin are dropped without notice;
				// earlier ones stay.
				int max = rs.getSizeAvailable() - 1000;
				for( int i = 0; i < ab.length; i++ ) {
					byte[] buf = ab[i];
					if ((max -= buf.length) < 0)
						break;
					rs.addRecord(buf,0,buf.length);
				}
				rs.closeRecordStore();
			} catch( Exception ex ) {
				// no room, okay
				close(rs);
			}
		}
	}
	
	/*
	 * load smiles
	 */
	public final void loadSmile() {
		SmileSet em = null;
		// reset to default
		main.smileSet = null;
		// load
		byte[][] ab = Settings.loadList("SMILE");
		if (ab != null) {
			// make an emoticons set
			if ((em = new SmileSet(ab)).loaded)
				main.smileSet = em;
		}
	}
	
	/*
	 * load last deliver + read info
	 */
	private void loadDeliver() {
		byte[] ab = loadRecord("READ");
		if (ab != null) {
			int pos = 0;
			// Four bytes, low first, rebuild the int; a record shorter than four bytes throws out
			// of the constructor.
			deliver  = ((int) ab[pos++]) & 0xff;
			deliver |= (((int) ab[pos++]) & 0xff) << 8;
			deliver |= (((int) ab[pos++]) & 0xff) << 16;
			deliver |= (((int) ab[pos++]) & 0xff) << 24;
			read = deliver;
		}
	}
	
	/*
	 * store read id
	 */
	private void storeRead(int read) {
		int pos = 0;
		byte[] ab = new byte[4];
		ab[pos++] = (byte) (read & 0xff);
		ab[pos++] = (byte) ((read >>> 8) & 0xff);
		ab[pos++] = (byte) ((read >>> 16) & 0xff);
		ab[pos++] = (byte) ((read >>> 24) & 0xff);
		store("READ",ab);
	}
	
	/*
	 * load style
	 */
	private void loadFont() {
		// loadRecord returns only non-empty records, so ab[0] always exists here.
		byte[] ab = loadRecord("FONT");
		if (ab != null) {
			// The byte is sign-extended, so a stored style with bit 0x80 reads back negative.
			fontStyle = (int) ab[0];
		}
	}
	
	/*
	 * store font
	 */
	private void storeFont() {
		byte[]ab = new byte[1];
		ab[0] = (byte) fontStyle;
		store("FONT",ab);
	}

	/*
	 * load audio level
	 */
	private void loadAudio() {
		byte[] ab = loadRecord("AUDIO");
		if (ab != null) {
			// The byte is sign-extended like the font style. Levels up to 0x1A read back
			// unchanged.
			audioLevel = (int) ab[0];
		} else {
			audioLevel = 10;
		}
	}
	
	/*
	 * store audio level
	 */
	private void storeAudio() {
		byte[] ab = new byte[1];
		ab[0] = (byte) audioLevel;
		store("AUDIO", ab);
	}

	/*
	 * check exists
	 */
	public static final boolean exists(String name) {
		try {
			// open existing record store
			RecordStore rs = RecordStore.openRecordStore(name,false);
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			// nothing
		}
		return false;
	}
	
	/*
	 * load first record on store
	 */
	public final byte[] loadRecord(String name) {
		byte[] ab =  null;
		try {
			// open existing
			RecordStore rs = RecordStore.openRecordStore(name,false);
			// Only stores that hold exactly one non-empty record are valid; all others are deleted
			// below.
			if (rs.getNumRecords()==1) {
				// read the option
				if ((ab = rs.getRecord(1)).length > 0) {
					rs.closeRecordStore();
					return ab;
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			// ignore and continue
		}
		delete(name);
		return null;
	}
	
	/*
	 * store replace first record from record store, returns available space
	 */
	public final int store(String name,byte[] ab) {
		// If the store cannot be opened, 0 is returned and nothing is written.
		int space = 0;
		RecordStore rs = null;
		try {
			// open new
			rs = RecordStore.openRecordStore(name, true);
			// Writes only when more than 200 bytes stay free; the return value is that
			// margin-adjusted space, not a success flag.
			int avail = rs.getSizeAvailable() - 200;
			space = avail;
			if (avail > ab.length) {
				// A new store gets record 1 by addRecord, since setRecord needs an existing id.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(ab, 0, ab.length);
				} else {
					// Record 1 is overwritten, so the store keeps a single record as loadRecord
					// expects.
					rs.setRecord( 1, ab, 0, ab.length);
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			// ignore
			close(rs);
		}
		return space;
	}
}
