package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class LastCommand implements CommandListener
{
	public TextBox m_tb;
	private Main main;
	private CityScene state;

	public LastCommand( Main main, CityScene state, String s )
	{
		this.main = main;
		this.state = state;
		// With no text the box shows a placeholder; otherwise its capacity equals the text length,
		// so the whole text fits, and is at least 1, the least a TextBox takes.
		m_tb = new TextBox( "Последний обмен", s == null ? "Данных нет": s, s == null ? 10: Math.max( 1, s.length() ), TextField.ANY );
		m_tb.setCommandListener( this );
		m_tb.addCommand( Main.backCommand );
	}

	public final Displayable getDisplayable()
	{
		return m_tb;
	}

	public final void commandAction( Command c, Displayable d )
	{
		// Only the back command is handled, and it passes this state back to main.
		if ( c == Main.backCommand )
		{
			notifyMain();
		}
	}

	private void notifyMain()
	{
		this.main.updateCommand( this.state, true, false );
	}

}
