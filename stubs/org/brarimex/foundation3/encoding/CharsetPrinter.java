/* Working replacement of the foundation charset detector for this project: BOM, UTF-16 and UTF-8 checks,
   falling back to windows-1252. */
package org.brarimex.foundation3.encoding;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CharsetPrinter {

    /** A Java charset name for the content of file. */
    public String guessEncoding(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // Without a BOM, mostly-Latin UTF-16 shows zero bytes in every other position.
        int evenZeros = 0;
        int oddZeros = 0;
        int n = Math.min(b.length, 4096);
        for (int i = 0; i < n; i++) {
            if (b[i] == 0) {
                if (i % 2 == 0) {
                    evenZeros++;
                } else {
                    oddZeros++;
                }
            }
        }
        if (oddZeros > n / 4 && oddZeros > 2 * evenZeros) {
            return "UTF-16LE";
        }
        if (evenZeros > n / 4 && evenZeros > 2 * oddZeros) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "windows-1252";
        }
    }
}
