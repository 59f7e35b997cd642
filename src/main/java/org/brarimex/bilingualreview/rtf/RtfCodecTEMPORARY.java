package org.brarimex.bilingualreview.rtf;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.Codec;

public class RtfCodecTEMPORARY extends Codec
{
	private boolean preserveUnicodeAnnotators;
	private Locale locale;
	
	public RtfCodecTEMPORARY() {
	}
	
	public RtfCodecTEMPORARY(boolean preserveUnicodeAnnotators, Locale locale) {
		this.preserveUnicodeAnnotators = preserveUnicodeAnnotators;
		this.locale = locale;
	}


	public String decode (String content)
	{
		throw notImplemented ();
	}

	public String decode (String content, String quote)
	{
		throw notImplemented ();
	}


	// ------------------------------
	// Encodes the string
	// ------------------------------

	public String encode (String content)
	{
		StringBuffer result = new StringBuffer ();

		int               i;
		char              ch;
		int			max = content.length();

		for (i=0; i<max; i++) { // for each char
			ch = content.charAt(i);
			short code = (short)ch;

			if (code == 0x0A) {
				result.append(ch);
			}
			else if (code == 0x09) {
				result.append(ch);
			}
			else if (0 <= code && code < 0x10) {
				result.append(  "\\'0");
				result.append(  Integer.toString( code , 16));
			}
			else if (code == 0x5c || code == 0x7b || code == 0x7d) {
				// For Japanese, a backslash is wrapped in its own Latin-font group.
				if (code == 0x5c && locale.isJapanese()) {
					result.append(  "{\\ltrch\\f1\\fs24\\noproof\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033 ");
				}

				result.append(  "\\");
				result.append(  ch);

				if (code == 0x5c && locale.isJapanese()) {
					result.append(  "}");
				}
			}
			else if (0x20 <= code && code < 0x80) {
				result.append(  ch);
			}
			else {
				// If this is a Unicode annotator escape and the code is set to preserve them, then
				// do not escape.
				if(this.preserveUnicodeAnnotators && ((ch == 0xFFF9) || (ch == 0xFFFA) || (ch == 0xFFFB)))
				{
					result.append(ch);
				}
				else
				{
					result.append (  "\\u");
					result.append (  code);
					result.append (  " ");
				}
			}
		}

		return (result.toString ());
	}


	// -------------------------------------------------
	// Encodes the string and replaces occurrences of the
	// quote character by the escaped string
	// -------------------------------------------------

	public String encode (String content, String quote)
	{
		throw notImplemented ();
	}


	public String encodeForCodeset (String content)
	{
		return encode(content);
	}
	

	public String encodeForCodeset (String content, String quote)
	{
		throw notImplemented ();
	}
}
