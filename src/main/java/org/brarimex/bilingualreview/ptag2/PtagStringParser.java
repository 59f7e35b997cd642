package org.brarimex.bilingualreview.ptag2;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Tokenizes a string into Ptag and text tokens. Fires tag and text events
 * on the visitor as the tokenization happens.
 * (Tokenization is a prerequisite for parsing, but they are not the same
 * process).
 */
public class PtagStringParser extends AbstractTagConverter
{

    private InterfacePtagStringVisitor eventHandler;
    private char END_OF_TEXT = 0x03;

    public PtagStringParser(InterfacePtagStringVisitor eventHandler)
    {

        this.eventHandler = eventHandler;

    }

    private void fireTagEvent(String tagContent) throws TagConverterException
    {
        eventHandler.processTag(StringUtils.mid(tagContent, 1, tagContent.length()
                - 2),
                tagContent);
    }

    private void fireTextEvent(String strText)
    {
        eventHandler.processText(strText);

    }

    /**
     * Main method that fires events as a string is tokenized.
     */
    public void tokenize(String pseudoString) throws TagConverterException
    {

        boolean bInTag = false;

        StringBuffer strCurrentText = new StringBuffer(128);

        // iterate over each character
        for (int i = 0; i < pseudoString.length(); i++)
        {

            char c = pseudoString.charAt(i);

            if (c == '[')
            {

                char nextc = (i == pseudoString.length() - 1) ? END_OF_TEXT
                        :
                        pseudoString.charAt(i + 1);
                        // special case if it's the last char in string - treat it
                        // as text

                if (nextc == END_OF_TEXT)
                {
                    strCurrentText.append(c);
                    fireTextEvent(strCurrentText.toString());
                    return;
                }

                // special case for double '[['
                if (nextc == '[')
                {
                    // it's an escape sequence
                    strCurrentText.append(c);
                    strCurrentText.append(nextc);
                    i++;
                }
                else if (bInTag)
                { // invalid to find another '[' in the current tag
                    fireTextEvent(strCurrentText.toString());
                    strCurrentText.setLength(0);
                    strCurrentText.append(c);
                }
                else
                {
                    // if we are already in "regular" text
                    if (strCurrentText.length() > 0)
                    {
                        fireTextEvent(strCurrentText.toString());
                        strCurrentText.setLength(0);
                    }
                    strCurrentText.append(c);
                    bInTag = true;
                }
            }
            else if (c == ']')
            {

                if (bInTag)
                {
                    strCurrentText.append(c);

                    // check the format of the PTAG
                    Matcher m = AbstractTagConverter.re_ptag.matcher(strCurrentText);
                    if (m.matches())
                    {
                        fireTagEvent(strCurrentText.toString());
                        strCurrentText.setLength(0);
                    }
                    else
                    {
                        // do not allow pseudos in pseudos
                        fireTextEvent(strCurrentText.toString());
                        strCurrentText.setLength(0);
                    }
                    bInTag = false;
                }
                else
                {
                    strCurrentText.append(c);
                }
            }
            else
            {
                strCurrentText.append(c);
            }
        }

        // left-over text?
        if (strCurrentText.length() > 0)
        {
            fireTextEvent(strCurrentText.toString());
        }

    }

    /**
     * test function only
     */
    public static void main(String[] argv)
    {
        class TagOnlyHandler implements InterfacePtagStringVisitor
        {
            public StringBuilder tags = new StringBuilder();

            @Override
            public void processTag(String tagName, String originalString) throws TagConverterException {
                tags.append(originalString);
            }

            @Override
            public void processText(String strText)
            {
                // ignore
            }

            public String getResult()
            {
                return tags.toString();
            }

            @Override
            public void reset()
            {
                tags = new StringBuilder();
            }
        }

        TagOnlyHandler handler = new TagOnlyHandler();
        PtagStringParser parser = new PtagStringParser(handler);
        try
        {

            String test1 = "[1a][[2][g][[g3][/g][[/g3]";
            parser.tokenize(test1);

            System.err.println(handler.getResult().equals(test1) ? "success" : "fail");

        }
        catch (TagConverterException e)
        {

            throw new RuntimeException(e);
        }

    }
}
