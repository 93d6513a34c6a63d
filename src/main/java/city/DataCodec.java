package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

public final class DataCodec
{

	private static String translitSource = "А"
											+ "a"
											+ "Б"
											+ "b"
											+ "В"
											+ "v"
											+ "Г"
											+ "g"
											+ "Д"
											+ "d"
											+ "Е"
											+ "e"
											+ "Ж"
											+ "zh"
											+ "З"
											+ "z"
											+ "И"
											+ "i"
											+ "Й"
											+ "j"
											+ "К"
											+ "k"
											+ "Л"
											+ "l"
											+ "М"
											+ "m"
											+ "Н"
											+ "n"
											+ "О"
											+ "o"
											+ "П"
											+ "p"
											+ "Р"
											+ "r"
											+ "С"
											+ "s"
											+ "Т"
											+ "t"
											+ "У"
											+ "u"
											+ "Ф"
											+ "f"
											+ "Х"
											+ "h"
											+ "Ц"
											+ "ts"
											+ "Ч"
											+ "ch"
											+ "Ш"
											+ "sh"
											+ "Щ"
											+ "csh"
											+ "Ь"
											+ "'"
											+ "Ъ"
											+ "\""
											+ "Ы"
											+ "y"
											+ "Э"
											+ "e"
											+ "Ю"
											+ "yu"
											+ "Я"
											+ "ya";
	private static char[] translitChars = translitSource.toCharArray();
	private static int[] translitIndex = new int[32];

	static
	{
		for ( int i = 'А'; i <= 'Я'; i++ )
		{
			translitIndex[i - 'А'] = translitSource.indexOf( (char)i );
		}
	}

	public static final boolean isParagraphCode( int code )
	{
		return code >= '\u0004' && code <= '\n';
	}

	public static final boolean isLineEndCode( int code )
	{
		return code >= '\u0001' && code <= '\n';
	}

	public static final boolean isControlCode( int code )
	{
		return code < 32;
	}

	public static final void writeTimestamp( ByteArrayOutputStream out )
	{
		final byte s[] = formatDateTime().getBytes();

		out.write( s, 0, s.length );
	}

	public static final String currentHour()
	{
		final Calendar cl = Calendar.getInstance();

		return String.valueOf( cl.get( Calendar.HOUR_OF_DAY ) );
	}

	public static final String formatDateTime()
	{
		final StringBuffer date_time = new StringBuffer();
		final Calendar cl = Calendar.getInstance();

		appendDatePart( cl.get( Calendar.DATE ), cl.get( Calendar.MONTH ) + 1, '.', date_time );
		date_time.append( ' ' );
		appendDatePart( cl.get( Calendar.HOUR_OF_DAY ), cl.get( Calendar.MINUTE ), ':', date_time );

		return date_time.toString();
	}

	private static void appendDatePart( int date, int month, char delim, StringBuffer date_time )
	{
		if ( date < 10 )
			date_time.append( '0' );
		date_time.append( String.valueOf( date ) );
		date_time.append( delim );
		if ( month < 10 )
			date_time.append( '0' );
		date_time.append( String.valueOf( month ) );
	}

	/**
	 * Time Range: the hex digits at positions 2 and 3 give the first and last hour.
	 */
	public static final boolean isHourInRange( String arg )
	{
		final char[] s = arg.toCharArray();

		final int a = hexValue( s[2] );
		final int b = hexValue( s[3] );
		final Calendar cl = Calendar.getInstance();
		final int currentHour = cl.get( Calendar.HOUR_OF_DAY );

		return currentHour >= a && currentHour <= b;
	}

	// The packed value holds the mask in the high 16 bits and the counter in the low 16 bits.
	public static final void restoreCounterMask( CityScene capp )
	{
		if ( capp == null )
		{
			return;
		}
		try
		{
			final int packed = capp.m_iMaskCounter;
			int mask = packed >> 16 & 0xFFFF;
			int counter = packed & 0xFFFF;

			final String counter_str = capp.m_data.getString( "COUNTER" );
			if ( counter_str != null )
			{
				counter = Integer.parseInt( counter_str );
				capp.m_data.put( "COUNTER", null );
			}

			final String mask_str = capp.m_data.getString( "MASK" );
			if ( mask_str != null )
			{
				mask = parseInt( mask_str );
				capp.m_data.put( "MASK", null );
			}
			capp.m_iMaskCounter = ( counter & 0xFFFF ) | mask << 16;
		}
		catch ( Exception e )
		{
			;
		}
	}

