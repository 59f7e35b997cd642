/* Working replacement of the foundation console listener for this project: prints progress on stderr. */
package org.brarimex.foundation3.core.progress;

public class CommandLineListener implements ProcessStatusListener {

    @Override
    public void listen(int entryCount, int percentageComplete, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        if (percentageComplete > 0 && percentageComplete <= 100) {
            System.err.println(percentageComplete + "% " + message);
        } else {
            System.err.println(message);
        }
    }
}
