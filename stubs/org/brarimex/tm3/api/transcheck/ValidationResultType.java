/* Working replacement of the terminology library's QA severities. */
package org.brarimex.tm3.api.transcheck;

public enum ValidationResultType {
    ERROR, WARNING
}
