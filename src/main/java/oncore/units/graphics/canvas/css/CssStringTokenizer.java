/*
 * Splits CSS-like text from a Reader into tokens, one per nextToken call: each call skips
 * whitespace and comments, classifies the next lexeme and leaves its text in strValue or its
 * number in numValue. One character of lookahead lives in nextChar between calls. A negative
 * marker there makes the next call read a fresh character. Single punctuation characters come back
 * as their own char code, while composite tokens use the negative TT_ constants. lineNumber counts
 * newlines passed in whitespace and block comments, for messages from require.
 */
package oncore.units.graphics.canvas.css;

import com.toolsonair.core.lib.Logging;

import java.io.IOException;
import java.io.Reader;

public class CssStringTokenizer
{
	static String	TOKENS				= "~|<>+()[]{}.,;*:";
	static final int	 TT_NUMBER			= -11;
	static final int	 TT_DIMENSION		= -12;
	static final int	 TT_PERCENT			= -13;
	static final int	 TT_HASH			= -14;
	static final int	 TT_STRING			= -10;
	static final int	 TT_NOTHING			= -4;
	static final int	 TT_IDENTIFIER		= -3;
	static final int	 TT_EOF				= -1;

	
	/**
	 * Starts as a negative marker so the first call drops into the whitespace loop and reads the
	 * first character.
	 */
	int nextChar = TT_NOTHING;
	int tokenType;
	Reader reader;
	public String strValue;
	public double numValue;
	int lineNumber;
	
	public CssStringTokenizer(Reader _reader)
	{
		reader = _reader;
	}
	
