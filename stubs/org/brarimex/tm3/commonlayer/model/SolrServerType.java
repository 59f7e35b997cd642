/* Working replacement of the terminology library's repository kinds. */
package org.brarimex.tm3.commonlayer.model;

public enum SolrServerType {
    LOCAL_GLOSSARY
}
