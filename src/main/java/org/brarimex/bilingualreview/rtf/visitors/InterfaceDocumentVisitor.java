/*
 * Contract for document visitors that, after a pass, report error and duplicate-FID status, a
 * string-keyed map of OfflineFID objects, and a segment ID type.
 */
package org.brarimex.bilingualreview.rtf.visitors;

import java.util.Hashtable;
import java.util.Set;

import org.brarimex.bilingualreview.OfflineFID;

public interface InterfaceDocumentVisitor {
    public boolean hasError();
    public boolean hasDuplicateFID();
    public Set<String> getDuplicateFIDs();
    public Hashtable<String,OfflineFID> getOfflineFidMap();
    public String getSegIdType();
}
