package city;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final
class StartPage extends KeyValueStore
{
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

	private
	KeyValueStore
		owner = this;

	public
	StartPage(Main u)
	{
		super( u );
		// If the book fails to load, every slot stays 0 and getError returns the fatal form.
		loaded = loadBook();
		if (loaded) {
			table = loadTable(133);
			startSlot = readValue(0);
			restrictedSlot = readValue(1);
			m_iLogoOffset = readValue(39);
			urlPath = readString(153);
			hostName = readString(152);
			defaultHost = readString(151);
			// The defaults apply only when the book holds no string for these entries.
			if (urlPath == null) urlPath = "/book-1-10";
			if (hostName == null) hostName = "town.example";
			if (defaultHost != null) {
			}
			else {
				defaultHost = "203.0.113.10";
			}

			connectSlot = readValue(2);
			receiveSlot = readValue(3);
			citySlot = readValue(4);
			postSlot = readValue(6);
			forwardSlot = readValue(7);
			gallerySlot = readValue(8);
			pgallerySlot = readValue(29);
			zoneSlot = readValue(10);
			fuidSlot = readValue(11);
			fforumSlot = readValue(20);
			rforumSlot = readValue(22);
			fchatSlot = readValue(21);
			fpostSlot = readValue(36);
			storeSlot = readValue(9);
			hranSlot = readValue(30);
		}
		main.styleHandler = styleHandler = new KpStyleHandler(this, null, false, main.settings.getKpStyle());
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
		pages = null;
	}

	public
	InputStream
	openPageStream(int pageOffset)
	{
		// Pages dropped by erasePages are reloaded from the resource on the next stream request.
		if (pages == null) {
			loadBook();
		}
		return new PageStream(pages, pageOffset);
	}

	public
	void
	erase(KeyValueStore pg)
	{
		// A reset for this store or for the current owner does nothing. Any other store clears the
		// table and counters but keeps the MESSAGE entry, then becomes the owner.
		if (pg == this || pg == owner) return;

		Object msg = get("MESSAGE");
		table = new Hashtable ();
		put("MESSAGE", msg);
		counters = new int[4];
		owner = pg;
	}

	public
	CityScene
	getStartContext()
	{
		return getScene(startSlot);
	}

	public
	CityScene
	getRootContext()
	{
		// Unlike getStartContext, this installs a fresh UndoHandler seeded with the start scene.
		CityScene scene = getScene(startSlot);
		UndoHandler rt = new UndoHandler(main);
		rt.setUndo(scene);
		main.undoHandler = rt;
		Main.gc();
		return scene;
	}

	public
	boolean
	isStartSlot(int pageSlot)
	{
		if (pageSlot == startSlot) {
			return true;
		} else {
			return false;
		}
	}

	public
	boolean
	isConnectOrReceive(int slot)
	{
		if (slot == connectSlot || slot == receiveSlot) {
			return true;
		} else {
			return false;
		}
	}

	public
	boolean
	isNotRestricted(int pageSlot)
	{
		// This excludes restrictedSlot, connectSlot and receiveSlot.
		if (pageSlot != restrictedSlot && pageSlot != connectSlot && pageSlot != receiveSlot) {
			return true;
		} else {
			return false;
		}
	}
	public
	boolean
	isNotHranOrRestricted(int pageSlot)
	{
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
		int host = main.settings.m_aiOption[0];
		// Bit 8 of option 0 selects hostName; otherwise defaultHost is used.
		int i = host & 8;
		if(i != 0) {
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
		if (Main.lastError != null) {
			String s = "!!!";
			form.append (new StringItem (s, null));
			form.append (Main.lastError);
			// The error is cleared so that it appears on only one fatal form.
			Main.lastError = null;
		}
		form.setCommandListener( main );
		form.addCommand( Main.retryCommand );
		form.addCommand( Main.exitCommand );
		return form;
	}

	public
	CityScene
	getHran()
	{
		return getScene(hranSlot);
	}
	
	public
	Displayable
	getError()
	{
		if (loaded) return null;
		return getFatal();
	}

	public
	CityScene
	getConnect()
	{
		return getScene(connectSlot);
	}

	public
	CityScene
	getReceive()
	{
		return getScene(receiveSlot);
	}

	public
	CityScene
	getCity()
	{
		return getScene(citySlot);
	}

	public
	boolean
	isCity(CityScene scene)
	{
		if (scene == null) return false;
		if (scene.store != this) return false;
		if (scene.slot == citySlot) return true;
		return false;
	}

	public
	CityScene
	getStore()
	{
		return getScene(storeSlot);
	}

	public
	CityScene
	getPost()
	{
		return getScene(postSlot);
	}

	public
	CityScene
	getFpost()
	{
		return getScene(fpostSlot);
	}

	public
	CityScene
	getForward()
	{
		return getScene(forwardSlot);
	}

	public
	CityScene
	getGallery()
	{
		return getScene(gallerySlot);
	}

	public
	CityScene
	getPGallery()
	{
		return getScene(pgallerySlot);
	}

	public
	CityScene
	getZ()
	{
		return getScene(zoneSlot);
	}

	public
	CityScene
	getFUID()
	{
		return getScene(fuidSlot);
	}

	public
	CityScene
	getFForum()
	{
		return getScene(fforumSlot);
	}

	public
	CityScene
	getRForum()
	{
		return getScene(rforumSlot);
	}

	public
	CityScene
	getFChat()
	{
		return getScene(fchatSlot);
	}

	public
	boolean
	loadBook()
	{
		// layout: header data, page data split into 8 KB chunks, then images
		try
		{
			InputStream is = getClass().getResourceAsStream("/data/book.dat");
			int hdrSize = DataCodec.readShort(is);
			// A zero 16-bit header size means the real size follows as a 32-bit value.
			if (hdrSize == 0) {
				hdrSize = DataCodec.readInt32(is);
			}
			byte [] data = new byte [hdrSize];
			readFully(is, data);
			int pageSize = DataCodec.readInt32(is);
			// Chunk count is the page size rounded up to whole 8 KB chunks. For example, 20000
			// bytes gives (20000 + 8191) >> 13 = 3 chunks of 8192, 8192 and 3616 bytes.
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
			// Fields are assigned only after the whole file has been read, so a failure part-way
			// leaves the earlier book state as it was and returns false.
			bookData = data;
			this.pages = pages;
			imageCache = new ImageCache(main);
			this.images = images;
			return true;
		} catch (Exception ex) {}
		return false;
	}

	private
	void
	readFully(InputStream is, byte [] buf)
		throws Exception
	{
		// The loop is needed because read may return fewer bytes than requested.
		int p=0, l=buf.length;
		while (l>0) {
			int n = is.read(buf, p, l);
			p += n;
			l -= n;
		}
	}

}
