/*
 * Orders printer maps by their "address" string; a missing or non-string value makes the cast
 * throw.
 */
package com.telrilor.mtpprinter

import kotlin.comparisons.compareValues

private class PrinterAddressOrder : Comparator<Map<String, Any?>> {
  override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
    compareValues(a["address"] as String, b["address"] as String)
}
