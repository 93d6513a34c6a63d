package city;

import java.io.InputStream;

/**
 * Reads a list of records as one continuous stream, moving to the next record when one runs out.
 */
public class PageStream extends InputStream {
	
	private byte[][] 	records = null;
	private int 			recordIndex = 0;
	/**
	 * This is the position inside records[recordIndex], not in the stream as a whole.
	 */
	private int 			offset = 0;

	// ctor
	public PageStream(byte[][] records,int offset) {		
		this.records = records;
		// Skips across record boundaries, so the start offset may exceed the first record.
		skip(offset);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() {
		if (recordIndex < records.length) {
			byte[] record = records[recordIndex];
			if (offset < record.length) {
				// The mask gives 0 to 255, so a byte of -1 is not mistaken for the end of the
				// stream.
				return ((int) record[offset++]) & 0xff;
			} else {
				// return next record
				recordIndex++;
				offset = 0;
				// The recursion steps over empty records one at a time.
				return read();
			}
		} else {
			// done
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] bytes, int offset, int len) {
		// At the end of the data this returns -1, even when len is 0.
		if (recordIndex >= records.length) {
			// end of the data
			return -1;
		} else if (len == 0) {
			return 0;
		}
		int    count = 0;
		byte[] record = records[recordIndex];
		int 	 available = 0;
		// this.offset is the position in the record. The offset parameter is the position in the
		// caller's buffer.
		if ((available = (record.length - this.offset)) > 0) {
			int needed = Math.min(available,len);
			System.arraycopy(record,this.offset,bytes,offset,needed);
			if (needed == len) {
				// done
				this.offset += needed;
				count = needed;
			} else {
				// load next
				recordIndex++;
				this.offset = 0;
				// Any shortfall is filled from the next records recursively, and the end of the data
				// adds nothing; deep recursion with many short records.
				count = needed + Math.max(0, read(bytes,offset + needed,len - needed));
			}
		} else {
			// advance to next
			recordIndex++;
			this.offset = 0;
			count = read(bytes,offset,len);
		}
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long num) {
		int available = 0;
		if (recordIndex >= records.length) {
			return 0;
		} else if (num == 0) {
			return 0;
		} else if ((available = (records[recordIndex].length - offset)) >= num) {
			// done
			offset += (int) num;
			// Example: with records of 4 and 6 bytes, skip(7) moves to the second record at offset
			// 3 and returns 4 + 3 = 7.
			return num;
		}
		// advance ?
		recordIndex++;
		// reset offset
		offset = 0;
		// Once past the last record, the result counts only the bytes actually skipped.
		return available + skip(num - available);
	}

}
