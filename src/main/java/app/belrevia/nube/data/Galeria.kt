/*
 * Builds upload items from content URIs, either a given list or every image and video in the media
 * store. Each item holds the URI string twice, a name normalized against its MIME type, that type
 * and a size.
 */
package app.belrevia.nube.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.Reglas

object Galeria {
    // Lee la metadata (nombre, tamaño) de cada uri; las que no tienen tipo se descartan.
    fun desdeUris(ctx: Context, uris: List<Uri>): List<ItemSubida> = uris.mapNotNull { u ->
        val cr = ctx.contentResolver
        // A URI with no MIME type is skipped, so the result can be shorter than the input.
        val mime = cr.getType(u) ?: return@mapNotNull null
        // These defaults stay when the query returns null or no row, so a size of -1 marks an
        // unknown size.
        var nombre = "archivo"; var tam = -1L
        cr.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) { nombre = it.getString(0) ?: "archivo"; tam = it.getLong(1) } }
        ItemSubida(u.toString(), u.toString(),
                   Reglas.normalizarNombre(nombre, mime), mime, tam)
    }

    // Todas las imágenes y videos de la galería, los más recientes primero.
    fun todo(ctx: Context): List<ItemSubida> {
        val out = mutableListOf<ItemSubida>()
        val colecciones = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        )
        for (coleccion in colecciones) {
            // Rows are newest first only within each collection, so all images come before all
            // videos rather than being merged by date.
            ctx.contentResolver.query(coleccion,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE),
                null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(coleccion, c.getLong(0))
                    val mime = c.getString(3) ?: continue
                    out += ItemSubida(uri.toString(), uri.toString(),
                        Reglas.normalizarNombre(c.getString(1) ?: "archivo", mime),
                        mime, c.getLong(2))
                }
            }
        }
        return out
    }
}
