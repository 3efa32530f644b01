/* Stand-in for the iMin printer SDK's PrintUtils (a device SDK, not served): one shared instance. */
package com.imin.printerlib.print;

public class PrintUtils {
  private static final PrintUtils INSTANCE = new PrintUtils();

  public static PrintUtils getInstance() {
    return INSTANCE;
  }
}
