/*
 * Shows a short text bar at the bottom of a canvas until duration milliseconds after construction.
 * paint draws the bar right-aligned, or at the left edge when bit 0x40000 of m_aiOption[0] is set.
 * Once the time is up, paint draws nothing and returns false, matching calc.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimedCaption
{
	private int width = 0;
	private int height = 0;
	private String text = null;
	private int color = 0;
	private long expireTime = 0;

	private boolean leftAligned = false;

	//--------------------------------------------------------------------------
	public TimedCaption(GameCanvas canvas, String text, int color, int duration)
	{
		try
		{
			width = canvas.getWidth();
			height = canvas.getHeight();
			this.text = text;
			this.color = color;

			leftAligned = (canvas.main.settings.m_aiOption[0] & 0x40000) != 0;

			// If anything above throws, expireTime stays 0 and the caption counts as already
			// expired.
			expireTime = System.currentTimeMillis() + duration;
		} catch (Exception ex) {}
	}

	//--------------------------------------------------------------------------
	public boolean calc()
	{
		long time = System.currentTimeMillis();
		if (time <= expireTime) return true;
		return false;
	}

	//--------------------------------------------------------------------------
	public boolean paint(javax.microedition.lcdui.Graphics g)
	{
		long time = System.currentTimeMillis();
		if (time > expireTime) return false;

		Font font = Font.getDefaultFont();
		font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
		int f_height = font.getHeight();
		int s_width = font.stringWidth(text);
		// For example, a 176-pixel-wide canvas and 60-pixel-wide text give x = 116, flush with the
		// right edge.
		int x = leftAligned? 0: (width - s_width);
		int y = height - f_height;


		Image.createImage(s_width, f_height);

		g.setColor(color);
		g.fillRect(x, y, s_width, f_height);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

		return true;
	}
}
