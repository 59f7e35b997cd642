package org.brarimex.bilingualreview.ptag2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

public class TxlfTagConverter extends AbstractTagConverter
{
    private static final Pattern PATTERN_NAMESPACE = Pattern.compile("xmlns(:[^=]*?)?=['\"][^'\"]*?['\"]\\s*");
    private static final Pattern PATTERN_TRAILINGSPACE = Pattern.compile("\\s+>");

    public static String getInnerXmlNoNamespace(Element element){
        String result = XmlUtils.getInnerXml(element);
        result =  PATTERN_NAMESPACE.matcher(result).replaceAll("");
        return PATTERN_TRAILINGSPACE.matcher(result).replaceAll(">");
    }

    public TxlfTagConverter()
    {
        this.setXmlEncodeDecode(false);
    }

    public TxlfTagConverter(boolean xmlEncodeDecode)
    {
        this.setXmlEncodeDecode(xmlEncodeDecode);
    }

    /**
     * @param sourceTxlf -- XLIFF file with source segments.
     * @return PtagString object -- containing XLIFF pTags, and pseudo string
     * for view in HTML.
     * @throws TagConverterException
     */
    public PtagString txlfSourceToPtag(String sourceTxlf) throws TagConverterException
    {
        return txlfToPtag(sourceTxlf, true);
    }

    /**
     * @param targetTxlf -- XLIFF file with target segments.
     * @return PtagString object -- containing XLIFF pTags, and pseudo string
     * for view in HTML.
     * @throws TagConverterException
     */
    public PtagString txlfTargetToPtag(String targetTxlf) throws TagConverterException
    {
        return txlfToPtag(targetTxlf, false);
    }

    /**
     * @param txlf -- XLIFF file from which to extract Ptag tags.
     * @param isSource -- whether the XLIFF holds source segments.
     * @return PtagString object -- containing Ptag tags obtained from the
     * XLIFF, and pseudo string for view in HTML.
     * @throws TagConverterException
     */
    private PtagString txlfToPtag(String txlf, boolean isSource) throws TagConverterException
    {
        PtagString pString = null;

        tags = new LinkedHashMap<String, String>();
        tagCount = 1;

        String placeHolderNameRaw = null;
        String placeHolderName = null;
        String result = null;

        this.isSource = isSource;

        result = ptagEncode(txlf);


        // declare the GS4TR namespace so that prefixed attributes parse
        Element root = XmlParser.parseXliffFragment(result,
                "xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\"");
        result = getInnerXmlNoNamespace(root);
        if (isReplacePtagsWithSpace() && !root.isTextOnly()) {
            replaceTxmlTagsWithSpaces(root);
            result = txlf = XmlUtils.getInnerXml(root);
        } else if (isReplacePtagsWithNothing() && !root.isTextOnly()) {
            replaceTxmlTagsWithNothing(root);
            result = txlf = XmlUtils.getInnerXml(root);
        }
        
        
        List<Element> children = root.elements();
        if (children == null || (children.size() == 0))
        {
            pString = new PtagString(PtagString.FilterFormat.TXLF, txlf, this.isXmlEncodeDecode() ? XmlUtils.decodeXmlEntities(result) : result, tags);
        }
        else
        {
            Iterator<Element> it = children.iterator();

            while (it.hasNext())
            {
                Element elem = it.next();
                placeHolderNameRaw = encodeRawTagNameForIcuAssistedConversion(
                        Matcher.quoteReplacement("[" + XmlUtils.getInnerXml(elem) + "]"));
                placeHolderName = parseTxlfTag(elem);
                String findTxml = tags.get(placeHolderName);
                String result2 = result.replaceFirst(Pattern.quote(findTxml),
                        this.isTagContentRaw() ? placeHolderNameRaw : placeHolderName);

                if (result2.equals(result) && findTxml.endsWith("/>")) {
                    // The self-closing tag may appear in paired form; try converting that form instead.
                    StringBuffer sb = new StringBuffer();
                    sb.append(findTxml.subSequence(0, findTxml.length()-2));
                    sb.append("></" + elem.getQualifiedName() + ">");
                    result2 = result.replaceFirst(Pattern.quote(sb.toString()),
                            this.isTagContentRaw() ? placeHolderNameRaw : placeHolderName);
                    if (result2.equals(result)) {
                        //Still havent been able to find the match so throw an error. 
                        throw new TagConverterException("Could not convert self-closing form of txlf: " + findTxml);
                    }
                    
                }

                result = result2;
            }
            
            pString = new PtagString(PtagString.FilterFormat.TXLF, txlf, this.isXmlEncodeDecode() ? XmlUtils.decodeXmlEntities(result) : result, tags);
            
        }

        // error checking of the txlf on input
        if (this.isSource || isCheckAllTagRules())
        {
            this.isWellformed(pString);
        }

        // this is a one-shot - turn off.
        this.isSource = false;

        return pString;
    }

