package city;

public final class SavedItem {
	
	// controller
	public Main _U = null;
	
	// roster fields
	public int 		m_iId = 0;
	public String m_sName = null;
	
	// ctor
	public SavedItem(Main main,int id, String name) {
		_U = main;
		m_iId = id;
		m_sName = name;
	}
	
	// ctor from package
	public SavedItem(Main main,byte[] bytez) {
		// init fields
		int yf = 0;
		// First four bytes are the id, low byte first; the name follows.
		m_iId  = ((int) bytez[yf++]) & 0xff;
			m_iId |= (((int) bytez[yf++]) & 0xff) << 8;
			m_iId |= (((int) bytez[yf++]) & 0xff) << 16;
			m_iId |= (((int) bytez[yf++]) & 0xff) << 24;
			// init fields
		_U = main;
		m_sName = DataCodec.toString(bytez,yf,bytez.length);
	}
	
	// get packed record
	public final byte[] toBytes() {
		int yf = 0;
		// The length counts chars, which matches the bytes only if DataCodec.encodeCp1251Into writes one byte per char.
		byte[] bytez = new byte[4 + m_sName.length()];
		bytez[yf++] = (byte) (m_iId & 0xff);
		bytez[yf++] = (byte) ((m_iId >>> 8) & 0xff);
		bytez[yf++] = (byte) ((m_iId >>> 16) & 0xff);
		bytez[yf++] = (byte) ((m_iId >>> 24) & 0xff);
			DataCodec.encodeCp1251Into(m_sName,bytez,yf);
		return bytez;
	}
}
