package city;

import javax.microedition.rms.RecordStore;

/**
 * A quest that can be saved to and rebuilt from a record store.
 */
public final class U extends C {
	
	public U 	link1 = null, link2 = null;

	/*
	 * publicly available ctor
	 *
	 */
	public U() {
		// links to self
		link1 = this;
		// Both links point to the object itself until w2_ places it in a chain.
		link2 = this;
	}
	
	/*
	 * ctor
	 */
	public U(Main main, int iId, byte[] head, byte[][] pBody, byte[][] aAttach ) {
		// link to self
		this();
		_U = main;
		m_iId = iId;
		_y1 = head;
		_y2 = pBody;
		if (aAttach != null) {
			_yq = new Y(main);
			_y3 = aAttach;
		}
	}
	
	/*
	 * after pack up is done,
	 * init everything
	 *
	 */
	public final boolean init(C owner) {
		try {
			// init kp style
			_U._ti.w9_(wE_(164,true));
			we_();
			// get balance
			_y9 = ( wQ_(40) <= 0 ) ? wY_(133) : _U._to._y9;
			// init personal info
			_U._ti.setInfo(wE_(144));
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
			K_();
			// deliver update
			_U._ti.setDeliver( m_iId );
			// fix owner explicit 
			if (owner != null) {
				// A zero id takes the owner's id; wQ_(38) of -1 drops the owner, so w2_ gets null.
				if (m_iId == 0) 	
					m_iId = owner.m_iId;
				// link if writeable
				if (wQ_(38) == -1)
					owner = null;
			}
			// place in the chain
			// confirm or link, if this quest is running
			w2_(owner);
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
	public final void setProperty(S s) {
		// get a class that have all public fields set
		C quest = s._3;
		// set properties staight
		quest._y9 = _y9;
		// copy control string
		System.arraycopy(_ye,0,quest._ye,0,_ye.length);
		// locate components and personalize
		K.i_(s);
		if (quest._yt == null) {
			w2_(null);
			quest._yt = _yt;
		}
	}
	/*
	 * load roster
	 * 
	 */
	private void loadListInto(int id, String recordStore,int list) {
		byte[][] pairs = null;
		if ((pairs = wE_(id,true)) != null)
			_U._ti.m_list[list] = _U._ti.cvtAs(pairs,recordStore);
	}

	
	/*
	 * init from record store
	 * 
	 */
	public final void wu_(Main main, RecordStore rs) throws Exception {
		int num = rs.getNumRecords();
		int yf = 1;
		byte[] body = rs.getRecord( yf++ );
		// Record 1 stores the body count as an unsigned byte, so at most 255 bodies survive a
		// round trip.
		int bodynum = ((int) body[0]) & 0xff;
		// After the count and the head, the remaining records are attachments: num - bodynum - 2.
		int attn = num - bodynum - 2;
		_y1 = rs.getRecord(yf++);
		// allocate body texts
		_y2 = new byte[ bodynum][];
		for( int i = 0; i < _y2.length; i++ )
			_y2[ i ] = rs.getRecord(yf++);
		// allocate attach files
		if( attn > 0 ) {
			_yq = new Y( main );
			_y3 = new byte[ attn ][];
			for( int i = 0; i < _y3.length; i++ )
				_y3[ i ] = rs.getRecord(yf++);
		}
		// init
		_U = main;
		// get balance
		_y9 = wY_(133);
		// get store name
		Z_( "STORE", null );
		we_();
		// analyze
		K_();
		// place in the chain
		// confirm or link, if this quest is running
		w2_(null);
	}

	/*
	 * write into record store
	 */
	public final void wi_(RecordStore rs) throws Exception {
		byte[] ab = new byte[ 1 ];
		// The count is cast to a byte, so more than 255 bodies would store a wrong count.
		ab[ 0 ] = (byte) _y2.length;
		rs.addRecord( ab, 0, ab.length );
		// head
		rs.addRecord( _y1, 0, _y1.length );
		// pack up texts
		for( int i = 0; i < _y2.length; i++ ) {
			ab = _y2[ i ];
			rs.addRecord(ab, 0, ab.length);
		}
		if( _y3 != null ) {
			for( int i = 0; i < _y3.length; i++ ) {
				ab = _y3[ i ];
				rs.addRecord( ab, 0, ab.length );
			}
		}
	}
	
	/*
	 * try to return logotype screen
	 */
	public final S wp_() {
		if (_u3 == -1)
			_u3 = wW_(0);
		// Falls back to the controller's logo when this quest defines none.
		if (_u3 == -1)
			return _U._to.wp_();
		return wm_(_u3);
	}

}
