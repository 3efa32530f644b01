/*
 * Orders printer maps by their "name" string, case-sensitively, so "Zeta" sorts before "alpha".
 */
package com.telrilor.mtpprinter

import kotlin.comparisons.compareValues

private class PrinterNameOrder : Comparator<Map<String, Any?>> {
  override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
    compareValues(a["name"] as String, b["name"] as String)
}
