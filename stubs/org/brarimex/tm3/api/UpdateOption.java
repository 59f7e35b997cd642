/* Working replacement of the terminology library's import mode: terms are added to what the index holds. */
package org.brarimex.tm3.api;

public enum UpdateOption {
    APPEND
}
