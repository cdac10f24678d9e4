/*
 * Exposes the static list `fotos` through a ContentResolver. A URI carries the list index in its
 * last segment and the collection in its second segment. `query` turns matching entries into
 * cursor rows, `getType` gives the MIME type and `openFile` hands out the bytes. The list is
 * shared by every test and outlives each one.
 */
package app.belrevia.nube

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** El MediaStore del teléfono ("media"): fotos y videos con nombre, tipo y contenido. */
class GaleriaFalsa : ContentProvider() {
    data class Foto(val nombre: String, val mime: String, val datos: ByteArray) {
        /**
         * Any MIME type starting with "video" goes to "video". Everything else, e.g. "image/bmp",
         * goes to "images".
         */
        val coleccion get() = if (mime.startsWith("video")) "video" else "images"
    }

    companion object {
        val fotos = mutableListOf<Foto>()
        fun uri(i: Int): Uri = Uri.parse("content://media/external/${fotos[i].coleccion}/media/$i")
    }

    /**
     * Null when the last segment is not a number, as in a collection URI ending in "media". An
     * index past the end of the list throws.
     */
    private fun foto(uri: Uri) = uri.lastPathSegment!!.toIntOrNull()?.let { fotos[it] }

    override fun getType(uri: Uri) = foto(uri)?.mime

    override fun query(uri: Uri, columnas: Array<String>?, sel: String?, args: Array<String>?, orden: String?) =
        MatrixCursor(columnas).apply {
            // An item URI yields only its own index. A collection URI lists every index whose
            // collection matches segment 1: with a jpg, an mp4 and a bmp, "images" gives 0 and 2.
            val ids = foto(uri)?.let { listOf(uri.lastPathSegment!!.toInt()) }
                ?: fotos.indices.filter { fotos[it].coleccion == uri.pathSegments[1] }
            for (i in ids) addRow(columnas!!.map {
                when (it) { "_id" -> i; "_display_name" -> fotos[i].nombre; "_size" -> fotos[i].datos.size; "mime_type" -> fotos[i].mime; else -> null }
            })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes a fresh temp file holding a copy of the entry's bytes, so every read
        // starts at byte 0.
        val f = File.createTempFile("foto", null).apply { writeBytes(foto(uri)!!.datos) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
