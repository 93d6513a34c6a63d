/*
 * Measures and paints bevelled one-digit cells in a given font. setFont derives every size from
 * the font, so the constructor calls it and any later font change resizes the cells; paint then
 * uses those sizes and takes y as the cell's bottom edge.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CellPainter
{

	private Font font;

	private int cellWidth;
	private int wideWidth;
	private int cellHeight;
	private int baseline;

	public CellPainter(Font font)
	{
		this.font = null;
		this.cellWidth = 0;
		this.wideWidth = 0;
		this.cellHeight = 0;
		this.baseline = 0;

		setFont(font);
	}

	public void setFont(Font font)
	{
		this.font = font;
		// A cell is one '0' wide plus 5 pixels of margin; a 6-pixel digit gives 11.
		this.cellWidth = this.font.charWidth('0') + 5;
		// Two digits plus the same margin; getWidth reports this, not the one-digit cellWidth.
		this.wideWidth = 2 * this.font.charWidth('0') + 5;
		this.cellHeight = this.font.getHeight();
		this.baseline = this.font.getBaselinePosition();

	}

	public int getHeight()
	{
		return this.cellHeight;
	}

	public int getBaselinePosition()
	{
		return baseline;
	}

	public int getBottom()
	{
		return this.cellHeight - this.baseline;
	}
	
	public int getWidth()
	{
		return this.wideWidth;
	}

	public int getDy( Image img )
	{
		final int height = img.getHeight();

		// Images taller than the baseline stay put; shorter ones are raised by the space below the
		// baseline.
		return height > this.baseline ? 0: -this.getBottom();
	}

	// Draws a one-digit cell whose bottom edge lies at y; the bevel is inverted when selected.
	public void paint( Graphics g, int id, int x, int y, boolean selected )
	{
		final char c = digitChar( id );

		y -= cellHeight;

		g.setColor( 0xD0D0D0 );
		g.fillRect( x, y, cellWidth, cellHeight );
		if ( selected )
		{
			g.setColor( 0xE0E0E0 );
			g.drawRect( x, y, cellWidth - 1, cellHeight - 1 );
		}
		g.setColor( 0x000000 );

		// Id 10 draws '0' because digitChar maps 10 and up to '0'; ids 11 and up leave the cell
		// blank.
		if ( id < 11 )
		{
			g.setFont( this.font );
			g.drawChar( c, x + 3, y, Graphics.LEFT | Graphics.TOP );
		}
		if ( !selected )
		{
			g.drawRect( x, y, cellWidth - 1, cellHeight - 1 );
			g.setColor( 0xE0E0E0 );
		}
		// Unselected, these edges are light over a black outline; selected, the colour is still
		// black, so the bevel flips.
		g.fillRect( x, y, cellWidth, 1 );

		g.fillRect( x, y, 1, cellHeight );
		g.setColor( 0x000000 );
	}

	private char digitChar( int id )
	{
		return id < 10 ? (char)( '0' + id ): '0';
	}

}
