/*
 * Turns an XLIFF segment fragment string into TranslatableContent. The string is parsed with the
 * gs4tr namespace declared. A copy of the root then has its unpartnered open and close tags
 * removed. The copy's direct children are walked in document order, adding text runs and typed
 * placeables to an XliffTranslatableContentBuilder. Close tags take their content type from the
 * open tag with the same reference id, so open tags are recorded as they are met. Any failure
 * during conversion is rethrown as TagConverterException.
 */
package org.brarimex.bilingualreview.ptag2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;

public class XliffHelper
{

    /**
     * Declaration handed to the parser so that gs4tr-prefixed attributes in the fragment resolve.
     */
    public final static String GS4TR_NAMESPACE = "xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\"";

    /**
     * Tag and attribute names are looked up once from the library enums and compared by plain
     * string equality below.
     */
    private static final String BPT = PlaceableTagName.BPT.tagName();
    private static final String EPT = PlaceableTagName.EPT.tagName();
    private static final String PH = PlaceableTagName.PH.tagName();
    private static final String IT = PlaceableTagName.IT.tagName();
    private static final String BX = PlaceableTagName.BX.tagName();
    private static final String EX = PlaceableTagName.EX.tagName();
    private static final String X = PlaceableTagName.X.tagName();
    private static final String CTYPE = XliffAttribute.CTYPE.attribute();
    private static final String ID = XliffAttribute.ID_ATTRIBUTE.attribute();
    private static final String POS = XliffAttribute.POS.attribute();
    private static final String RID = XliffAttribute.REFERENCE_ID.attribute();
    private static final String FAKE = XliffAttribute.PLACEABLE_FAKE.attribute();
    private static final String EQUIVALENT_TEXT = XliffAttribute.EQUIVALENT_TEXT.attribute();
    /**
     * Attribute name taken literally, not from XliffAttribute.
     */
    private static final String REQUIRED = "required";

