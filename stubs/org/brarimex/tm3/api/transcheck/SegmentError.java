/* Working replacement of the terminology library's QA finding for one segment. */
package org.brarimex.tm3.api.transcheck;

public class SegmentError {

    private final String errorType;
    private final String errorComment;
    private final ValidationResultType errorSeverity;

    public SegmentError(String errorType, String errorComment, ValidationResultType errorSeverity) {
        this.errorType = errorType;
        this.errorComment = errorComment;
        this.errorSeverity = errorSeverity;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorComment() {
        return errorComment;
    }

    public ValidationResultType getErrorSeverity() {
        return errorSeverity;
    }
}