	public static final int applyPackedOp( int packed, int digit, int arg )
	{
		if ( digit == 0 )
		{
			return packed;
		}
		int mask = packed >> 16 & 0xffff;
		int counter = packed & 0xffff;
		switch ( digit )
		{
			case 1: // equ counter
				counter = arg;
				break;

			case 2: // add counter arg
				counter += arg;
				break;

			case 3: // sub counter arg
				counter = Math.max( 0, counter - arg );
				break;

			case 4: // or mask arg
				mask |= arg;
				break;

			case 5: // and mask arg
				mask &= arg;
				break;

			case 6: // xor mask arg
				mask ^= arg;
				break;

		}
		return ( counter & 0xffff ) | mask << 16;
	}

	public static final boolean checkPackedCondition( String arg, int packed )
	{
		final char[] s = arg.toCharArray();
		final char c = s[2];
		final int a = parseHexRange( s, 4, 8 );
		final int counter = packed & 0xffff;
		final int mask = packed >> 16 & 0xffff;

		if ( c == 'E' ) return counter == a;
		if ( c == 'R' )
		{
			final int b = parseHexRange( s, 8, 12 );
			return counter >= a && counter <= b;
		}
		if ( c == 'S' ) return ( mask & a ) != 0;
		if ( c == 'Z' ) return ( mask & a ) == parseHexRange( s, 8, 12 );

		return false;
	}

	public static final boolean testBitCell( String arg, int[] mask )
	{
		final char[] s = arg.toCharArray();
		final int id = s[2] - '0';
		final int bits = parseHexRange( s, 3, 9 );

		return ( mask[id] & bits ) != 0;
	}

	public static final void toggleBitCell( String arg, int[] mask )
	{
		final char[] s = arg.toCharArray();
		final int id = s[2] - '0';
		final int bits = parseHexRange( s, 3, 9 );

		mask[id] = mask[id] ^ bits;
	}

	public static final boolean isTransparent( int pixel )
	{
		return pixel == 0x000001 || pixel == 0xffffffff || pixel == 0x010000;
	}

	public static final boolean isNumeric( String arg )
	{
		if ( arg == null )
		{
			return true;
		}

		final char[] s = arg.toCharArray();
		char ch;

		for ( int i = 0; i < s.length; i++ )
		{
			ch = s[i];
			if ( ch < '0' || ch > '9' )
			{
				return false;
			}
		}
		return true;
	}

	// Replaces blanks, control characters and ",%<>x" with 'x' followed by two hex digits.
	public static final String escapeString( String arg )
	{
		final char[] s = arg.toCharArray();
		final StringBuffer sb = new StringBuffer();
		char ch;

		for ( int i = 0; i < s.length; i++ )
		{
			ch = s[i];
			if ( ch > 0x20 && ch != 0x2C && ch != 0x25 && ch != '<' && ch != '>' && ch != 'x' )
			{
				sb.append( ch );
			}
			else
			{
				sb.append( 'x' );
				sb.append( hexDigit( ch >> 4 ) );
				sb.append( hexDigit( ch & 15 ) );
			}
		}
		return sb.toString();
	}

	private static char hexDigit( int i )
	{
		return (char)( i < 10 ? '0' + i: 'A' + i - 10 );
	}

	public static final String unescapeString( String arg )
	{
		if ( arg.indexOf( 'x' ) == -1 )
		{
			return arg;
		}

		final char[] s = arg.toCharArray();
		char ch;
		int i = 0;
		int j = 0;

		while ( i < s.length )
		{
			ch = s[i++];
			if ( ch != 'x' )
			{
				s[j++] = ch;
			}
			else
			{
				if ( i >= s.length ) break;
				final int a = hexValue( s[i++] );

				if ( i >= s.length ) break;
				final int b = hexValue( s[i++] );

				s[j++] = (char)( a << 4 | b );
			}
		}
		return new String( s, 0, j );
	}

