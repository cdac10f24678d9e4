package app.belrevia.nube.core

import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente TUS 1.0.0 mínimo (creación + PATCH + HEAD): bucket y objectName
 * van en Upload-Metadata.
 *
 * [headers] se evalúa en cada request; la URL tus-firmada llega en la
 * respuesta de creación y se usa tal cual para el resto del ciclo.
 */
class TusClient(
    private val http: OkHttpClient,
    private val endpoint: String,
    private val headers: () -> Map<String, String>,
) {
    /**
     * TUS Upload-Metadata values must be base64, so UTF-8 names with spaces or commas can't break
     * the header list.
     */
    private fun b64(s: String) =
        Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    private fun Request.Builder.comun(): Request.Builder {
        header("Tus-Resumable", "1.0.0")
        // Headers are read on every call, so a rotated token is picked up mid-upload; they can
        // override Tus-Resumable.
        headers().forEach { (k, v) -> header(k, v) }
        return this
    }

    /** Crea la subida; devuelve la URL tus-firmada (Location). */
    fun crear(bucket: String, objeto: String, mime: String, tamano: Long): String {
        // Creation sends an empty POST body; only the declared Upload-Length fixes the total size.
        val req = Request.Builder().url(endpoint).comun()
            .header("Upload-Length", tamano.toString())
            .header("x-upsert", "true")
            .header(
                "Upload-Metadata",
                "bucketName ${b64(bucket)},objectName ${b64(objeto)}," +
                    "contentType ${b64(mime)},cacheControl ${b64("3600")}",
            )
            .post(ByteArray(0).toRequestBody())
            .build()
        // Only 201 counts as created; the error keeps up to 200 characters of the body.
        http.newCall(req).execute().use { r ->
            if (r.code != 201) throw HttpError(r.code, "tus_crear_${r.code}: ${r.body?.string()?.take(200)}")
            val loc = r.header("Location") ?: throw HttpError(500, "tus_sin_location")
            // A relative Location is joined to the endpoint base before "/storage/".
            return if (loc.startsWith("http")) loc else endpoint.substringBefore("/storage/") + loc
        }
    }

    /** Lo que el bucket ya recibió. Un 404/410 acá = sesión tus vencida. */
    fun offset(url: String): Long {
        val req = Request.Builder().url(url).comun().head().build()
        http.newCall(req).execute().use { r ->
            if (r.code == 404 || r.code == 410) throw HttpError(r.code, "tus_expirada")
            if (!r.isSuccessful) throw HttpError(r.code, "tus_head_${r.code}")
            // A success response without a numeric Upload-Offset is reported as 500.
            return r.header("Upload-Offset")?.toLongOrNull() ?: throw HttpError(500, "tus_sin_offset")
        }
    }

    /** Un chunk en el offset esperado; devuelve el offset nuevo. */
    fun enviar(url: String, offset: Long, datos: ByteArray, len: Int): Long {
        // Only the first len bytes of datos are sent, so one buffer can be reused for a shorter
        // final chunk.
        val req = Request.Builder().url(url).comun()
            .header("Upload-Offset", offset.toString())
            .patch(datos.toRequestBody("application/offset+octet-stream".toMediaType(), 0, len))
            .build()
        http.newCall(req).execute().use { r ->
            // 409 = el offset enviado no coincide con el del server.
            if (r.code == 409) throw HttpError(409, "tus_offset_desfasado")
            if (r.code != 204 && r.code != 200) throw HttpError(r.code, "tus_patch_${r.code}")
            // If the server omits Upload-Offset, it assumes the whole chunk landed: offset 100
            // with len 50 gives 150.
            return r.header("Upload-Offset")?.toLongOrNull() ?: (offset + len)
        }
    }
}
