/*
 * Percent-encodes a string for URL queries. Letters, digits, space, '-', '_', '.' and '*' are
 * kept, with space written as '+'; every other character goes through an OutputStreamWriter into a
 * byte buffer, and each byte becomes '%' plus two uppercase hex digits. If nothing changed, the
 * input string itself is returned.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder
{
	private static boolean[] safeChars;

	private static String defaultEncoding = null;
	
	static
	{
		safeChars = new boolean[ 256 ];

		for( int c = 97; c <= 122; c++ )
		{
			safeChars[ c ] = true;
		}

		for( int c = 65; c <= 90; c++ )
		{
			safeChars[ c ] = true;
		}

		for( int c = 48; c <= 57; c++ )
		{
			safeChars[ c ] = true;
		}

		safeChars[ 32 ] = true;
		safeChars[ 45 ] = true;
		safeChars[ 95 ] = true;
		safeChars[ 46 ] = true;
		safeChars[ 42 ] = true;

		// A missing or blank platform encoding falls back to UTF-8.
		defaultEncoding = System.getProperty( "microedition.encoding" );

		if( ( defaultEncoding == null ) || ( defaultEncoding.trim().length() == 0 ) )
		{
			defaultEncoding = "UTF-8";
		}
	}
	
	public static String encode( String s, String encoding )
	{
		boolean changed = false;

		boolean wroteUnencoded = false;

		StringBuffer out = new StringBuffer( s.length() );

		ByteArrayOutputStream buf = new ByteArrayOutputStream( 10 );

		OutputStreamWriter writer = null;

		try
		{
			writer = new OutputStreamWriter( buf, encoding );
		} catch( UnsupportedEncodingException UEE )
		{
			// An unknown charset name falls back to the default encoding.
			try
			{
				writer = new OutputStreamWriter( buf, defaultEncoding );
				// later writers are made with the charset that works
				encoding = defaultEncoding;
			} catch( UnsupportedEncodingException E )
			{
			}
		}

		for( int i = 0; i < s.length(); i++ )
		{
			char c = 0;

			if( ( ( ( c = s.charAt( i ) ) < 256 ) ) && ( safeChars[ c ] ) )
			{
				if( c == ' ' )
				{
					c = '+';

					changed = true;
				}

				out.append( c );

				wroteUnencoded = true;
			}
			else
			{
				try
				{
					// A fresh writer is made for each run of unsafe characters that follows a kept
					// one.
					if( wroteUnencoded )
					{
						writer = new OutputStreamWriter( buf, encoding );

						wroteUnencoded = false;
					}

					if( writer != null )
					{
						writer.write( c );
					}

					char d = 0;

					// keep surrogate pairs together
					if( ( c >= 55296 ) && ( c <= 56319 ) )
					{
						if( i + 1 < s.length() )
						{
							d = s.charAt( i + 1 );

							if( ( d >= 56320 ) && ( d <= 57343 ) )
							{
								writer.write( d );

								i++;
							}
						}
					}
					writer.flush();
				} catch( IOException e )
				{
					// If writing fails, the character is dropped and the buffer cleared.
					buf.reset();

					continue;
				}

				byte[] bytes = buf.toByteArray();

				for( int j = 0; j < bytes.length; j++ )
				{
					out.append( '%' );

					// The shift may sign-extend a negative byte, but the mask keeps 4 bits; byte
					// 0xC3 gives 'c', raised to 'C' by subtracting 32, then '3', so 'é' in UTF-8
					// becomes %C3%A9.
					char ch = hexDigit( bytes[ j ] >> 4 & 0xF, 16 );

					if( isAlpha( ch ) )
					{
						ch = (char)( ch - ' ' );
					}

					out.append( ch );

					ch = hexDigit( bytes[ j ] & 0xF, 16 );

					if( isAlpha( ch ) )
					{
						ch = (char)( ch - ' ' );
					}

					out.append( ch );
				}

				buf.reset();

				changed = true;
			}
		}

		return changed ? out.toString() : s;
	}
	
	private static boolean isAlpha( char c )
	{
		return ( ( c >= 'a' ) && ( c <= 'z' ) ) || ( ( c >= 'A' ) && ( c <= 'Z' ) );
	}
	
	private static char hexDigit( int h, int radix )
	{
		char ch = '\000';

		if( h < 16 && h >= 0 )
		{
			// 0 to 9 map to '0' to '9' and 10 to 15 to lowercase 'a' to 'f'; other values give a
			// zero char.
			ch = h < 10 ? (char)( h + 48 ) : (char)( h + 87 );
		}

		return ch;
	}
	
}