	public int nextToken() throws IOException
	{
		// Any value at or below space is skipped by reading on, including the TT_NOTHING and -2
		// markers; only -1, end of stream, yields TT_EOF.
		while (nextChar <= ' ')
		{
			if( nextChar == -1 )
			{
				tokenType = TT_EOF;
				return tokenType;
			}
			if( nextChar == '\n' ) lineNumber++;
			nextChar = reader.read();
		}
		
		// A dot followed by a digit starts a number such as ".5", read with the prefix "0." so
		// parseDouble sees "0.5"; otherwise the character after the dot stays as lookahead.
		if( nextChar == '.' )
		{
			nextChar = reader.read();
			if( nextChar>='0' && nextChar<= '9' )
				readNumeric("0.");
			else
			{
				tokenType = '.';
			}
		}
		else if( TOKENS.indexOf((char)nextChar) != -1 )
		{
			// The lookahead is reset because this character is consumed.
			tokenType = nextChar;
			nextChar = TT_NOTHING;
			strValue = null;
		}
		else if( nextChar == '#' )
		{
			// The '#' is kept, followed by ASCII letters and digits only, e.g. "#ff8800".
			StringBuffer sb = new StringBuffer();
			do
			{
				sb.append((char)nextChar);
				nextChar = reader.read();
			} while (nextChar>='0' && nextChar<= '9' || nextChar>='a' && nextChar<='z' || nextChar>='A' && nextChar<='Z');
			tokenType = TT_HASH;
			strValue = sb.toString();
		}
		else if( nextChar == '/' )
		{
			nextChar = reader.read();
			if( nextChar == '*' )
			{
				int i;
				nextChar = reader.read();
				do {
					i = nextChar;
					nextChar = reader.read();
					if( nextChar == '\n' ) lineNumber++;
				} while( nextChar != -1 && (i != '*' || nextChar != '/' ));
				nextChar = TT_NOTHING;
				return nextToken(); 
			}
			else if( nextChar == '/' )
			{
				// Reads up to the line break, which stays as lookahead so the whitespace loop can
				// count it.
				do
				{
					nextChar = reader.read();
				} while( nextChar != '\n' && nextChar != '\r' && nextChar != -1 );
				return nextToken(); 
			}
			else tokenType = '/';
		}
		else if( nextChar == '"' || nextChar == '\'' )
		{
			// A string ends at its matching quote, or at a line break or end of stream without any
			// error.
			int endChar = nextChar;
			StringBuffer sb = new StringBuffer();
			nextChar = reader.read();
			while( nextChar != endChar && nextChar != -1 && nextChar != '\n' && nextChar != '\r' )
				if( nextChar == '\\' )
					sb.append(readEscape());
				else
				{
					sb.append((char)nextChar);
					nextChar = reader.read();
				}
			// skip the closing quote on the next call
			nextChar = -2;
			strValue = sb.toString();
			tokenType = TT_STRING;
		}
		else if( nextChar >= '0' && nextChar<='9')
		{
			readNumeric("");
		}
		else
		{	StringBuffer sb = new StringBuffer();
			// Everything else runs as an identifier until whitespace, a TOKENS character or a
			// double quote, with backslash escapes decoded.
			do
			{
				if( nextChar  == '\\' )
					sb.append(readEscape());
				else
				{
					sb.append((char)nextChar);
					nextChar = reader.read();
				}
			}
			while( TOKENS.indexOf(nextChar) == -1 && nextChar!= '"' && nextChar > ' ');
			strValue = sb.toString();
			tokenType = TT_IDENTIFIER;
		}
		
		return tokenType;
	}
	/**
	 * Entered with nextChar on the backslash; up to six letters or digits are taken as hex digits
	 * of a character code, e.g. "\41" gives 'A'. With none, the next character is taken literally;
	 * one whitespace character after a hex escape is consumed.
	 */
	char readEscape() throws IOException
	{
		int i = 0;
		int c = 0;
		nextChar = reader.read();
		while (i < 6 && (nextChar>='0' && nextChar<= '9' || nextChar>='a' && nextChar<='z' || nextChar>='A' && nextChar<='Z'))
		{
			i++;
			c = (c<<4) + Character.digit(nextChar,16);
			nextChar = reader.read();
		}
		if( i == 0 )
		{
			c = nextChar;
			nextChar = reader.read();
		}
		else if( nextChar <= ' ' )
			nextChar = reader.read();
		return (char)c;
	}
	/**
	 * Only EOF, NOTHING, identifiers and strings get names; every other token type is cast to a
	 * single char.
	 */
	public String toString()
	{
		switch (tokenType)
		{
		case TT_EOF:
			return "EOF";
		case TT_NOTHING:
			return "NOTHING";
		case TT_IDENTIFIER:
			return "IDENTIFIER:" + strValue;
		case TT_STRING:
			return "STRING:" + strValue;
		}
		return "" + (char)tokenType;
	}
	/**
	 * Mismatches are only logged with the current line; nothing is thrown or advanced, so callers
	 * keep parsing.
	 */
	public void require(int _value)
	{
		if (tokenType != _value)
			Logging.error("Line " + lineNumber + ": Expected: " + (char)_value + " actual: " + (char)tokenType);
	}

	/**
	 * Digits and dots are gathered greedily; a following '%' gives TT_PERCENT, and a lowercase
	 * letter starts a unit, e.g. "12.5px" gives numValue 12.5, strValue "px", TT_DIMENSION.
	 */
	private void readNumeric(String _prefix) throws IOException
	{
		StringBuffer sb = new StringBuffer(_prefix);
		do
		{
			sb.append((char)nextChar);
			nextChar = reader.read();
		} while( nextChar >= '0' && nextChar<= '9' || nextChar == '.');
		// A run such as "1.2.3" makes parseDouble throw NumberFormatException, which this class
		// does not catch.
		numValue = Double.parseDouble(sb.toString());
		if (nextChar == '%')
		{
			tokenType = TT_PERCENT;
			nextChar = TT_NOTHING;
			strValue = "%";
		}
		else if( nextChar >= 'a' && nextChar<='z')
		{
			sb.setLength(0);
			do {
				sb.append((char)nextChar);
				nextChar = reader.read();
			} while (nextChar>='a' && nextChar<='z' || nextChar>='A' && nextChar<='Z');

			tokenType = TT_DIMENSION;
			strValue = sb.toString();
		}
		else tokenType = TT_NUMBER;
	}
}
