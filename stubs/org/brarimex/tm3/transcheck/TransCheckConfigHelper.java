/* Working replacement of the terminology library's QA configuration reader. Format:
   <transcheck><check name="tags|numbers|emptytarget" severity="error|warning|off"/>...</transcheck>;
   checks not listed keep their defaults. */
package org.brarimex.tm3.transcheck;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.transcheck.ValidationResultType;

public class TransCheckConfigHelper {

    public static TransCheckConfig getTransCheckConfigFromStream(InputStream in) throws TmException {
        if (in == null) {
            throw new TmParseException("No TransCheck configuration");
        }
        Document doc;
        try {
            doc = XmlParser.createReader().read(in);
        } catch (DocumentException e) {
            throw new TmParseException("Malformed TransCheck configuration", e);
        }
        Element root = doc.getRootElement();
        if (!"transcheck".equals(root.getName())) {
            throw new TmParseException("TransCheck configuration: root element <transcheck> expected");
        }
        TransCheckConfig config = new TransCheckConfig();
        for (Object o : root.elements()) {
            Element check = (Element) o;
            String name = check.attributeValue("name");
            String severity = String.valueOf(check.attributeValue("severity")).trim().toUpperCase(java.util.Locale.ROOT);
            if (!"check".equals(check.getName()) || !config.isCheck(name)
                    || !severity.matches("ERROR|WARNING|OFF")) {
                throw new TmParseException("TransCheck configuration: bad element " + check.asXML());
            }
            config.setSeverity(name, severity.equals("OFF") ? null : ValidationResultType.valueOf(severity));
        }
        return config;
    }
}
