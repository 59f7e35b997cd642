package org.brarimex.bilingualreview.ptag2;

// Defines visitor interface for the double visitor pattern
public interface InterfacePtagStringVisitor {
    public void reset();
    public void processText(String strText);
    public void processTag(String tagName, String fullTag) throws TagConverterException;
}
