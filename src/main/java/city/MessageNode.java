package city;

import javax.microedition.rms.RecordStore;

/**
 * A quest that can be saved to and rebuilt from a record store.
 */
public final class MessageNode extends City {
	
	public MessageNode 	next = null, prev = null;

	/*
	 * publicly available ctor
	 *
	 */
	public MessageNode() {
		// links to self
		next = this;
		// Both links point to the object itself until MessageQueue places it in a chain.
		prev = this;
	}
	
	/*
	 * ctor
	 */
	public MessageNode(Main main, int iId, byte[] head, byte[][] pBody, byte[][] aAttach ) {
		// link to self
		this();
		this.main = main;
		m_iId = iId;
		data = head;
		streams = pBody;
		// The image cache is created only when there are attachments. Without them, media and
		// imageLoader keep whatever the default constructor left.
		if (aAttach != null) {
			imageLoader = new ImageCache(main);
			media = aAttach;
		}
	}
	
	/*
	 * after pack up is done,
	 * init everything
	 *
	 */
	public final boolean init(City owner) {
		try {
			// init kp style
			main.settings.syncKpStyle(getArray(164,true));
			loadBackgroundStyle();
			// get balance
			variables = ( getInt(40) <= 0 ) ? getHashtable(133) : main.book.variables;
			// init personal info
			main.settings.setInfo(getArray(144));
			// init rosters
			loadListInto(139,"CHATLIST",7);
			loadListInto(140,"FORUMLIST",8);
			loadListInto(141,"MESSAGELIST",4);
			loadListInto(137,"UIDLIST",1);
			loadListInto(138,"EMAILLIST",2);
			loadListInto(143,"SUBJECTLIST",3);
			loadListInto(142,"ATTACHLIST",5);
			loadListInto(145,"SSLIST",9);
			loadListInto(148,"SITELIST",12);
			// channels
			loadListInto(165,"CA",13);
			loadListInto(166,"CV",14);
			loadListInto(167,"CF",15);
			// init refs
			loadListInto(147,null,11);
			// analyze
			loadFlags();
			// deliver update
			main.settings.setDeliver( m_iId );
			// fix owner explicit 
			if (owner != null) {
				// A zero id takes the owner's id; getInt(38) of -1 drops the owner, so inheritPack gets null.
				if (m_iId == 0) 	
					m_iId = owner.m_iId;
				// link if writeable
				if (getInt(38) == -1)
					owner = null;
			}
			// place in the chain
			// confirm or link, if this quest is running
			inheritPack(owner);
			// okay
			return true;
		} catch( Exception ex ) {
			// handle error
			return false;
		}
	}

	
	/*
	 * set properties from quest
	 */
	public final void setProperty(CityScene s) {
		// get a class that have all public fields set
		City quest = s.m_data;
		// set properties staight
		quest.variables = variables;
		// copy control string
		System.arraycopy(flags,0,quest.flags,0,flags.length);
		// locate components and personalize
		DataCodec.restoreCounterMask(s);
		// A pack is built and shared only when the quest has none, so an existing pack is kept.
		if (quest.pack == null) {
			inheritPack(null);
			quest.pack = pack;
		}
	}
	/*
	 * load roster
	 * 
	 */
	private void loadListInto(int id, String recordStore,int list) {
		byte[][] pairs = null;
		// A missing array leaves the list already in that slot unchanged.
		if ((pairs = getArray(id,true)) != null)
			main.settings.m_list[list] = main.settings.cvtAs(pairs,recordStore);
	}

	
	/*
	 * init from record store
	 * 
	 */
	public final void readState(Main main, RecordStore rs) throws Exception {
		int num = rs.getNumRecords();
		// Record IDs in a RecordStore start at 1.
		int record = 1;
		byte[] body = rs.getRecord( record++ );
		// Record 1 stores the body count as an unsigned byte, so at most 255 bodies survive a
		// round trip.
		int bodynum = ((int) body[0]) & 0xff;
		// After the count and the head, the remaining records are attachments: num - bodynum - 2.
		int attn = num - bodynum - 2;
		data = rs.getRecord(record++);
		// allocate body texts
		streams = new byte[ bodynum][];
		// Example: with 10 records and 3 bodies, records 1 and 2 are the count and the head, 3 to
		// 5 are the bodies, and 6 to 10 are the 5 attachments.
		for( int i = 0; i < streams.length; i++ )
			streams[ i ] = rs.getRecord(record++);
		// allocate attach files
		if( attn > 0 ) {
			imageLoader = new ImageCache( main );
			media = new byte[ attn ][];
			for( int i = 0; i < media.length; i++ )
				media[ i ] = rs.getRecord(record++);
		}
		// init
		this.main = main;
		// get balance
		variables = getHashtable(133);
		// get store name
		putDecoded( "STORE", null );
		loadBackgroundStyle();
		// analyze
		loadFlags();
		// place in the chain
		// confirm or link, if this quest is running
		inheritPack(null);
	}

	/*
	 * write into record store
	 */
	public final void writeState(RecordStore rs) throws Exception {
		byte[] ab = new byte[ 1 ];
		// The count is cast to a byte, so more than 255 bodies would store a wrong count.
		ab[ 0 ] = (byte) streams.length;
		// The write order must match readState: count, head, bodies, then attachments.
		rs.addRecord( ab, 0, ab.length );
		// head
		rs.addRecord( data, 0, data.length );
		// pack up texts
		for( int i = 0; i < streams.length; i++ ) {
			ab = streams[ i ];
			rs.addRecord(ab, 0, ab.length);
		}
		if( media != null ) {
			for( int i = 0; i < media.length; i++ ) {
				ab = media[ i ];
				rs.addRecord( ab, 0, ab.length );
			}
		}
	}
	
	/*
	 * try to return logotype screen
	 */
	public final CityScene getDefaultScreen() {
		// -1 means the start slot has not been read yet. Once read, it is cached in startSlot.
		if (startSlot == -1)
			startSlot = getInt(0);
		// Falls back to the controller's logo when this quest defines none.
		if (startSlot == -1)
			return main.book.getDefaultScreen();
		return createScreen(startSlot);
	}

}
