/*
 * Orders printer maps by "name" without regard to case, lowercasing with Locale.ROOT so the order
 * does not depend on the device language.
 */
package com.telrilor.mtpprinter

import java.util.Locale
import kotlin.comparisons.compareValues

private class PrinterNameIgnoreCaseOrder : Comparator<Map<String, Any?>> {
  override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
    compareValues(
      (a["name"] as String).lowercase(Locale.ROOT),
      (b["name"] as String).lowercase(Locale.ROOT)
    )
}
