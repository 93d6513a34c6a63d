/*
 * Decodes smiley definitions into parallel arrays, where m_aSmile[i] is a text code drawn with
 * m_aImage[i]; each buffer holds one image and the codes that share it. loaded stays true only if
 * at least one code decodes without error. encodeSmiles rewrites text, replacing each whole word
 * equal to a code with control byte 12 and that code's index.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SmileSet
{
	public byte[][] m_aSmile = null;
	public Image[] m_aImage = null;
	public boolean loaded = false;

	//--------------------------------------------------------------------------
	public SmileSet(byte[][] pamSmileSet)
	{
		int i;
		if (pamSmileSet != null)
		{
			loaded = true;
			try
			{
				Vector vSmiles = new Vector();
				Vector vImages = new Vector();
				for (i = 0; i < pamSmileSet.length; i ++)
				{
					byte[] pamBuffer = pamSmileSet[i];
					int restLength = pamBuffer.length;
					ByteArrayInputStream is = new ByteArrayInputStream(pamBuffer);

					// Buffer layout: a two-byte image length and the image bytes, then repeated
					// entries of one length byte plus that many code bytes. restLength counts the
					// bytes still unread.
					int imageSize = DataCodec.readShort(is);
					restLength -= 2;
					byte[] pamImageData = new byte[imageSize];
					is.read (pamImageData, 0, imageSize);
					restLength -= imageSize;

					Image image = Image.createImage(pamImageData, 0, imageSize);

					while (restLength > 0)
					{
						int smileLength = DataCodec.readByte(is);
						restLength -= 1;
						byte[] smile = new byte[smileLength];
						is.read(smile, 0, smileLength);
						restLength -= smileLength;
						vSmiles.addElement(smile);
						vImages.addElement(image);
					}
				}
				int nSmiles = vSmiles.size();
				if (nSmiles == 0) loaded = false;
				else
				{
					m_aSmile = new byte[nSmiles][];
					m_aImage = new Image[nSmiles];

					vSmiles.copyInto(m_aSmile);
					vImages.copyInto(m_aImage);
				}
			} catch (Exception ex) {loaded = false;}
		}
	}

	//--------------------------------------------------------------------------
	public Image getImage(int index)
	{
		if (index < m_aImage.length) return m_aImage[index];
		else return null;
	}

	//--------------------------------------------------------------------------
	public byte[] encodeSmiles(byte[] pamText)
	{
		int i, start = -1;
		boolean blankPrev = true;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// For example, with ":)" stored at index 3, "hi :)" becomes the raw bytes h and i, a
		// space, then 12 and 3.
		for (i = 0; i < pamText.length; i ++)
		{
			int ch = pamText[i] & 0xFF;
			if (ch < ' ')	//its a control
			{
				if (start != -1) writeSegment(pamText, start, i - start, os);
				start = -1;
				blankPrev = true;

				os.write(ch);

				// writeParam copies the control's parameter bytes and returns the index after
				// them; i is set one lower because the loop then increments it.
				int param = TextLayouter.writeParam((byte)ch, pamText, ++ i, os);
				i = param - 1;
				continue;
			}
			else if (ch == ' ')
			{
				// A space ends the pending word, which is flushed before the check below writes
				// the space itself.
				if (start != -1)
				{
					writeSegment(pamText, start, i - start, os);
					start = -1;
				}
				blankPrev = true;
			}
			else if (blankPrev)
			{
				blankPrev = false;
				// Marks the start of a word. Its bytes are held back until writeSegment writes
				// them either as raw text or as a code.
				if (start == -1) start = i;
			}
			if (start == -1) os.write(ch);
		}
		if (start != -1) writeSegment(pamText, start, i - start, os);
		return os.toByteArray();
	}

	//--------------------------------------------------------------------------
	private void writeSegment(byte[] pamText, int start, int length, ByteArrayOutputStream os)
	{
		int i;
		if (length == 0) return;

		byte[] segment = new byte[length];
		System.arraycopy(pamText, start, segment, 0, length);

		for (i = 0; i < m_aSmile.length; i ++)
		{
			if (matchesSmile(segment, m_aSmile[i])) break;
		}
		if (i < m_aSmile.length)	//a smile found
		{
			// os.write keeps only the low eight bits of i.
			os.write(12);
			os.write(i);
		}
		else os.write(segment, 0, length);
	}

	//--------------------------------------------------------------------------
	private boolean matchesSmile(byte[] snippet, byte[] smile)
	{
		if (snippet.length != smile.length) return false;
		for (int i = 0; i < snippet.length; i ++)
		{
			byte h1 = snippet[i], h2 = smile[i];
			// Bytes below 0x80 must match exactly; a byte with the high bit set matches any other
			// such byte with the same low five bits.
			if ((h1 & 0x80) == 0) {if (h1 != h2) return false;}
			else
			{
				if ((h2 & 0x80) == 0) return false;
				if ((h1 & 0x1F) != (h2 & 0x1F)) return false;
			}
		}
		return true;
	}
}
