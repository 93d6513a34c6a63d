package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text box for a command typed by the user; OK sends it to the server as it is, Back returns
 * to the page.
 */
public final class Console implements CommandListener
{
	public TextBox m_tb;
	private Main main;
	private CityScene state;

	public Console( Main main, CityScene state )
	{
		this.main = main;
		this.state = state;
		// Input is limited to 1500 characters, and any kind of text is allowed.
		m_tb = new TextBox( "Команда серверу", null, 1500, TextField.ANY );
		m_tb.setCommandListener( this );
		m_tb.addCommand( Main.okCommand );
		m_tb.addCommand( Main.backCommand );
	}

	public final Displayable getDisplayable()
	{
		return m_tb;
	}

	public final void commandAction( Command c, Displayable d )
	{
		// Commands are matched by identity against the shared Main instances. Any other command is
		// ignored.
		if ( c == Main.okCommand )
		{
			this.main.exchange( m_tb.getString(), this.state, true );
		}
		else if ( c == Main.backCommand )
		{
			this.main.updateCommand( this.state, true, false );
		}
	}

}
