/* Working replacement of the terminology library's connector factory contract. */
package org.brarimex.tm3.api;

import org.brarimex.tm3.api.glossary.IGlossaryConnector;

public interface IConnectorProvider {

    /** A new connector for info, or null when this provider does not handle that kind of connection. */
    IGlossaryConnector createConnector(ConnectionInfo info) throws TmException;
}
