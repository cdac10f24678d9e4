/*
 * Sorts numbers largest first, comparing their values truncated to Int.
 */
package app.belrevia

class CalidadDescendente : Comparator<Number> {
    override fun compare(valorA: Number, valorB: Number): Int =
        compareValues(valorB.toInt(), valorA.toInt())
}
