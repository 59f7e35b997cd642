/* Working replacement of the terminology library's connection to a local glossary index, named by its instance directory. */
package org.brarimex.tm3.solr.glossary.info;

import org.brarimex.tm3.api.ConnectionInfo;

public class LocalSolrGlossaryConnectionInfo extends ConnectionInfo {

    private final String instanceDir;
    private boolean writeToWf;

    public LocalSolrGlossaryConnectionInfo(String instanceDir) {
        this.instanceDir = instanceDir;
    }

    public String getInstanceDir() {
        return instanceDir;
    }

    /** Whether new terms would be written back to the glossary file; this replacement never adds terms. */
    public void setWriteToWf(boolean writeToWf) {
        this.writeToWf = writeToWf;
    }
}
