/* Working replacement of the terminology library's reader of bilingual tab-delimited text glossaries: one entry per line,
   source term TAB target term (further columns ignored); BOM dropped, blank and malformed lines skipped. */
package org.brarimex.tm3.solr.glossary.bilingual.wf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.brarimex.tm3.api.glossary.IGlossaryReader;

public class WfImportReader implements IGlossaryReader {

    private final BufferedReader reader;
    private boolean firstLine = true;

    /** encoding: a Java charset name; null or unknown means UTF-8. */
    public WfImportReader(InputStream in, String encoding) {
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (encoding != null) {
                charset = Charset.forName(encoding);
            }
        } catch (IllegalArgumentException e) {
            // unsupported or illegal name: keep UTF-8
        }
        reader = new BufferedReader(new InputStreamReader(in, charset));
    }

    @Override
    public String[] next() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (firstLine && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            firstLine = false;
            String[] fields = line.split("\t", 3);
            if (fields.length >= 2 && !fields[0].trim().isEmpty() && !fields[1].trim().isEmpty()) {
                return new String[] { fields[0].trim(), fields[1].trim() };
            }
        }
        return null;
    }
}
