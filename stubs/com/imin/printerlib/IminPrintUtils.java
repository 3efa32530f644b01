/*
 * Stand-in for the iMin printer SDK (a device SDK, not served): one printer per process, ready
 * (status 0) once initPrinter has chosen its connection, with the SDK's static print queue.
 */
package com.imin.printerlib;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IminPrintUtils {
  public enum PrintConnectType { SPI }

  /** Print jobs the SDK has not yet sent to the printer. */
  public static final List<byte[]> printQueueListNor = Collections.synchronizedList(new ArrayList<>());

  private static IminPrintUtils instance;
  private PrintConnectType connectType;

  public static synchronized IminPrintUtils getInstance(Context context) {
    if (instance == null) instance = new IminPrintUtils();
    return instance;
  }

  public void initPrinter(PrintConnectType type) {
    connectType = type;
  }

  /** 0 when ready, -1 before initPrinter. */
  public int getPrinterStatus() {
    return connectType == null ? -1 : 0;
  }
}
