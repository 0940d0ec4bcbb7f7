/*
 * Formats with only the first numberOfVars values, and copyOf pads with nulls when too few are
 * given.
 */
package com.lorvemex.android.sdk.helpers

object StringFormatter {

    fun formatString(values: Array<Any?>, numberOfVars: Int, stringToFormat: String, format: String): String {
        val valsToUse = values.copyOf(numberOfVars)
        return String.format(stringToFormat, *valsToUse)
    }
}