    public TranslatableContentBuilder.TranslatableContent xliffToXliffTranslatableContent(String xliff) throws TagConverterException
    {
        // Catching Throwable wraps every failure, including the RuntimeException raised for mrk
        // and any runtime error from parsing, into the checked exception.
        try {
            XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
                    TranslatableContentBuilder.TranslatableContentType.SEGMENT);

            Element target = XmlParser.parseXliffFragment(xliff, GS4TR_NAMESPACE);
            convertSegmentContent(contentBuilder, target);

            return contentBuilder.getTranslatableContent();
        } catch (Throwable ex) {
            throw new TagConverterException(ex);
        }
    }

    private void convertSegmentContent(final XliffTranslatableContentBuilder builder, final Element srcOrTrg)
    {
        // Orphans are dropped first, so each remaining close tag has an open tag under the same
        // key for the ctype lookup below.
        final Element cleanedSrcOrTrg = removeOrphanedPairs(srcOrTrg);
        // Maps reference id to the open element, filled as bpt and bx tags are met.
        Map<String, Element> pairedOpen = new HashMap<String, Element>();

        List<Node> content = cleanedSrcOrTrg.content();
        for (Node node : content)
        {
            if (node.getNodeType() == Node.TEXT_NODE)
            {
                // Empty text nodes add nothing to the builder.
                if (StringUtils.isNotEmpty(node.getText())) {
                    builder.addText(node.getText());
                }
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element tag = (Element) node;
                XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();

                // The element's own text becomes the content of its placeable.
                if (StringUtils.isNotEmpty(tag.getText())) {
                    tagBuilder.addText(tag.getText());
                }

                boolean isolated = false;

                String name = tag.getName();

                TypedPlaceable placeable;
                // A missing fake attribute parses as false, since Boolean.parseBoolean returns
                // false for null.
                Boolean fake = Boolean.parseBoolean(tag.attributeValue(FAKE));
                if (name.equals(BPT) ||
                        name.equals(BX))
                {
                    placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
                            mapXliffTagType(tag.attributeValue(CTYPE)), tag.attributeValue(ID));

                    // The key is rid, or id when rid is blank. For example, <bx id="3"/> is stored
                    // under "3".
                    String refId = tag.attributeValue(RID);
                    if (StringUtils.isBlank(refId))
                        refId = tag.attributeValue(ID);

                    placeable.setReferenceId(refId);
                    placeable.setFake(fake);
                    pairedOpen.put(refId, tag);
                }
                else if (name.equals(EPT) ||
                        name.equals(EX))
                {
                    String refId = tag.attributeValue(RID);
                    if (StringUtils.isBlank(refId))
                        refId = tag.attributeValue(ID);

                    // The close placeable reuses the ctype of its open partner, not any ctype on
                    // the close tag itself.
                    placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
                            mapXliffTagType(pairedOpen.get(refId).attributeValue(CTYPE)), tag.attributeValue(ID));

                    placeable.setReferenceId(refId);
                    placeable.setFake(fake);
                }
                else if (name.equals(PH) ||
                        name.equals(X) ||
                        name.equals("g"))
                {
                    // A g element is treated as one standalone placeable here, not as a pair.
                    placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
                            mapXliffTagType(tag.attributeValue(CTYPE)), tag.attributeValue(ID));
                }
                else if (name.equals(IT))
                {
                    // Only pos="open" yields OPEN. Any other pos value, or none, yields CLOSE.
                    // Both are added as isolated placeables.
                    placeable = new TypedPlaceable("open".equals(tag.attributeValue(POS)) ? PlaceableClosingType.OPEN
                            : PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
                            mapXliffTagType(tag.attributeValue(CTYPE)), tag.attributeValue(ID));
                    isolated = true;
                }
                else if (name.equals("mrk"))
                {
                    // mrk aborts the conversion, and the caller wraps this error.
                    throw new RuntimeException("<mrk> not implemented for 'normal' XLIFF");
                }
                else {
                    // Unrecognized element names fall back to standalone placeables.
                    placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
                            mapXliffTagType(tag.attributeValue(CTYPE)), tag.attributeValue(ID));
                }

                copySpecialAttributes(tag, placeable);

                // Only it elements take the isolated path. Every other kind is added as a normal
                // placeable.
                if (isolated)
                    builder.addIsolatedPlaceable(placeable);
                else
                    builder.addPlaceable(placeable);
            }
        }
    }

    /**
     * Opening and closing elements (bpt/bx, ept/ex) can be left without their partner.
     * Use simple look up table to remove these leftover elements from a copy of the element.
     */
    private Element removeOrphanedPairs(Element elem)
    {
        // The work is done on a copy, so the caller's element keeps its orphaned tags.
        Element result = elem.createCopy();
        HashMap<String, Element> openings = new HashMap<String, Element>();
        HashMap<String, Element> closures = new HashMap<String, Element>();

        List<Node> children = result.content();
        for (Node node : children) {

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                String tagId;
                Element tag = (Element) node;

                if (tag.getName().equals("bpt") ||
                        tag.getName().equals("bx")) {

                    // Opens and closes are keyed the same way as in convertSegmentContent. A later
                    // tag with the same key replaces the earlier one in the map.
                    tagId = StringUtils.defaultIfBlank(tag.attributeValue(RID), tag.attributeValue(ID));
                    openings.put(tagId, tag);

                } else if (node.getName().equals("ept") ||
                        node.getName().equals("ex")) {

                    tagId = StringUtils.defaultIfBlank(tag.attributeValue(RID), tag.attributeValue(ID));
                    closures.put(tagId, tag);
                }
            }
        }

        // Any open key with no close key is detached. For example, bpt rid="1" with ept rid="2"
        // detaches both, one in each loop.
        Set<String> keys = openings.keySet();
        for (String key : keys ) {
            if (closures.get(key) == null) {
                openings.get(key).detach();
            }
        }

        keys = closures.keySet();
        for (String key : keys ) {
            if (openings.get(key) == null) {
                closures.get(key).detach();
            }
        }

        return result;
    }

    private void copySpecialAttributes(final Element tag, final TypedPlaceable placeable)
    {
        // An empty equiv-text is still copied. Only an absent attribute is skipped.
        String equiv_text = tag.attributeValue(EQUIVALENT_TEXT);
        if (equiv_text != null) {
            placeable.setEquivText(equiv_text);
        }

        // The value is set only when non-blank. new Boolean gives true only for "true", ignoring
        // case, and false for any other text.
        String required = tag.attributeValue(XliffHelper.REQUIRED);
        if (StringUtils.isNotBlank(required)) {
            placeable.setRequired(new Boolean(required));
        }
    }

    private PlaceableTypeHolder mapXliffTagType(final String type)
    {
        // A missing or empty ctype is normalized as "unknown".
        if (StringUtils.isEmpty(type))
        {
            return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeType("unknown"));
        }

        return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeType(type));
    }
}
