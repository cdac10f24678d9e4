package app.belrevia

class PrioridadManifiesto : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val esMp4diverso = { u: String -> !u.contains(".m3u8") && !u.contains(".mpd") }
        // false sorts before true, so .m3u8/.mpd manifest URLs come before others.
        return compareValues(esMp4diverso(a), esMp4diverso(b))
    }
}