    /**
     * @param ptagText -- Pseudo-string that is wrapped with bracketed Ptags.
     * @param sourceTxlf -- XLIFF with source segments into which the pTags will
     * be inserted. The function also checks that there are not duplicate pTags
     * and it checks for well-formedness.
     * @return -- Unbracketed Ptagged XLIFF file.
     * @throws TagConverterException
     */
    public String ptagToTxlf(String ptagText, String sourceTxlf) throws TagConverterException
    {
    	ptagText = this.isXmlEncodeDecode() ? XmlUtils.encodeXmlEntitiesFull(ptagText) : ptagText;
    	PtagCollectorVisitor tagCollector = new PtagCollectorVisitor();
        PtagStringParser ptagStrParser = new PtagStringParser(tagCollector);

        ptagStrParser.tokenize(ptagText);

        this.isWellformed(tagCollector.getResultAsErrorCheckerNodeMap());

        if (this.isCheckAllTagRules())
        {
            this.isCharactersValid(ptagText);
        }

        PtagString parentPString = txlfSourceToPtag(sourceTxlf);

        LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList = parentPString.getTagMapCheckList();
        Ptag2XmlVisitor handler = new Ptag2XmlVisitor(this, tagCheckList);
        ptagStrParser = new PtagStringParser(handler);

        ptagStrParser.tokenize(ptagText);
        
        String result = handler.getResult();

        if (this.isCheckAllTagRules())
        {
            this.allTagsAccountedFor(tagCheckList);
        }

        // drop the GS4TR namespace declaration added for parsing
        return ptagDecode(result.replace("xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\" ", ""));
    }

    /**
     * @param elem - Element to convert to a ptag.
     * @return -- Ptag string to replace this Xlf tag.
     * @throws TagConverterException
     */
    private String parseTxlfTag(Element elem) throws TagConverterException
    {
        String placeHolderName = null;
        String tagId;

        try {

            if (elem.getName().equals("bpt") ||
                    elem.getName().equals("ept") ||
                    elem.getName().equals("bx") ||
                    elem.getName().equals("ex")) {

                tagId = StringUtils.defaultIfBlank(elem.attributeValue(XliffAttribute.REFERENCE_ID.attribute()),
                        elem.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()));
                String ptagName = (elem.getName().equals("bpt") ||
                        elem.getName().equals("bx")) ? "g" : "/g";
                placeHolderName = makePlaceHolder(ptagName, tagId);
                addTag(placeHolderName, elem);

            } else if (elem.getName().equals("ph") ||
                    elem.getName().equals("it") ||
                    elem.getName().equals("g") ||
                    elem.getName().equals("x")) {

                tagId = elem.attribute(XliffAttribute.ID_ATTRIBUTE.attribute()).getValue();
                placeHolderName = makePlaceHolder("", tagId);
                addTag(placeHolderName, elem);

            } else {
                throw new TagConverterException("Cannot convert txlf tag <" + elem.getName() + ">");
            }

            return placeHolderName;
        } catch (Throwable ex) {
            throw new TagConverterException(ex);
        }
    }

    protected void addTag(String placeHolderName, Element elem) throws TagConverterException
    {
        boolean isDuplicate = tags.get(placeHolderName) != null;
        if (
                (isDuplicate && isSource && !isAllowDuplicateTagsInTxSource())
                || (isDuplicate && !isSource && !isAllowDuplicateTagsInTxTarget() && isCheckAllTagRules()))
        {
            throw new TagConverterException("Detected a duplicate " + ((this.isSource) ? "Source" : "Target")
                    + " placeholder in native txlf! " + placeHolderName);
        }

        tags.put(placeHolderName, XmlUtils.asXmlNoNamespace(elem));
    }

    /**
     * Converts ptagText, using the sourceXliffContent, into XLIFF and returns it
     * as translatable content.
     *
     * @param ptagText - updated ptag text from the user.
     * @param sourceXliffContent - source Xliff content thats being used to parse the user ptag text into a valid xliff
     * string
     * @return - Translatable Content for the updated XLIFF
     * @throws - TagConverterException
     */
    public TranslatableContentBuilder.TranslatableContent ptagToXliffTranslatableContent(final String ptagText,
            String sourceXliffContent) throws TagConverterException
    {
        final String newTargetXliff = ptagToTxlf(ptagText, sourceXliffContent);

        final XliffHelper xliffHelper = new XliffHelper();

        return xliffHelper.xliffToXliffTranslatableContent(newTargetXliff);
    }
}