	public static final int hexValue( char ch )
	{
		return ch >= 'a' ? 10 + ch - 'a': ch >= 'A' ? 10 + ch - 'A': ch - '0';
	}

	private static int parseHexRange( char[] s, int i, int to )
	{
		int a = 0;

		while ( i < to )
		{
			a = a << 4 | hexValue( s[i++] );
		}
		return a;
	}

	public static final boolean isEq( byte a[], byte b[] )
	{
		return matchBytesMasked( a, b, 63 );
	}

	private static boolean matchBytesMasked( byte a[], byte b[], int mask )
	{
		if ( a.length != b.length )
		{
			return false;
		}

		byte x, y;

		for ( int i = 0; i < a.length; i++ )
		{
			x = a[i];
			y = b[i];

			if ( ( x & 128 ) == 0 )
			{
				if ( x != y )
				{
					return false;
				}
			}
			else
			{
				if ( ( y & 128 ) == 0 )
				{
					return false;
				}

				if ( ( x & mask ) == ( y & mask ) )
				{
					continue;
				}
				return false;
			}
		}
		return true;
	}

	public static final byte[] concat( byte a[], byte b[] )
	{
		if ( a == null )
		{
			return b;
		}

		if ( b == null )
		{
			return a;
		}

		final byte c[] = new byte[a.length + b.length];

		System.arraycopy( a, 0, c, 0, a.length );
		System.arraycopy( b, 0, c, a.length, b.length );

		return c;
	}

	public static final byte[] substr( byte a[], int from )
	{
		return substr( a, from, a.length );
	}

	public static final byte[] substr( byte a[], int from, int to )
	{
		final int len = a.length;
		final int i = Math.max( 0, Math.min( len, from ) );
		to = Math.max( 0, Math.min( len, to ) );
		final int b = to - i;

		if ( b <= 0 )
		{
			return new byte[0];
		}

		final byte c[] = new byte[b];

		System.arraycopy( a, i, c, 0, b );

		return c;
	}

	public static final void writeDecimalInt( int i, ByteArrayOutputStream out )
	{
		final byte s[] = String.valueOf( i ).getBytes();

		out.write( s, 0, s.length );
	}

	public static final void writeHex4( int i, ByteArrayOutputStream out )
	{
		final byte s[] = new byte[4];

		for ( int j = 0; j < 4; j++ )
		{
			s[s.length - 1 - j] = (byte)hexDigit( i & 15 );
			i >>= 4;
		}

		out.write( s, 0, s.length );
	}

	public static final void writeLong( long value, ByteArrayOutputStream out )
	{
		final byte s[] = String.valueOf( value ).getBytes();

		out.write( s, 0, s.length );
	}

	public static final void writeShort( int i, ByteArrayOutputStream out )
	{
		out.write( i & 255 );
		out.write( i >>> 8 & 255 );
	}

	public static final void writeInt( int i, ByteArrayOutputStream out )
	{
		out.write( i & 255 );
		out.write( i >>> 8 & 255 );
		out.write( i >>> 16 & 255 );
		out.write( i >>> 24 & 255 );
	}

	public static final void writeString( String arg, ByteArrayOutputStream out )
	{
		if ( arg != null )
		{
			final byte b[] = encodeChars( arg );

			out.write( b, 0, b.length );
		}
	}

	public static final byte[] encodeChars( String arg )
	{
		if ( arg == null )
		{
			return null;
		}
		final byte b[] = new byte[arg.length()];

		encodeCharsInto( arg, b, 0 );

		return b;
	}

