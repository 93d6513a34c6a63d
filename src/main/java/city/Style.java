/*
 * Builds a display style by copying inherited settings from a parent style and then applying a
 * tagged byte stream of overrides. Each tag byte selects a field and the operand bytes that follow
 * it; the stream ends at its last byte, at an unknown tag, or at the first read error, and
 * whatever was applied up to then is kept. If no colour or image tag appeared, colours and images
 * come from the parent, or a white background is used for a root style. Finally, spacing is
 * derived from the raw margins plus any border, and the side widths are limited to the screen
 * width.
 */
package city;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class Style
{
	public Main app = null;
	public Style parent = null;

	/**
	 * -1 means no background colour.
	 */
	public int backColor = -1;
	public Image backImage = null;
	public Image focusImage = null;
	public int foreColor = 0;
	public int tabs = 0;
	public byte showMode = 0;
	public Image[] keyImages = null;
	public byte effectType = 0;
	public byte undoEffectType = 0;
	public byte effectParam = 16;
	public int mediaId = -1;
	public String mediaName = null;
	public byte mediaRepeat = 0;
	public byte mediaVolumeIndex = 0;
	public byte keepSound = 0;
	public int timeout = 0;
	public byte nextLink = 0;
	public int[] colorKeys = null;
	public int[] colorValues = null;
	public byte display = 0;

	public int vibrate = -1;
	public int fixedHeight = -1;
	/**
	 * Fields ending in an underscore hold raw margins from the data or the parent; topSpace,
	 * m_iTop1 and m_iBottom are derived from them in the constructor, adding the border space.
	 */
	public int m_iTop_ = 5;
	public int m_iTop1_ = 0;
	public int m_iBottom_ = 0;
	public int topSpace = 5;
	public int m_iTop1 = 0;
	public int m_iBottom = 0;
	public int leftWidth = 0;
	public int rightWidth = 0;
	public int m_iOnAuto = -1;
	public int m_iOnKey = -1;
	public int m_iOnStilus = -1;
	public int m_iOnRelease = -1;
	public int m_iBorderColor = -1;
	public int m_iBorderSp1 = 0;
	public int m_iBorderWidth = 0;
	public int m_iBorderSp2 = 0;
	public int m_iBorderMask = 0;
	public int m_iCursorBackground = -1;
	public int m_iCursorColor = -1;

	public Style(City in, Style parent, boolean partStyle, byte[] data)
	{
		app = in.main;
		this.parent = parent;
// デフォルト値
		if (parent != null)
		{
			tabs = parent.tabs;
			showMode = parent.showMode;
			keyImages = parent.keyImages;
			effectType = parent.effectType;
			undoEffectType = parent.undoEffectType;
			effectParam = parent.effectParam;
			keepSound = parent.keepSound;
			display = parent.display;
			vibrate = parent.vibrate;
			fixedHeight = parent.fixedHeight;
			if (partStyle)
			{
				m_iTop_ = parent.m_iTop_;
				m_iTop1_ = parent.m_iTop1_;
				m_iBottom_ = parent.m_iBottom_;
				leftWidth = parent.leftWidth;
				rightWidth = parent.rightWidth;
			}// パーツ境界線はpartStyle無効
			else
			{
				m_iBorderColor = parent.m_iBorderColor;
				m_iBorderSp1 = parent.m_iBorderSp1;
				m_iBorderWidth = parent.m_iBorderWidth;
				m_iBorderSp2 = parent.m_iBorderSp2;
				m_iBorderMask = parent.m_iBorderMask;
			}
			m_iCursorBackground = parent.m_iCursorBackground;
			m_iCursorColor = parent.m_iCursorColor;
		}
		else
		{
			// A root style starts with a light grey cursor background and black cursor text.
			m_iCursorBackground = 0xC0C0C0;
			m_iCursorColor = 0x000000;
		}
		// Set by any foreground, background, image or colour table tag; it decides whether colours
		// and images are inherited below.
		boolean set = false;
		int ms;
		if (data != null)
		{
		try
		{
			ByteArrayInputStream c = new ByteArrayInputStream(data);
			// Tags with no branch end the loop, since their operand sizes are unknown.
			for (int id; (id = c.read()) != -1; )
			{
				id &= 0xff;
				if (id == 0) {foreColor = DataCodec.readInt24(c); set = true;}
				else if (id == 3) {tabs = Math.min(10, DataCodec.readByte(c));}
				else if (id == 1) {backColor = DataCodec.readInt24(c); set = true;}
				else if (id == 2)
					{backImage = in.getImage(DataCodec.readByte(c) & 0xff); set = true;}
				else if (id == 4)
				{
					// A 2-byte length of 0 means a 4-byte length follows; checkLength rejects a
					// length past the remaining data before the array is allocated.
					if ((ms = DataCodec.readShort(c)) == 0) {ms = DataCodec.readInt32(c);}
					byte[] bkimg = new byte[checkLength(c, ms)];
					c.read(bkimg, 0, bkimg.length);
					backImage = Image.createImage(bkimg, 0, bkimg.length);
					set = true;
				}
				else if (id == 5)
					{if (DataCodec.readByte(c) == 1) {focusImage = backImage; backImage = null;} set = true;}
				else if (id == 7) {focusImage = in.getImage(DataCodec.readByte(c) & 0xff); set = true;}
				else if (id == 8)
				{
					if ((ms = DataCodec.readShort(c)) == 0) {ms = DataCodec.readInt32(c);}
					byte[] bkimg = new byte[checkLength(c, ms)];
					c.read(bkimg, 0, bkimg.length);
					focusImage = Image.createImage(bkimg, 0, bkimg.length);
					set = true;
				}
				else if (id == 6) {showMode = (byte)DataCodec.readByte(c);}
				else if (id == 9) {readkeynum(c, in, 0, 20);}
				else if (id == 10) {readkeydata(c, 0, 20);}
				else if (id == 11)
				{effectType = (byte)DataCodec.readByte(c); undoEffectType = (byte)DataCodec.readByte(c); effectParam = (byte)DataCodec.readByte(c);}
				else if (id == 12)// ＢＧＭ
				{
					mediaId = DataCodec.readByte(c);
					mediaRepeat = (byte)DataCodec.readByte(c);
					mediaVolumeIndex = (byte)DataCodec.readByte(c);
					// The media name has a 1-byte length; the data reference is reused as a
					// scratch buffer here, and the stream itself was made earlier, so parsing
					// continues unaffected.
					data = new byte[ms = DataCodec.readByte(c)];
					c.read(data, 0, ms);
					mediaName = DataCodec.toString(data, 0, ms);
				}
				else if (id == 13)
					{keepSound = (byte)DataCodec.readByte(c);}
				else if (id == 14)
					{nextLink = (byte)DataCodec.readByte(c); timeout = DataCodec.readInt32(c);}
				else if (id == 15)
				{
					ms = DataCodec.readByte(c);
					colorKeys = new int[ms];
					colorValues = new int[ms];
					for (int i = 0; i < ms; ++i)
						{colorKeys[i] = DataCodec.readInt24(c); colorValues[i] = DataCodec.readInt24(c);}
					set = true;
				}
				else if (id == 16) {display = (byte)DataCodec.readByte(c);}
				else if (id == 17) {vibrate = DataCodec.readInt32(c);}
				else if (id == 18) {fixedHeight = DataCodec.readInt32(c);}
				else if (id == 19) {m_iTop_ = DataCodec.readByte(c);}
				else if (id == 20) {leftWidth = DataCodec.readByte(c) * app.getCharWidth();}
				else if (id == 21) {rightWidth = DataCodec.readByte(c) * app.getCharWidth();}
				else if (id == 22) {m_iOnAuto = DataCodec.readShort(c);}
				else if (id == 23) {m_iOnKey = DataCodec.readShort(c);}
				else if (id == 24) {m_iOnStilus = DataCodec.readShort(c);}
				else if (id == 25) {m_iOnRelease = DataCodec.readShort(c);}
				else if (id == 26) {m_iBottom_ = DataCodec.readByte(c);}
				else if (id == 27)
				{
					m_iBorderColor = DataCodec.readInt24(c);
					m_iBorderSp1 = DataCodec.readByte(c);
					m_iBorderWidth = DataCodec.readByte(c);
					m_iBorderSp2 = DataCodec.readByte(c);
					m_iBorderMask = DataCodec.readByte(c);
				}
				else if (id == 28)
				{
					m_iCursorBackground = DataCodec.readInt24(c);
					m_iCursorColor = DataCodec.readInt24(c);
				}
				else if (id == 29) {m_iBorderColor = -1;}
				else if (id == 30) {m_iCursorBackground = -1;}
				else if (id == 31) {leftWidth = DataCodec.readShort(c);}
				else if (id == 32) {rightWidth = DataCodec.readShort(c);}
				else if (id == 33) {m_iTop1_ = DataCodec.readShort(c);}
				else if (id == 34) {readkeynum(c, in, 20, 22);}
				else if (id == 35) {readkeydata(c, 20, 22);}
				else break;
			}
		}
		catch (Exception e)
		{
		}
		}
		// Colours and images are all-or-nothing: one colour tag stops every one of them from being
		// inherited.
		if (set == false)
		{
			if (parent != null)
			{
				foreColor = parent.foreColor;
				backColor = parent.backColor;
				backImage = parent.backImage;
				focusImage = parent.focusImage;
				colorKeys = parent.colorKeys;
				colorValues = parent.colorValues;
			}
			else {backColor = 0xFFFFFF;}
		}
		topSpace = m_iTop_;
		m_iTop1 = m_iTop1_;
		m_iBottom = m_iBottom_;
		// 境界線の分だけ余白を広げる
		if (m_iBorderColor != -1)
		{
			int sp = getBorderSpace();
			if ((m_iBorderMask & 1) != 0) {leftWidth += sp;}
			if ((m_iBorderMask & 2) != 0) {rightWidth += sp;}
			if ((m_iBorderMask & 4) != 0) {topSpace += sp; m_iTop1 += sp;}
			if ((m_iBorderMask & 8) != 0) {m_iBottom += sp;}
		}
		// The left width is limited first and the right width gets what is left: with a maximum of
		// 240 and leftWidth 300, leftWidth becomes 240 and rightWidth at most 0.
		int maxWidth = app.getMaxWidth();
		leftWidth = Math.min(maxWidth, leftWidth);
		rightWidth = Math.min(maxWidth-leftWidth, rightWidth);
	}

	public int getBorderSpace() {return m_iBorderSp1 + m_iBorderWidth + m_iBorderSp2;}

	private static int checkLength(ByteArrayInputStream c, int n) throws Exception
	{
		if (n < 0 || n > c.available()) {throw new Exception("LENGTH");}
		return n;
	}

	/**
	 * Colour value 1 stands for the foreground colour; any other value is looked up in the colour
	 * table, and the first matching key gives the replacement, else the value is returned
	 * unchanged.
	 */
	public int getColor(int fgColor)
	{
		if (fgColor == 1) {return foreColor;}
		else
		{
			if (colorKeys != null) {for (int i = 0; i < colorKeys.length; ++i) {if (colorKeys[i] == fgColor) {return colorValues[i];}}}
			return fgColor;
		}
	}

	public PageSound getMedia()
	{
		// mediaId -1 means the style plays no background sound.
		if (mediaId == -1) {return null;}
		PageSound m = new PageSound();
		m.m_iMedia = mediaId;
		m.m_sType = mediaName;
		m.m_iRepeat = mediaRepeat;
		// The volume comes from the settings level table, indexed by the stored byte.
		m.m_iVolume = Settings.m_aiAudioLevel[mediaVolumeIndex];
		return m;
	}

	public Image getKeyImage(int keyNumber)
	{
		if (keyImages != null) {return pickKeyImage(keyNumber, 0, 20);}
		else return null;
	}

	/**
	 * keyImages has 22 slots: 0-9 for keys, 10-19 for the pressed keys, and 20 and 21 as
	 * fallbacks. Key 10 maps to slot 0, and keys above 10 or empty slots take the fallback.
	 */
	private Image pickKeyImage(int keyNumber, int offset, int defaultIndex)
	{
		Image im = null;
		if (keyNumber == 10) {keyNumber = 0;}
		if (keyNumber < 10) {im = keyImages[keyNumber + offset];}
		if (im == null) {im = keyImages[defaultIndex];}
		return im;
	}

	public Image getKeyPressedImage(int keyNumber)
	{
		if (keyImages != null) {return pickKeyImage(keyNumber, 10, 21);}
		else return null;
	}

	/**
	 * Each slot takes one byte: 0 leaves the slot unchanged, and n picks image n-1 of the city.
	 */
	public void readkeynum(ByteArrayInputStream c, City in, int from, int to) throws Exception
	{
		if (keyImages == null) {keyImages = new Image[22];}
		for (int i = from; i < to; ++i)
		{
			int n;
			if ((n = DataCodec.readByte(c) & 0xff) > 0) {keyImages[i] = in.getImage(n - 1);}
		}
	}

	/**
	 * Each slot takes a 2-byte code: 1 means a 4-byte length follows, 2 copies the image of a slot
	 * given by a further 2-byte index if it is lower than the current one, 0 leaves the slot
	 * unchanged, and any other value is the byte length of an image.
	 */
	public void readkeydata(ByteArrayInputStream c, int from, int to) throws Exception
	{
		if (keyImages == null) {keyImages = new Image[22];}
		for (int i = from, n; i < to; ++i)
		{
			if ((n = DataCodec.readShort(c)) == 1) {n = DataCodec.readInt32(c);}
			if (n == 2) {if ((n = DataCodec.readShort(c)) < i) {keyImages[i] = keyImages[n];}}
			else if (n != 0)
			{
				byte[] data = new byte[checkLength(c, n)];
				c.read(data, 0, data.length);
				keyImages[i] = Image.createImage(data, 0, data.length);
			}
		}
	}
}
