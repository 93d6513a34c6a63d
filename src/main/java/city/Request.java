/*
 * Turns one command string into a verb and a parameter vector when the object is built, then acts
 * on the verb. Most verbs write unescaped values into the shared book held as target, usually
 * after target.erase(state). SET and SELECT forms instead fill the public fields that describe a
 * text-entry field's type and lengths, or a selection mode and list, for callers to read once
 * construction has finished. getList later splits the stored list on semicolons.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/** class for S page commands
    supposed to be object-like structure
*/
public class Request
{
	public City state;
	public StartPage target;
	public Main app;

	public String m_sTag;
	public String m_sVerb;
	public String m_sVar;
	public Vector m_vParam;
	public int m_iParam;
	public String m_sCommand;
	public String m_sList;
	public CityScene page;
	public String m_sTitle;
	public String m_sSelectCommand;
	public String m_sPlay;
	public boolean m_bAdd;
	public boolean m_bPop;
	public int m_iMaxLength;
	public int m_iCheckLength;
	public int m_iCheck;
	public int m_iType;
	public int m_iSelect;
	public String m_sRemoveCommand;

	public static final String S_ANY = "ANY";
	public static final String S_EMAILADDR = "EMAILADDR";
	public static final String S_NUMERIC = "NUMERIC";
	public static final String S_PHONENUMBER = "PHONENUMBER";
	public static final String S_URL = "URL";
	public static final String S_DECIMAL = "DECIMAL";

	/** constructor 
	    @param sCommand a command, would be parsed immediately
	*/
	public Request(Main app, String sCommand, CityScene page)
	{

		// These resets only repeat Java's default values, so any field that parse does not touch
		// reads as null, 0 or false.
		this.app = null;
		m_sCommand = null;
		this.page =  null;
		state =  null;
		target =  null;
		m_sVerb =  null;
		m_vParam =  null;
		m_sTag =  null;
		m_sVar =  null;
		m_sTitle =  null;
		m_sList =  null;
		m_iParam =  0;
		m_sSelectCommand =  null;
		m_iType =  0;
		m_iMaxLength =  0;
		m_iCheckLength =  0;
		m_iCheck =  0;
		m_sRemoveCommand =  null;
		m_iSelect =  0;
		m_bAdd =  false;
		m_bPop =  false;
		m_sPlay =  null;
	
		this.app = app;
		m_sCommand = sCommand;
		this.page = page;
		// page must be non-null. state and target must be set before parse() runs, because many
		// verb branches read state and write to target.
		state = page.m_data;
		target = app.book;
		parse();
	}

	public String [] getList()
	{
		// m_sList is set only by the parseSelect fallback, so every other command gets an empty
		// array here.
		if ( m_sList == null )
			return new String[0];

		// The whole list is unescaped first and then split on ';'.
		String sList = DataCodec.unescapeString(m_sList);
		Vector list = DataCodec.splitOn(sList,';');
		String [] arr = new String[list.size()];
		list.copyInto(arr);
		return arr;
	}