	// Cyrillic capitals map to 0x80 | index, small letters to 0xA0 | index; other non-ASCII becomes a blank.
	public static final void encodeCharsInto( String arg, byte[] b, int off )
	{
		if ( arg == null )
		{
			return;
		}
		final char[] s = arg.toCharArray();
		char ch;

		for ( int i = 0; i < s.length; i++ )
		{
			ch = s[i];
			b[i + off] = ' ';
			if ( (ch & 0xFF00) == 0x0400 )
			{
				if ( ch == 1025 )
				{
					ch = 1045;
				}
				else if ( ch == 1105 )
				{
					ch = 1077;
				}

				if ( ch >= '\u0410' && ch <= '\u042F' )
				{
					final int j = ch - '\u0410';

					if ( j < 32 )
					{
						b[i + off] = (byte)( 0x80 | j );
					}
				}
				else if ( ch >= '\u0430' && ch <= '\u044F' )
				{
					final int k = ch - '\u0430';

					if ( k < 32 )
					{
						b[i + off] = (byte)( 0xa0 | k );
					}
				}
			}
			else if ( ch < '\200' )
			{
				b[i + off] = (byte)ch;
			}
		}
	}

	public static final int readByte( InputStream in ) throws Exception
	{
		final int b = in.read();

		if ( b == -1 )
		{
			throw new Exception( "RBEOF" );
		}
		return b;
	}

	public static final int readShort( InputStream in ) throws Exception
	{
		final int c0 = in.read();
		final int c1 = in.read();
		if ( ( c0 | c1 ) < 0 )
		{
			throw new Exception( "RSEOF" );
		}
		return ( c1 << 8 ) + ( c0 );
	}

	public static final int readInt24( InputStream in ) throws Exception
	{
		final int c0 = in.read();
		final int c1 = in.read();
		final int c2 = in.read();

		if ( ( c0 | c1 | c2 ) < 0 )
		{
			throw new Exception( "EOF" );
		}
		return ( ( c2 << 16 ) + ( c1 << 8 ) + c0 );
	}

