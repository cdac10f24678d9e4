/*
 * Orders URL strings so those containing .m3u8 or .mpd sort before all others.
 */
package app.belrevia

class PrioridadManifiesto : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // False sorts before true, so manifest URLs come first.
        val noEsManifiesto = { u: String -> !u.contains(".m3u8") && !u.contains(".mpd") }
        return compareValues(noEsManifiesto(a), noEsManifiesto(b))
    }
}
