/*
 * Parses a CSS property value into a chain of nodes, one per space-separated term, linked through
 * next and fed by CssStringTokenizer. Each node keeps the term's text, any number and unit, and a
 * packed ARGB color from hex notation, a named color or an rgb()/rgba() call. The string
 * constructor primes the tokenizer with its first token, since parse expects the current token to
 * be the term and leaves the tokenizer on the token after it.
 */
package oncore.units.graphics.canvas.css;

import com.toolsonair.core.lib.Logging;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

public class CssValue
{
	/**
	 * "transparent" maps to zero alpha; the other names are opaque.
	 */
	static final HashMap<String, Integer> PREDEFINED_COLORS = new HashMap<String, Integer>();
	static void defineColor(String _name, int _value)
	{
		PREDEFINED_COLORS.put(_name, _value);
	}
	static
	{
		defineColor("transparent", 0xffffff);
		defineColor("maroon", 0xFF800000);
		defineColor("red", 0xFFFF0000);
		defineColor("orange", 0xFFFFA500);
		defineColor("yellow", 0xFFFFFF00);
		defineColor("olive", 0xFF808000);
		defineColor("purple", 0xFF800080);
		defineColor("fuchsia", 0xFFFF00FF);
		defineColor("white", 0xFFFFFFFF);
		defineColor("lime", 0xFF00FF00);
		defineColor("green", 0xFF008000);
		defineColor("navy", 0xFF000080);
		defineColor("blue", 0xFF0000FF);
		defineColor("aqua", 0xFF00FFFF);
		defineColor("teal", 0xFF008080);
		defineColor("black", 0xFF000000);
		defineColor("silver", 0xFFC0C0C0);
		defineColor("gray", 0xFF808080);
	}
	
	
	
	/**
	 * Opaque white by default. For rgb(), three 8-bit shifts leave this default's low byte as the
	 * alpha, so the result is opaque.
	 */
	int color = 0xFFFFFFFF;
	String value;
	double numValue;
	String unit;
	/**
	 * Following space-separated term, or null on the last.
	 */
	CssValue next;
	
	public CssValue()
	{ }
	public CssValue(String _value)
	{
		// A null string leaves value, unit and next null and color at its default.
		if( _value == null ) return;
		try
		{
			CssStringTokenizer tokenizer = new CssStringTokenizer(new StringReader(_value));
			tokenizer.nextToken();
			parse(tokenizer);
		} catch (IOException e)
		{
			Logging.logException("", e);
		}
	}

	void parse(CssStringTokenizer _tokenizer) throws IOException
	{
		switch (_tokenizer.tokenType)
		{
		case CssStringTokenizer.TT_HASH:
			value = _tokenizer.strValue;
			_tokenizer.nextToken();
			// Lengths count the '#': more than 7 characters is read as AARRGGBB through a long so
			// values above 0x7FFFFFFF fit, 6 or 7 is forced opaque, and shorter is the short form.
			if( value.length()>7 )
				color = (int) Long.parseLong(value.substring(1), 16);
			else if( value.length()>5 )
				color = Integer.parseInt(value.substring(1), 16) | 0xFF000000;
			else
			{
				// short form (#RGB or #ARGB): each hex digit is doubled
				int i = Integer.parseInt(value.substring(1), 16);
				// E.g. "#f80" parses to 0xF80; the doubled nibbles give 0xFF8800, and the opaque
				// alpha makes 0xFFFF8800.
				color = i & 0xF;
				color |= (i & 0xF) << 4;
				color |= (i & 0xF0) << 4;
				color |= (i & 0xF0) << 8;
				color |= (i & 0xF00) << 8;
				color |= (i & 0xF00) << 12;
				if( value.length() == 5 )
					color |= (i & 0xF000) << 12 | (i & 0xF000) << 16;
				else color |= 0xFF000000;
			}
		break;
		case CssStringTokenizer.TT_IDENTIFIER:
			value = _tokenizer.strValue;
			_tokenizer.nextToken();
			// Identifiers that are not color names, such as "rgb", keep the default color.
			if (PREDEFINED_COLORS.get(value) != null)
				color = PREDEFINED_COLORS.get(value);
			break;
		case CssStringTokenizer.TT_STRING:
			value = _tokenizer.strValue;
			_tokenizer.nextToken();
			break;
		// The text uses Java's double formatting, so "50%" becomes "50.0%".
		case CssStringTokenizer.TT_PERCENT:
			numValue = _tokenizer.numValue;
			unit = "%";
			value = numValue + unit;
			_tokenizer.nextToken();
		break;
		case CssStringTokenizer.TT_DIMENSION:
			numValue = _tokenizer.numValue;
			unit = _tokenizer.strValue;
			value = numValue + unit;
			_tokenizer.nextToken();
		break;
		case CssStringTokenizer.TT_NUMBER:
			numValue = _tokenizer.numValue;
			unit = "";
			value = "" + numValue;
			_tokenizer.nextToken();
		break;
		default:
			value = _tokenizer.toString();
			_tokenizer.nextToken();
		break;
		}
		// Comma-separated items join this node's text, e.g. "Arial, sans-serif" stays one term.
		while (_tokenizer.tokenType == ',')
		{
			value += ", ";
			_tokenizer.nextToken();
			value += _tokenizer.strValue;
			_tokenizer.nextToken();
		}

		if( value.equals("rgb") || value.equals("rgba") )
		{
			// Each channel is rounded and shifted in: rgb(255,0,0) goes 0xFFFFFFFF, 0xFFFFFFFF,
			// 0xFFFFFF00, 0xFFFF0000.
			for (int i = 0; i < 3; i++)
			{
				_tokenizer.require(i == 0 ? '(' : ',');
				_tokenizer.nextToken();
				_tokenizer.require(CssStringTokenizer.TT_NUMBER);
				color = (color<<8) | (int) Math.round(_tokenizer.numValue);
				_tokenizer.nextToken();
			}
			if( value.equals("rgba") )
			{
				_tokenizer.require(',');
				_tokenizer.nextToken();
				_tokenizer.require(CssStringTokenizer.TT_NUMBER);
				// The alpha fraction is scaled to 0–255 and replaces the top byte, e.g. 0.5 rounds
				// to 128.
				color = (color & 0xFFFFFF) | ((int)Math.round(255 * _tokenizer.numValue) << 24);
				_tokenizer.nextToken();
			}
			_tokenizer.require(')');
			_tokenizer.nextToken();
		}
		
		// EOF, ';' and '}' end the chain; any other token starts the next term, parsed by
		// recursion.
		switch (_tokenizer.tokenType)
		{
			case CssStringTokenizer.TT_EOF:
			case ';':
			case '}':
				return;
		}
		
		next = new CssValue();
		next.parse(_tokenizer);
	}
	
	/**
	 * Terms are joined with single spaces after the ", " separators added during parse.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(value);
		if( next != null )
		{
			sb.append(' ');
			sb.append(next.toString());
		}
		return sb.toString();
	}

	public int getColor()
	{
		return color;
	}
	public String getValue()
	{
		return value;
	}
	public String getUnit()
	{
		return unit;
	}
	public double getNumValue()
	{
		return numValue;
	}
}
