/* Working replacement of the foundation XML utilities for this project: dom4j serialisation of element
   content, namespace-free element text, and XML entity encoding/decoding. */
package org.brarimex.foundation3.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class XmlUtils {

    private static final Pattern NAMESPACE = Pattern.compile("xmlns(:[^=]*?)?=['\"][^'\"]*?['\"]\\s*");
    private static final Pattern TRAILING_SPACE = Pattern.compile("\\s+>");
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

    private XmlUtils() {
    }

    /**
     * The content of e (children only) as dom4j's XMLWriter writes it. Namespaces in scope at e are not
     * declared again; when prefixes are given, only in-scope namespaces with one of these prefixes are left out.
     */
    public static String getInnerXml(Element e, String... prefixes) {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, new OutputFormat()) {
            @Override
            protected void writeNamespace(Namespace ns) throws IOException {
                writeNamespace(ns.getPrefix(), ns.getURI());
            }

            @Override
            protected void writeNamespace(String prefix, String uri) throws IOException {
                Namespace inScope = e.getNamespaceForPrefix(prefix);
                boolean implied = inScope != null && inScope.getURI().equals(uri)
                        && (prefixes.length == 0 || Arrays.asList(prefixes).contains(prefix == null ? "" : prefix));
                if (!implied) {
                    super.writeNamespace(prefix, uri);
                }
            }
        };
        try {
            for (Object o : e.content()) {
                if (!(o instanceof Namespace)) {
                    writer.write((Node) o);
                }
            }
            writer.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toString();
    }

    /** e as XML with every namespace declaration removed. */
    public static String asXmlNoNamespace(Element e) {
        String xml = NAMESPACE.matcher(e.asXML()).replaceAll("");
        return TRAILING_SPACE.matcher(xml).replaceAll(">");
    }

    /** Escapes &amp; &lt; &gt; &quot; &apos;; null gives "". */
    public static String encodeXmlEntitiesFull(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Replaces the five named entities and numeric character references; null stays null. */
    public static String decodeXmlEntities(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String text;
            if (name.startsWith("#")) {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                try {
                    text = new String(Character.toChars(Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException ex) {
                    text = m.group();
                }
            } else {
                text = name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                        : name.equals("quot") ? "\"" : "'";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
