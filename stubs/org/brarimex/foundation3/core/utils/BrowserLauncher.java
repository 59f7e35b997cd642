/* Working replacement of the foundation browser launcher for this project: hands a URL to the desktop's
   browser command ($BROWSER, open, rundll32 or xdg-open) without waiting for it. */
package org.brarimex.foundation3.core.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens url (surrounding double quotes are removed) in a browser. The second argument is not used.
     *
     * @throws IOException when no browser command can be started
     */
    public static void openURL(String url, boolean unused) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("No URL to open.");
        }
        url = url.trim();
        if (url.length() > 1 && url.startsWith("\"") && url.endsWith("\"")) {
            url = url.substring(1, url.length() - 1);
        }
        List<String> command = new ArrayList<String>();
        String browser = System.getenv("BROWSER");
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (browser != null && !browser.trim().isEmpty()) {
            command.addAll(Arrays.asList(browser.split(":")[0].trim().split("\\s+")));
        } else if (os.startsWith("mac")) {
            command.add("open");
        } else if (os.startsWith("windows")) {
            command.addAll(Arrays.asList("rundll32", "url.dll,FileProtocolHandler"));
        } else {
            command.add("xdg-open");
        }
        if (command.contains("%s")) {
            command.set(command.indexOf("%s"), url);
        } else {
            command.add(url);
        }
        new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }
}