	private void parse()
	{
		// The verb is the text before the first space. With no space the verb is the whole command
		// and the parameter vector is empty.
		int spacePos = m_sCommand.indexOf( ' ' );
		if ( spacePos == -1 )
		{
			m_sVerb = m_sCommand;
			m_vParam = new Vector();
		}
		else
		{
			m_sVerb = m_sCommand.substring(0,spacePos);
			m_vParam = DataCodec.splitOn( m_sCommand.substring(spacePos), ' ');
		}

		// iSpecSize guards only the optional parameters. Branches that read elementAt(0) or
		// elementAt(1) without checking it require those parameters to be present.
		int iSpecSize = m_vParam.size();
		if ( "SMS".equals(m_sVerb) )
		{
			// An SMS command with no parameters leaves target unchanged.
			if ( iSpecSize > 0 )
			{
				String sNumber = (String)m_vParam.elementAt(0);
				String sMessage = iSpecSize > 1 ? (String)m_vParam.elementAt(1) : "_";
				// "_" marks a field to leave unchanged on the target, as a missing message is.
				if ( ! "_".equals(sNumber) )
					target.putDecoded("SMS",sNumber);
				if ( ! "_".equals(sMessage) )
					target.putDecoded("MESSAGE",DataCodec.unescapeString(sMessage));
			}
		}
		else if ( "VSET".equals(m_sVerb) )
		{
			String sScriptOrdinal = iSpecSize > 0 ? (String)m_vParam.elementAt(0) : null;
			// A missing or non-numeric ordinal gives -1, so no script runs, but notifyScriptError is still
			// called.
			int index = DataCodec.parseInt(sScriptOrdinal,-1);
			if ( index != -1 )
			{
				byte [] script = page.m_data.getScript(index);
				ScriptEngine.evalScript(app,page,script);
			}
			app.notifyScriptError();
		}
		else if ( "SET".equals(m_sVerb) )
		{
			parseSet(false);
		}
		else if ( m_sVerb.startsWith("SET:") )
		{
			parseSet(true);
			// parseSet(true) reads the spec from m_sVerb, so the verb may be normalised to "SET"
			// only after that call.
			m_sVerb = "SET";
		}
		else if ( "SELECT".equals(m_sVerb) )
		{
			parseSelect(false);
		}
		else if ( m_sVerb.startsWith("SELECT:") )
		{
			parseSelect(true);
			// parseSelect checks m_sVerb for a ":M" suffix, so the verb is normalised only after
			// it returns.
			m_sVerb = "SELECT";
		}
		else if ( m_sVerb.startsWith("S:") )
		{
			// For example, "S:abc" stores the tag "abc" and leaves the verb as "S".
			m_sTag = m_sVerb.substring(2);
			m_sVerb = "S";
		}
		else if ( "GALLERY".equals(m_sVerb) )
		{
			String sAID = (String)m_vParam.elementAt(0);
			// The name is unescaped but the AID is stored raw. When no name is given, the raw AID
			// doubles as the name.
			String sName = iSpecSize > 1 ?
				DataCodec.unescapeString((String)m_vParam.elementAt(1)) : sAID;

			target.erase(state);
			target.putDecoded("AID",sAID);
			target.putDecoded("NAME",sName);
			target.put("ATTACH",null);
		}
		else if ( "PGALLERY".equals(m_sVerb) )
		{
			String sPage = (String)m_vParam.elementAt(0);
			String sURL = "http://" + app.book.getHost() + '/' + sPage;

			target.erase(state);
			target.putDecoded("URL",sURL);
			target.putDecoded("MESSAGE",sURL);
		}
		else if ( "HTTP".equals(m_sVerb) )
		{
			String sURL = DataCodec.unescapeString( (String)m_vParam.elementAt(0) );

			target.erase(state);
			target.putDecoded("URL",sURL);
			target.putDecoded("MESSAGE",sURL);
		}
		else if ( "STORE".equals(m_sVerb) )
		{
			target.erase(state);
			if ( iSpecSize > 0 )
			{
				String sStore = DataCodec.unescapeString( (String)m_vParam.elementAt(0) );
				target.putDecoded("STORE",sStore);
			} else
			target.put("STORE",state.get("STORE"));
		}
		else if ( "Z".equals(m_sVerb) )
		{
			target.erase(state);

			// At least four parameters are needed. The first three are fixed, and ZM comes from
			// index 3 plus the value that getRandom returns when given the number of remaining
			// candidates. For example, six parameters call getRandom(3).
			if ( iSpecSize > 3 )
			{
				int iRandom = app.getRandom(iSpecSize-3);
				target.putDecoded("AID",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
				target.putDecoded("ZK",DataCodec.unescapeString((String)m_vParam.elementAt(1)));
				target.putDecoded("VZ",DataCodec.unescapeString((String)m_vParam.elementAt(2)));
				target.putDecoded("ZM",DataCodec.unescapeString((String)m_vParam.elementAt(3+iRandom)));
			}
		}
		else if ( "AURL".equals(m_sVerb) )	
		{
			target.erase(state);
			if ( iSpecSize > 0 )
				target.putDecoded("URL",DataCodec.unescapeString( (String)m_vParam.elementAt(0) ));
			else
				target.put("URL",state.get("URL"));
		}
		else if ( "PLAY".equals(m_sVerb) || "VIDEO".equals(m_sVerb) )
		{
			// PLAY and VIDEO only record what to play and leave target as it is.
			if ( iSpecSize > 0 )
				m_sPlay = DataCodec.unescapeString((String)m_vParam.elementAt(0));
		}
		else if ( "FUID".equals(m_sVerb) )
		{
			target.erase(state);
			target.putDecoded("UID",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
		}
		else if ( "FFORUM".equals(m_sVerb) )
		{
			target.erase(state);
			target.putDecoded("FORUM",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
		}
		else if ( "RFORUM".equals(m_sVerb) )
		{
			target.erase(state);
			target.putDecoded("FORUM",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
			// RFORUM requires two parameters.
			target.putDecoded("MID" , DataCodec.unescapeString((String)m_vParam.elementAt(1)));
		}
		else if ( "FCHAT".equals(m_sVerb) )
		{
			target.erase(state);
			target.putDecoded("CHAT",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
		}
		else if ( "FPOST".equals(m_sVerb) )
		{
			target.erase(state);
			target.putDecoded("EMAIL",DataCodec.unescapeString((String)m_vParam.elementAt(0)));
			target.putDecoded("SUBJECT",DataCodec.unescapeString((String)m_vParam.elementAt(1)));
		}
		else if ( "SHOWKPSTYLE".equals(m_sVerb) || "SETKPSTYLE".equals(m_sVerb) )
		{
			String sKP = (String)m_vParam.elementAt(0);
			// The keypad style number goes to m_iParam for the caller to read.
			m_iParam = DataCodec.parseInt(sKP);
		}
		// anything else is ignored
	}

	private void parseSet(boolean specKP)
	{
		// The parameters are the variable, the title and an optional select command. At least two
		// must be present.
		m_sTitle = DataCodec.unescapeString( (String)m_vParam.elementAt(1) );
		if ( m_vParam.size() > 2 )
			m_sSelectCommand = (String)m_vParam.elementAt(2);
		m_sVar = (String)m_vParam.elementAt(0);

		// These fixed variable names take precedence over any spec in the verb. m_iCheckLength and
		// m_iCheck are set only in some branches and stay 0 in the others.
		if ( "UID".equals(m_sVar) || "CHAT".equals(m_sVar) || "FORUM".equals(m_sVar) || "SITE".equals(m_sVar) )
		{
			m_iType = TextField.NUMERIC;
			m_iMaxLength=10;
			m_iCheckLength=8;
			m_iCheck=0x87;
		}
		else if ( "PASSWORD".equals(m_sVar) )
		{
			m_iType = TextField.NUMERIC;
			m_iMaxLength=8;
			m_iCheckLength=6;
			m_iCheck=0x88;
		}
		else if ( "ACCOUNTTO".equals(m_sVar) )
		{
			m_iType = TextField.NUMERIC;
			m_iMaxLength=3;
			m_iCheck=0x89;
		}
		else if ( "RADIUS".equals(m_sVar) )
		{
			m_iType = TextField.NUMERIC;
			m_iMaxLength=3;
		}
		else if ( "EMAIL".equals(m_sVar) )
		{
			m_iType = TextField.EMAILADDR;
			m_iMaxLength=100;
		}
		else if ( "SMS".equals(m_sVar) )
		{
			m_iType = TextField.PHONENUMBER;
			m_iMaxLength=20;
		}
		else if ( !specKP ) // no spec in the verb
		{
			m_iType = TextField.ANY;
			m_iMaxLength=1500;
		}
		else
		{
			// The verb has the form "SET:TYPE[:LEN]". For example, "SET:NUMERIC:5" gives a NUMERIC
			// field of length 5, while "SET:URL" falls back to URL with 100. A length that parses
			// to 0 also gets the default.
			Vector vList = DataCodec.splitOn(m_sVerb,':');
			String sSpec = (String) vList.elementAt(1);
			if ( vList.size() > 2 )
			{
				String sLength = (String) vList.elementAt(2);
				m_iMaxLength = DataCodec.parseInt(sLength);
			}
			
			if ( S_EMAILADDR.equals(sSpec) )
			{
				m_iType = TextField.EMAILADDR;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 100;
			}
			else if ( S_NUMERIC.equals(sSpec) )
			{
				m_iType = TextField.NUMERIC;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 20;
			}
			else if ( S_PHONENUMBER.equals(sSpec) )
			{
				m_iType = TextField.PHONENUMBER;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 20;
			}
			else if ( S_URL.equals(sSpec) )
			{
				m_iType = TextField.URL;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 100;
			}
			else if ( S_DECIMAL.equals(sSpec) )
			{
				m_iType = TextField.DECIMAL;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 20;
			}
			else // covers "ANY" too
			{
				m_iType = TextField.ANY;
				if ( m_iMaxLength == 0 )
					m_iMaxLength = 1500;
			}
		}
	}

	private void parseSelect(boolean specKP)
	{
		// In the spec form the parameters are the first value, the variable and the title. In the
		// plain form they are the variable, the title, then optional select and remove commands,
		// which only the plain form reads.
		m_sTitle = DataCodec.unescapeString((String)m_vParam.elementAt(specKP?2:1));

		int iParamCount = m_vParam.size();
		if ( !specKP && iParamCount > 2 )
		{
			m_sSelectCommand = (String)m_vParam.elementAt(2);
			if ( iParamCount > 3 )
			{
				m_sRemoveCommand = (String)m_vParam.elementAt(3);
			}
		}

		m_sVar = (String)m_vParam.elementAt(specKP?1:0);

		// first we cut the default ones:
		if ( selectFor(m_sVar,specKP,true) ) return;
		
		// and then we try other options
		String sFirst = (String)m_vParam.elementAt(0);
		// The second pass tests the spec form's first parameter without the default-only names. If
		// nothing matches, that parameter becomes the list for getList and mode 0x10 is used.
		if ( !selectFor(sFirst,specKP,false) )
		{
			m_iSelect = 0x10;
			m_sList = sFirst;
		}
		// A verb still ending in ":M" turns on adding. This check is skipped when the first pass
		// matched.
		if ( !m_bAdd )
			m_bAdd = m_sVerb.endsWith(":M");
	}

	/**
	 * Returns true when var matched and m_iSelect was set. STORE and REASON match only in the
	 * default pass. ATTACH and the MESSAGE fallback set m_bAdd to isDefault, so it is cleared in
	 * the second pass.
	 */
	private boolean selectFor(String var, boolean specKP, boolean isDefault)
	{
		if ( isDefault && "STORE".equals(var) )
		{
			m_iSelect = 0x00;
		}
		else if ( "UID".equals(var) )
		{
			m_iSelect = 0x01;
		}
		else if ( "EMAIL".equals(var) )
		{
			m_iSelect = 0x02;
		}
		else if ( "SUBJECT".equals(var) ) // fpost autocomplete
		{
			m_iSelect = 0x03;
		}
		else if ( "ATTACH".equals(var) )
		{
			m_iSelect = 0x05;
			m_bAdd = isDefault;
		}
		else if ( "CHAT".equals(var) )
		{
			m_iSelect = 0x07;
		}
		else if ( "FORUM".equals(var) )
		{
			m_iSelect = 0x08;
		}
		else if ( "SITE".equals(var) )
		{
			m_iSelect = 0x0C;
		}
		else if ( "SS".equals(var) )
		{
			m_iSelect = 0x09;
		}
		else if ( isDefault && "REASON".equals(var) )
		{
			m_iSelect = 0x0B;
		}
		else if ( !specKP || "MESSAGE".equals(var) )
		{
			m_iSelect = 0x04;
			m_bAdd = isDefault;
		}
		else
			return false;

		return true;
	}

}
