/*
 * Sorts JSON objects by their numeric tbr field, largest value first.
 */
package app.belrevia

import org.json.JSONObject

class TbrDescendente : Comparator<JSONObject> {
    override fun compare(formatoA: JSONObject, formatoB: JSONObject): Int =
        compareValues(formatoB.optDouble("tbr"), formatoA.optDouble("tbr"))
}
