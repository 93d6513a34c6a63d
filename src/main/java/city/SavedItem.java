package city;

/**
 * A directory entry holds an int id and a name. It is packed as four id bytes followed by the
 * name.
 */
public final class SavedItem {
	
	// controller
	public Main main = null;
	
	// roster fields
	public int 		m_iId = 0;
	public String m_sName = null;
	
	// ctor
	public SavedItem(Main main,int id, String name) {
		this.main = main;
		m_iId = id;
		m_sName = name;
	}
	
	// ctor from package
	public SavedItem(Main main,byte[] bytes) {
		// init fields
		int pos = 0;
		// First four bytes are the id, low byte first; the name follows.
		m_iId  = ((int) bytes[pos++]) & 0xff;
			m_iId |= (((int) bytes[pos++]) & 0xff) << 8;
			m_iId |= (((int) bytes[pos++]) & 0xff) << 16;
			m_iId |= (((int) bytes[pos++]) & 0xff) << 24;
			// init fields
		this.main = main;
		// The array needs at least four bytes. The name runs to the end of the array.
		m_sName = DataCodec.toString(bytes,pos,bytes.length);
	}
	
	// get packed record
	public final byte[] toBytes() {
		int pos = 0;
		// The length counts chars, which matches the bytes only if DataCodec.encodeCharsInto writes one byte per char.
		byte[] bytes = new byte[4 + m_sName.length()];
		bytes[pos++] = (byte) (m_iId & 0xff);
		bytes[pos++] = (byte) ((m_iId >>> 8) & 0xff);
		bytes[pos++] = (byte) ((m_iId >>> 16) & 0xff);
		bytes[pos++] = (byte) ((m_iId >>> 24) & 0xff);
			DataCodec.encodeCharsInto(m_sName,bytes,pos);
		return bytes;
	}
}
