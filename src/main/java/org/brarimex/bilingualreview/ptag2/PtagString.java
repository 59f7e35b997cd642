/*
 * Holds one segment in three forms: the original TXML, its ptag text, and a map from each
 * placeholder to the XML it stands for, along with locale, filter format and a dirty flag. The
 * masked ptag text is built with MaskTagsVisitor on first request and cached. setPtagString clears
 * the cache, so the masked form is rebuilt from the new text.
 */
package org.brarimex.bilingualreview.ptag2;

import java.util.LinkedHashMap;
import java.util.Set;

import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlParser;

public class PtagString {

    private FilterFormat filterFormat = FilterFormat.UNKNOWN;

    private LinkedHashMap<String, String> ptagMap = new LinkedHashMap<String, String>();

    private String origTxml = "";

    private String ptagText = "";
    
    private String ptagTextMasked = null;

    private Locale locale;
    
    private boolean isDirty = false;
    
    public enum FilterFormat {
        UNKNOWN(0, "unknown"), TXML(1, "Txml"), TXLF(2, "Txlf");
        private int code;
        private String name;

        private FilterFormat(int c, String name) {
            code = c;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    public PtagString(FilterFormat filterFormat) {
        this.filterFormat = filterFormat;
    }

    public PtagString(FilterFormat filterFormat, String txml, String ptag,
            LinkedHashMap<String, String> ptagMap) {
        this.filterFormat = filterFormat;
        this.origTxml = txml;
        this.ptagText = ptag;
        // The map passed in is kept as the same object, so later changes made by the caller show
        // here.
        this.ptagMap = ptagMap;
    }

    public FilterFormat getFilterFormat() {
        return filterFormat;
    }
    
    public boolean isDirty() {
        return isDirty;
    }
    
    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setOrigTxml(String origTxml) {
        this.origTxml = origTxml;
    }

    public void setPtagString(String ptagText) {
        this.ptagTextMasked = null;
        this.ptagText = ptagText;
    }

    public String getOrigTxml() {
        return origTxml;
    }

    /**
     * Parses the stored TXML again on every call.
     */
    public Element getOrigTxmlAsElement() {
        return XmlParser.parseXmlFragment(origTxml);
    }

    public String getPtagString() {
        return ptagText;
    }
    
    public String getPtagStringMasked() {
        if (ptagTextMasked == null) {
            MaskTagsVisitor visitor = new MaskTagsVisitor();
            PtagStringParser parser = new PtagStringParser(visitor);
            try {
                parser.tokenize(getPtagString());
                ptagTextMasked = visitor.getResult();
            } catch (TagConverterException ex) {
                // Tokenizing errors are rethrown unchecked, so this getter declares no checked
                // exception.
                throw new RuntimeException(ex);
            }
        }
        
        return ptagTextMasked;
    }

    /**
     * Builds fresh nodes on every call, each holding the placeholder's XML with isAccountedFor
     * false. Each conversion therefore gets its own tracking state, and the stored map is left
     * untouched.
     */
    public LinkedHashMap<String, PtagErrorCheckerNode> getTagMapCheckList() {
        LinkedHashMap<String, PtagErrorCheckerNode> nodes = new LinkedHashMap<>();
        Set<String> keys = this.ptagMap.keySet();
        for (String key : keys) {
            nodes.put(key, new PtagErrorCheckerNode(key, ptagMap.get(key)));
        }
        
        return nodes;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("txml="); sb.append(origTxml);
        sb.append("\nptag="); sb.append(ptagText);
        sb.append("\nlocale=" + locale);

        return sb.toString();
    }
}
