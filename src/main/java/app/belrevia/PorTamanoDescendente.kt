/*
 * Sorts files by byte length so the largest come first.
 */
package app.belrevia

import java.io.File

class PorTamanoDescendente : Comparator<File> {
    override fun compare(archivoA: File, archivoB: File): Int =
        compareValues(archivoB.length(), archivoA.length())
}
