/* Working replacement of the terminology library's query side: which side of a segment is searched. */
package org.brarimex.tm3.api;

public enum QueryMatchLocation {
    SOURCE
}
