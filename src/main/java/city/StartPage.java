/*
 * Loads a bundled resource into header data, 8 KB page chunks and image blobs, then reads from the
 * header the slot numbers of well-known pages, the server path and the host names. Most accessors
 * turn one of those slots into a scene through createScreen, while the is* predicates classify
 * slots so other code can hide or skip the connect, receive, help and hran pages. If loading
 * fails, the slots stay 0, the strings stay null and getError returns the fatal error form. Page
 * chunks can be dropped with erasePages and are reloaded lazily by openStream.
 */
package city;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final
class StartPage extends City
{
	/**
	 * Set once by the constructor; getError relies on it to decide whether the fatal form is
	 * needed.
	 */
	private
	boolean	loaded = false;

	private
	int
		hranSlot = 0
	,	connectSlot = 0
	,	receiveSlot = 0
	,	citySlot = 0
	,	storeSlot = 0
	,	postSlot = 0
	,	forwardSlot = 0
	,	gallerySlot = 0
	,	pgallerySlot = 0
	,	zoneSlot = 0
	,	fuidSlot = 0
	,	fforumSlot = 0
	,	rforumSlot = 0
	,	fchatSlot = 0
	,	fpostSlot = 0;

	private
	String
		defaultHost = null
	,	hostName = null
	,	urlPath = null;

	/**
	 * The book that last reset the shared state through erase; it starts as this, so erase(this)
	 * is ignored.
	 */
	private
	City
		owner = this;

	public
	StartPage(Main u)
	{
		super( u );
		loaded = loadBook();
		if (loaded) {
			// The numbers passed to getInt and getBlockText are header indexes; each value read
			// below is a page slot inside the book.
			variables = getHashtable(133);
			startSlot = getInt(0);
			helpOffset = getInt(1);
			m_iLogoOffset = getInt(39);
			urlPath = getBlockText(153);
			hostName = getBlockText(152);
			defaultHost = getBlockText(151);
			// Each of the three strings falls back to a built-in default when its header block is
			// absent.
			if (urlPath == null) urlPath = "/book-1-10";
			if (hostName == null) hostName = "town.example";
			if (defaultHost == null) defaultHost = "203.0.113.10";

			connectSlot = getInt(2);
			receiveSlot = getInt(3);
			citySlot = getInt(4);
			postSlot = getInt(6);
			forwardSlot = getInt(7);
			gallerySlot = getInt(8);
			pgallerySlot = getInt(29);
			zoneSlot = getInt(10);
			fuidSlot = getInt(11);
			fforumSlot = getInt(20);
			rforumSlot = getInt(22);
			fchatSlot = getInt(21);
			fpostSlot = getInt(36);
			storeSlot = getInt(9);
			hranSlot = getInt(30);
		}
		// Runs even when loading failed, so a key style always exists.
		main.keyStyles = style = new Style(this, null, false, main.settings.getKpStyle());
	}

	public
	void
	onShow()
	{

	}

	public
	void
	erasePages()
	{
		// Only the page chunks are dropped; header data and images stay in memory.
		streams = null;
	}

	public
	InputStream
	openStream(int pageOffset)
	{
		// Reloads the whole resource to get the pages back; if that fails, streams stays null and
		// is passed on unchanged.
		if (streams == null) {
			loadBook();
		}
		return new PageStream(streams, pageOffset);
	}

	public
	void
	erase(City pg)
	{
		// Resetting is skipped for this book and for the book that caused the last reset, so
		// repeated calls with the same book keep its variables.
		if (pg == this || pg == owner) return;

		// Everything but MESSAGE is cleared: its value is carried into the new table, and flags
		// are reset to four zero entries.
		Object msg = get("MESSAGE");
		variables = new Hashtable ();
		put("MESSAGE", msg);
		flags = new int[4];
		owner = pg;
	}

	public
	CityScene
	getDefaultScreen()
	{
		return createScreen(startSlot);
	}

	public
	CityScene
	getRootContext()
	{
		// Unlike getDefaultScreen, this installs a fresh History seeded with the start scene.
		CityScene scene = createScreen(startSlot);
		History rt = new History(main);
		rt.setUndo(scene);
		main.history = rt;
		Main.gc();
		return scene;
	}

	public
	boolean
	isFirst(int pageSlot)
	{
		if (pageSlot == startSlot) {
			return true;
		} else {
			return false;
		}
	}

	public
	boolean
	isHidden(int slot)
	{
		if (slot == connectSlot || slot == receiveSlot) {
			return true;
		} else {
			return false;
		}
	}

	public
	boolean
	isNotHelp(int pageSlot)
	{
		// This excludes helpOffset, connectSlot and receiveSlot.
		if (pageSlot != helpOffset && pageSlot != connectSlot && pageSlot != receiveSlot) {
			return true;
		} else {
			return false;
		}
	}
	public
	boolean
	isEnabled(int pageSlot)
	{
		// Unlike isNotHelp, this excludes hranSlot rather than helpOffset.
		if (pageSlot != hranSlot && pageSlot != connectSlot && pageSlot != receiveSlot) {
			return true;
		} else {
			return false;
		}
	}

