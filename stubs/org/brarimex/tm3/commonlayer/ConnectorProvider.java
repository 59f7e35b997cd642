/* Working replacement of the terminology library's connector lookup: one cached connector per connection. */
package org.brarimex.tm3.commonlayer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;

public class ConnectorProvider {

    private final List<IConnectorProvider> providers;
    private final Map<ConnectionInfo, IGlossaryConnector> connectors = new IdentityHashMap<ConnectionInfo, IGlossaryConnector>();

    public ConnectorProvider(List<IConnectorProvider> providers) {
        this.providers = new ArrayList<IConnectorProvider>(providers);
    }

    /** The connector of info, made by the first provider that handles it. */
    public synchronized IGlossaryConnector getConnector(ConnectionInfo info) throws TmException {
        IGlossaryConnector connector = connectors.get(info);
        for (int i = 0; connector == null && i < providers.size(); i++) {
            connector = providers.get(i).createConnector(info);
        }
        if (connector == null) {
            throw new TmException("No connector for glossary " + info.getName());
        }
        connectors.put(info, connector);
        return connector;
    }
}
