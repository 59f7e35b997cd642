/*
 * Holds the application's version string as a constant behind a static getter.
 */
package org.brarimex.bilingualreview;

public class Version {
  private static final String VERSION = "1.25.0";

  public static String getVersion() {
    return VERSION;
  }
}
