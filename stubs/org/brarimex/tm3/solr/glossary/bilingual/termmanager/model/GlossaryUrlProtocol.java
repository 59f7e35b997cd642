/* Working replacement of the terminology library's repository address prefixes. */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum GlossaryUrlProtocol {
    LOCAL("local:");

    private final String protocol;

    GlossaryUrlProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** The prefix of a repository address; a local address continues with the index directory. */
    public String getProtocol() {
        return protocol;
    }
}
