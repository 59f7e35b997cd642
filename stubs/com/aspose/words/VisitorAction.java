/* Working replacement of Aspose.Words for this project: what a visitor method asks the traversal to do. */
package com.aspose.words;

public final class VisitorAction {

    public static final int CONTINUE = 0;
    public static final int SKIP_THIS_NODE = 1;
    public static final int STOP = 2;

    private VisitorAction() {
    }
}