	public
	String
	getUrl()
	{
		return urlPath;
	}
	
	public
	String
	getHost()
	{
		// Bit 8 of the first option word selects the configured host name; when the bit is clear,
		// the default host is used.
		if((main.settings.m_aiOption[0] & 8) != 0) {
			return hostName;
		} else {
			return defaultHost;
		}
	}

	public
	Displayable
	getFatal()
	{
		System.gc();
		Form form = new Form ("Ошибка");
		form.append("Ошибка в приложении. Выберите пункт ПОВТОР или запустите (загрузите) приложение заново.");
		// The last error text is shown once and then cleared, so a later fatal form will not
		// repeat it.
		if (Main.lastError != null) {
			form.append (new StringItem ("!!!", null));
			form.append (Main.lastError);
			Main.lastError = null;
		}
		// The repeat and exit commands go to main, not to this page.
		form.setCommandListener( main );
		form.addCommand( Main.repeatCommand );
		form.addCommand( Main.exitCommand );
		return form;
	}

	public
	CityScene
	getHran()
	{
		return createScreen(hranSlot);
	}
	
	public
	Displayable
	getError()
	{
		// Null means the book loaded and no error form is needed.
		if (loaded) return null;
		return getFatal();
	}

	public
	CityScene
	getConnect()
	{
		return createScreen(connectSlot);
	}

	public
	CityScene
	getReceive()
	{
		return createScreen(receiveSlot);
	}

	public
	CityScene
	getCity()
	{
		return createScreen(citySlot);
	}

	public
	boolean
	isCity(CityScene scene)
	{
		if (scene == null) return false;
		// Checking m_data keeps a scene with the same index from another book from counting as the
		// city page.
		if (scene.m_data != this) return false;
		if (scene.m_iIndex == citySlot) return true;
		return false;
	}

	public
	CityScene
	getStore()
	{
		return createScreen(storeSlot);
	}

	public
	CityScene
	getPost()
	{
		return createScreen(postSlot);
	}

	public
	CityScene
	getFpost()
	{
		return createScreen(fpostSlot);
	}

	public
	CityScene
	getForward()
	{
		return createScreen(forwardSlot);
	}

	public
	CityScene
	getGallery()
	{
		return createScreen(gallerySlot);
	}

	public
	CityScene
	getPGallery()
	{
		return createScreen(pgallerySlot);
	}

	public
	CityScene
	getZ()
	{
		return createScreen(zoneSlot);
	}

	public
	CityScene
	getFUID()
	{
		return createScreen(fuidSlot);
	}

	public
	CityScene
	getFForum()
	{
		return createScreen(fforumSlot);
	}

	public
	CityScene
	getRForum()
	{
		return createScreen(rforumSlot);
	}

	public
	CityScene
	getFChat()
	{
		return createScreen(fchatSlot);
	}

	public
	boolean
	loadBook()
	{
		// layout: header data, page data split into 8 KB chunks, then images
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream("/data/book.dat");
			// A header size of 0 in the 16-bit field means the real size follows as a 32-bit
			// value.
			int hdrSize = DataCodec.readShort(is);
			if (hdrSize == 0) {
				hdrSize = DataCodec.readInt32(is);
			}
			byte [] data = new byte [hdrSize];
			readFully(is, data);
			int pageSize = DataCodec.readInt32(is);
			// The chunk count rounds up: a page size of 20000 gives (20000 + 8191) >> 13 = 3
			// chunks of 8192, 8192 and 3616 bytes.
			byte [][] pages = new byte [(pageSize + 8191) >> 13][];
			int i = 0;
			while (pageSize > 0) {
				int n = Math.min(8192, pageSize);
				byte [] page = new byte[n];
				readFully(is, page);
				pages[i++] = page;
				pageSize -= n;
			}
			int imgCount = DataCodec.readShort(is);
			byte [][] images = new byte [imgCount][];
			for (i=0; i<imgCount; i++) {
				int imgSize = DataCodec.readInt32(is);
				byte [] image = new byte [imgSize];
				readFully(is, image);
				images[i] = image;
			}
			// Fields are assigned only after every read has succeeded, so a failed load leaves
			// earlier data in place and returns false.
			this.data = data;
			this.streams = pages;
			imageLoader = new ImageCache(main);
			this.media = images;
			return true;
		} catch (Exception ex) {}
		finally { try { is.close(); } catch (Exception ex) {} }
		return false;
	}

	private
	void
	readFully(InputStream is, byte [] buf)
		throws Exception
	{
		int p=0, l=buf.length;
		while (l>0) {
			// read can return fewer bytes than asked, so the loop moves the offset on until the
			// buffer is full; a negative result means the stream ended early and aborts the load.
			int n = is.read(buf, p, l);
			if (n < 0) throw new Exception("EOF");
			p += n;
			l -= n;
		}
	}

}
