/*
 * Wraps the web API in typed calls. Every request goes through call, which adds the session's
 * bearer token, runs it on the session's HTTP client and returns the body text or throws
 * ApiException. The public methods build JSON bodies or query strings, then map the replies into
 * Almacenamiento, ArchivoNube or Reserva. Its upload methods implement ApiSubidas, and a session
 * id from iniciarSesion can be passed to reservar.
 */
package app.belrevia.nube.data

import app.belrevia.BuildConfig
import app.belrevia.nube.core.ApiException
import app.belrevia.nube.core.ApiSubidas
import app.belrevia.nube.core.Reserva
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Cliente de la API web: subir, listar, abrir (URL firmada temporal), borrar,
 * cuota y términos. Implementa [ApiSubidas] para las subidas.
 */
class Api(private val sesion: Sesion) : ApiSubidas {

    /**
     * On a 2xx reply this returns the raw text. A network IOException becomes ApiException("red").
     * Any other status becomes ApiException carrying the server's "error" field, or
     * "error_interno" when the body is not JSON with that key, plus the HTTP code.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        val b = Request.Builder()
            .url("${BuildConfig.API_BASE}/api" + path)
            .header("Authorization", "Bearer ${sesion.token()}")
        val req = when {
            // Con JSON usamos su media type.
            body != null -> b.method(method, body.toString().toRequestBody("application/json".toMediaType()))
            // Los métodos distintos de GET llevan un cuerpo, aunque vacío.
            method != "GET" -> b.method(method, ByteArray(0).toRequestBody())
            // GET sin cuerpo.
            else -> b.method(method, null)
        }.build()
        val res = try { sesion.http.newCall(req).execute() } catch (e: IOException) {
            throw ApiException("red")
        }
        // use closes the response even when the error path throws. The body is read before the
        // status check so that the error text can be parsed.
        return res.use {
            val txt = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // 401 = token inválido o caducado: se limpia la sesión.
                if (it.code == 401) sesion.limpiar()
                throw ApiException(runCatching { JSONObject(txt).getString("error") }.getOrDefault("error_interno"), it.code)
            }
            txt
        }
    }

    private fun obj(m: String, p: String, b: JSONObject? = null) = JSONObject(call(m, p, b))

    fun yo(): Almacenamiento {
        val j = obj("GET", "/me")
        // Terms count as accepted when accepted_terms_at is present and not JSON null. A missing
        // email becomes an empty string.
        return Almacenamiento(
            j.getLong("used_bytes"), j.getLong("quota_bytes"), j.getInt("file_count"),
            j.getLong("max_file_bytes"), j.optString("email"), !j.isNull("accepted_terms_at"),
        )
    }

    fun aceptarTerminos() { call("POST", "/terms/accept", JSONObject()) }

    fun archivos(tipo: String?, q: String?, orden: String): List<ArchivoNube> {
        // orden and tipo are inserted as given, while q is URL-encoded and added only when
        // non-blank. For example, tipo "image", q "a b" and orden "recent" give
        // "/files?order=recent&type=image&q=a+b".
        var p = "/files?order=$orden"
        tipo?.let { p += "&type=$it" }
        if (!q.isNullOrBlank()) p += "&q=" + URLEncoder.encode(q, "UTF-8")
        val arr = JSONArray(call("GET", p))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ArchivoNube(o.getString("id"), o.getString("original_name"), o.getString("mime_type"),
                o.getString("media_type"), o.getLong("size_bytes"), o.getString("created_at"))
        }
    }

    fun urlTemporal(id: String, descarga: Boolean): String =
        obj("POST", "/files/$id/url", JSONObject().put("download", descarga)).getString("url")

    fun borrar(id: String, nombreConfirmado: String) {
        call("DELETE", "/files/$id", JSONObject().put("confirm_name", nombreConfirmado))
    }

    // ApiSubidas
    override fun reservar(nombre: String, mime: String, tamano: Long, sha256: String, sesion: String?): Reserva {
        val cuerpo = JSONObject().put("name", nombre).put("mime", mime).put("size", tamano).put("sha256", sha256)
        if (sesion != null) cuerpo.put("session_id", sesion)
        val j = obj("POST", "/uploads", cuerpo)
        // A missing duplicate flag reads as false, and a missing bucket falls back to
        // "resguardos".
        return Reserva(
            j.optBoolean("duplicate"), j.getString("file_id"),
            j.getString("storage_path"), j.optString("bucket", "resguardos"),
        )
    }
    /**
     * This POST has no JSON, so call attaches an empty body.
     */
    override fun completar(fileId: String) { call("POST", "/uploads/$fileId/complete") }
    /**
     * optString yields an empty string, not null, when session_id is absent.
     */
    override fun iniciarSesion(total: Long, cantidad: Int): String? =
        obj("POST", "/sessions", JSONObject().put("total_size", total).put("file_count", cantidad)).optString("session_id")
    override fun actualizarSesion(id: String, estado: String, fallidos: Int) { call("PATCH", "/sessions/$id", JSONObject().put("estado", estado).put("failed", fallidos)) }
}
