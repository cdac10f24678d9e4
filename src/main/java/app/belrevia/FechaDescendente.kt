/*
 * Sorts files by last-modified time so the newest come first.
 */
package app.belrevia

import java.io.File

class FechaDescendente : Comparator<File> {
    override fun compare(archivoA: File, archivoB: File): Int =
        compareValues(archivoB.lastModified(), archivoA.lastModified())
}