	public static final int readInt32( InputStream in ) throws Exception
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ( ( ch1 | ch2 | ch3 | ch4 ) < 0 )
		{
			throw new Exception( "EOF" );
		}
		return ( ( ch4 << 24 ) + ( ch3 << 16 ) + ( ch2 << 8 ) + ch1 );
	}

	// A block is a 16-bit length (0 means a 32-bit length follows) and that many bytes.
	public static final byte[] readBlock( InputStream in ) throws Exception
	{
		int len = readShort( in );

		if ( len == -1 )
		{
			throw new Exception( "EOF" );
		}

		if ( len == 0 )
		{
			len = readInt32( in );
		}

		if ( len < 0 )
		{
			throw new Exception( "EOF" );
		}

		final byte[] chunk = new byte[Math.min( len, 4096 )];
		final ByteArrayOutputStream buf = new ByteArrayOutputStream( chunk.length );
		int total = 0;
		int n;

		while ( total < len && ( n = in.read( chunk, 0, Math.min( chunk.length, len - total ) ) ) > 0 )
		{
			buf.write( chunk, 0, n );
			total += n;
		}

		if ( total != len ) { throw new RuntimeException( "n_, len=" + len + ", read="
				+ total ); }

		return buf.toByteArray();
	}

	public static final void skipBlock( InputStream in ) throws Exception
	{
		int len = readShort( in );

		if ( len == -1 )
		{
			throw new Exception( "EOF" );
		}

		if ( len == 0 )
		{
			len = readInt32( in );
		}

		int n = 0;
		int k;

		// skip may pass fewer bytes than asked before the end of the stream
		while ( n < len && ( k = (int)in.skip( len - n ) ) > 0 )
		{
			n += k;
		}

		if ( n != len ) { throw new RuntimeException( "R_, len=" + len + ", read="
				+ n ); }
	}

	public static final char[] decodeChars( byte a[], int from, int to )
	{
		return decodeCharsMode( a, from, to, false );
	}

	public static final char[] decodeCharsMode( byte a[], int from, int to, boolean server_string )
	{
		int i = 0;
		final char[] c = new char[to - from];

		for ( int j = from; j < to; )
		{
			int k = a[j++] & 0xff;
			if ( ( k & 0x80 ) != 0 )
			{
				k &= 0x3f;
				if ( k < 32 )
				{
					c[i++] = (char)( 0x0410 + k );
				}
				else if ( server_string )
				{
					c[i++] = (char)( 0x03f0 + k );
				}
				else
				{
					c[i++] = (char)( 0x0410 + k );
				}
			}
			else if ( k == 31 )
			{
				c[i++] = ' ';
			}
			else if ( server_string )
			{
				c[i++] = Character.toUpperCase( (char)k );
			}
			else
			{
				c[i++] = (char)k;
			}
		}
		return c;
	}

	public static final String toString( byte a[], int from, int to )
	{
		if ( a == null )
		{
			return "";
		}
		return new String( decodeCharsMode( a, from, to, false ) );
	}

	public static final String toKey( byte a[], int from, int to )
	{
		if ( a == null )
		{
			return "";
		}
		return new String( decodeCharsMode( a, from, to, true ) );
	}

	public static final String readString( InputStream in ) throws Exception
	{
		final byte a[] = readBlock( in );
		final char c[] = decodeCharsMode( a, 0, a.length, false );
		final String s = new String( c );

		return s;
	}

	public static final boolean containsNonAscii( String arg )
	{
		if ( arg == null )
		{
			return false;
		}

		final char[] s = arg.toCharArray();
		char ch;

		for ( int i = 0; i < s.length; i++ )
		{
			ch = s[i];
			if ( ( ch & 0xFF80 ) != 0 )
			{
				return true;
			}
		}
		return false;
	}

	public static final String transliterate( String arg )
	{
		final char[] s = arg.toCharArray();
		final StringBuffer sb = new StringBuffer( s.length + 80 );
		char ch;

		for ( int i = 0; i < s.length; i++ )
		{
			ch = s[i];
			if ( ch == '\u0451' )
			{
				sb.append( 'e' );
			}
			else if ( ch == '\u0401' )
			{
				sb.append( 'E' );
			}
			else if ( (ch & 0xFF00) == 0x0400 )
			{
				boolean upcase = true;
				int j = ch - '\u0410';

				if ( j >= 32 )
				{
					upcase = false;
					j -= 32;
				}
				if ( j >= 0 && j < 32 )
				{
					int x = translitIndex[j] + 1;

					sb.append( toUpperIfLatin( upcase, translitChars[x++] ) );
					char c;

					while ( ( x < translitChars.length ) && ( (c = translitChars[x++]) & 0xFF00 ) != 0x0400 )
					{
						sb.append( toUpperIfLatin( upcase, c ) );
					}
				}
				else
				{
					sb.append( '?' );
				}
			}
			else if ( (ch & 0xff80) == 0x0 )
			{
				sb.append( ch );
			}
			else
			{
				sb.append( '?' );
			}
		}
		return sb.toString();
	}

	private static char toUpperIfLatin( boolean uc, char c )
	{
		if ( uc )
		{
			if ( c >= 'a' && c <= 'z' )
			{
				c = (char) ('A' + (c - 'a'));
			}
		}
		return c;
	}

	public static final int parseInt( String from )
	{
		return parseInt( from, 0 );
	}

	public static final int parseInt( String from, int or )
	{
		try
		{
			return Integer.parseInt( from );
		}
		catch ( Exception e )
		{
			return or;
		}
	}

	public static final Vector splitOn( String arg, char ch )
	{
		int from;
		int to;
		final Vector v = new Vector();
		final char[] s = arg.toCharArray();

		for ( int i = 0; i < s.length; )
		{
			from = skipChars( s, i, s.length, ch );
			to = findChar( s, from, s.length, ch );

			if ( to > from )
			{
				v.addElement( new String( s, from, to - from ) );
			}
			i = to;
		}
		return v;
	}

	private static int skipChars( char[] s, int from, int length, char what )
	{
		int i = from;
		final int n = length;

		while ( i < n && s[i] == what )
		{
			i++;
		}
		return i;
	}

	private static int findChar( char[] s, int from, int length, char where )
	{
		int i = from;
		int n = length;

		while ( i < n && s[i] != where )
		{
			i++;
		}
		return i;
	}
}
