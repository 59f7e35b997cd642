package org.brarimex.bilingualreview.ptag2;

/**
 * used by the tagCheckList. Holds generic info on the tag within the context
 * the state (isAccountedFor of the tagCheckList)
 */
public class PtagErrorCheckerNode {

    public String ptagName = null;

    public String tagAsXml = null;

    public boolean isAccountedFor = false;

    public PtagErrorCheckerNode(String ptagName) {
        this.ptagName = ptagName;
    }
    
    public PtagErrorCheckerNode(String ptagName, String tagAsXml) {
        this.ptagName = ptagName;
        this.tagAsXml = tagAsXml;
    }
}
