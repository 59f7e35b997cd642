/* Working replacement of the terminology library's provider of local glossary connectors and repository managers. */
package org.brarimex.tm3.solr;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;

public class SolrConnectorProvider implements IConnectorProvider {

    public LocalSolrRepositoryManager createLocalRepositoryManager() {
        return new LocalSolrRepositoryManager();
    }

    @Override
    public IGlossaryConnector createConnector(ConnectionInfo info) {
        return info instanceof LocalSolrGlossaryConnectionInfo
                ? new LocalGlossaryConnector((LocalSolrGlossaryConnectionInfo) info) : null;
    }
}
