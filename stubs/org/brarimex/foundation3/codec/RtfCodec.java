/* Working replacement of the foundation RTF codec for this project: plain text to ASCII-only RTF text. */
package org.brarimex.foundation3.codec;

public class RtfCodec extends Codec {

    /**
     * Escapes content for RTF: tab and newline stay, other control chars become \'hh, backslash and
     * braces get a backslash, printable ASCII stays, everything else becomes \\uN followed by a space
     * (N the signed 16-bit value). null gives "".
     */
    @Override
    public String encode(String content) {
        if (content == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(content.length() + 16);
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == '\n' || ch == '\t') {
                sb.append(ch);
            } else if (ch < 0x20) {
                sb.append("\\'").append(ch < 0x10 ? "0" : "").append(Integer.toHexString(ch));
            } else if (ch == '\\' || ch == '{' || ch == '}') {
                sb.append('\\').append(ch);
            } else if (ch < 0x80) {
                sb.append(ch);
            } else {
                sb.append("\\u").append((short) ch).append(' ');
            }
        }
        return sb.toString();
    }
}
