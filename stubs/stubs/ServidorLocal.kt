// Stand-in para las pruebas: un solo backend en memoria en esta máquina que hace de Supabase Auth
// (/auth/v1), del Worker de la app (/api) y del TUS de Supabase Storage (/storage/v1/upload/resumable).
package stubs

import app.belrevia.nube.core.Reglas
import app.belrevia.nube.core.Usuario
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class ServidorLocal(base: String, private val anonKey: String) {
    private val base = base.trimEnd('/')

    private class Cuenta(val id: String, var clave: String, var terminos: String? = null)
    private class Archivo(
        val id: String, val usuario: String, val nombre: String, val mime: String, val media: String,
        val tamano: Long, val sha: String, val ruta: String, val n: Long,
        val creado: String = Instant.now().toString(), @Volatile var completo: Boolean = false,
    )
    private class Subida(val objeto: String, val largo: Long, val datos: ByteArrayOutputStream = ByteArrayOutputStream())
    private class Enlace(val archivo: Archivo, val descarga: Boolean, val vence: Long)

    private val cuentas = ConcurrentHashMap<String, Cuenta>()                 // usuario → cuenta
    private val accesos = ConcurrentHashMap<String, String>()                 // access → usuario
    private val refrescos = ConcurrentHashMap<String, String>()               // refresh → usuario
    private val archivos = ConcurrentHashMap<String, Archivo>()
    private val objetos = ConcurrentHashMap<String, ByteArray>()              // objectName → bytes
    private val subidas = ConcurrentHashMap<String, Subida>()
    private val enlaces = ConcurrentHashMap<String, Enlace>()
    private val sesiones = ConcurrentHashMap<String, String>() // id → estado del último PATCH
    private val secuencia = AtomicLong()
    private val azar = SecureRandom()
    private var http: HttpServer? = null

    /** Cuántas subidas TUS se crearon (un duplicado no debe sumar). */
    val tusCreadas = AtomicInteger()
    /** expires_in que se entrega en login/refresh. */
    var expiraEn = 3600L

    init {
        // "usuario=CODIGO,usuario2=CODIGO2": cuentas restablecidas de entrada.
        System.getProperty("servidor.codigos")?.split(',')?.filter { '=' in it }?.forEach {
            restablecer(it.substringBefore('=').trim(), it.substringAfter('=').trim())
        }
    }

    fun iniciar(): ServidorLocal = apply {
        val u = URI(base)
        http = HttpServer.create(InetSocketAddress(u.host, u.port), 0).apply {
            createContext("/") { atender(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun detener() {
        http?.run { stop(0); (executor as ExecutorService).shutdownNow() }
        http = null
    }

    /** Reinicio del administrador: la clave pasa a ser [codigo] y se revocan todos los tokens. */
    fun restablecer(usuario: String, codigo: String) {
        val u = Usuario.normalizar(usuario)
        cuentas.getOrPut(u) { Cuenta(UUID.randomUUID().toString(), codigo) }.clave = codigo
        revocar(u)
    }

    private fun revocar(u: String) {
        accesos.values.removeIf { it == u }
        refrescos.values.removeIf { it == u }
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { azar.nextBytes(it) })

    /**
     * Access and refresh tokens are random opaque strings looked up in maps, not the signed JWTs
     * that Supabase Auth issues. expires_in is only reported: an access token here keeps working
     * until it is revoked, while a real one is refused once it expires.
     */
    private fun emitir(u: String): JSONObject {
        val a = token(); val r = token()
        accesos[a] = u; refrescos[r] = u
        // Real Supabase Auth also returns expires_at and a user object in this response. Here only
        // the two tokens, expires_in and token_type are sent.
        return JSONObject().put("access_token", a).put("refresh_token", r)
            .put("expires_in", expiraEn).put("token_type", "bearer")
    }

    private fun usuarioDe(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accesos[it] }

    // --- HTTP ---
    private fun atender(ex: HttpExchange) {
        try {
            val crudo = ex.requestBody.readBytes() // entero, antes de responder
            val ruta = ex.requestURI.path
            val cuerpo by lazy { runCatching { JSONObject(String(crudo)) }.getOrElse { JSONObject() } }
            when {
                ruta.startsWith("/auth/v1/") -> auth(ex, ruta, consulta(ex), cuerpo)
                ruta.startsWith("/api/") -> api(ex, ruta.removePrefix("/api/").split('/'), consulta(ex), cuerpo)
                ruta.startsWith(TUS) -> tus(ex, ruta.removePrefix(TUS).trim('/'), crudo)
                ruta.startsWith("/descarga/") -> descarga(ex, ruta.removePrefix("/descarga/"))
                else -> fallo(ex, 404, "no_encontrado")
            }
        } catch (_: Exception) {
            runCatching { fallo(ex, 500, "error_interno") }
        } finally { ex.close() }
    }

    private fun consulta(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun responder(ex: HttpExchange, codigo: Int, datos: ByteArray? = null, tipo: String = "application/json") {
        if (datos != null) ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (datos == null || datos.isEmpty()) -1 else datos.size.toLong())
        datos?.let { ex.responseBody.write(it) }
    }
    private fun json(ex: HttpExchange, codigo: Int, cuerpo: Any) = responder(ex, codigo, cuerpo.toString().toByteArray())
    private fun fallo(ex: HttpExchange, codigo: Int, error: String) = json(ex, codigo, JSONObject().put("error", error))
    private fun falloAuth(ex: HttpExchange, codigo: Int, error: String) = json(ex, codigo, JSONObject().put("error_code", error))

    // --- Supabase Auth ---
    private fun auth(ex: HttpExchange, ruta: String, q: Map<String, String>, b: JSONObject) {
        if (ex.requestHeaders.getFirst("apikey") != anonKey)
            return json(ex, 401, JSONObject().put("message", "No API key found in request"))
        when ("${ex.requestMethod} $ruta") {
            "POST /auth/v1/token" -> when (q["grant_type"]) {
                "password" -> {
                    val email = b.optString("email"); val u = email.substringBefore('@')
                    val c = cuentas[u]
                    if (c == null || email != Usuario.emailSintetico(u) || c.clave != b.optString("password"))
                        return falloAuth(ex, 400, "invalid_credentials")
                    json(ex, 200, emitir(u))
                }
                "refresh_token" -> {
                    // Rota: solo el refresh viejo deja de valer; el access emitido antes sigue valiendo.
                    val u = refrescos.remove(b.optString("refresh_token"))
                        ?: return falloAuth(ex, 400, "refresh_token_not_found")
                    json(ex, 200, emitir(u))
                }
                else -> falloAuth(ex, 400, "unsupported_grant_type")
            }
            "PUT /auth/v1/user" -> {
                val u = usuarioDe(ex) ?: return falloAuth(ex, 401, "bad_jwt")
                val c = cuentas.getValue(u).apply { clave = b.getString("password") }
                json(ex, 200, JSONObject().put("id", c.id).put("email", Usuario.emailSintetico(u)))
            }
            "POST /auth/v1/logout" -> {
                revocar(usuarioDe(ex) ?: return falloAuth(ex, 401, "bad_jwt"))
                responder(ex, 204)
            }
            else -> falloAuth(ex, 404, "not_found")
        }
    }

    // --- Worker ---
    private fun api(ex: HttpExchange, p: List<String>, q: Map<String, String>, b: JSONObject) {
        val m = ex.requestMethod
        if (m == "POST" && p == listOf("register")) {
            val nombre = b.optString("username")
            if (!Usuario.valido(nombre)) return fallo(ex, 400, "usuario_invalido")
            val u = Usuario.normalizar(nombre)
            if (cuentas.putIfAbsent(u, Cuenta(UUID.randomUUID().toString(), b.getString("secret"))) != null)
                return fallo(ex, 409, "usuario_en_uso")
            return json(ex, 200, JSONObject().put("ok", true))
        }
        val u = usuarioDe(ex) ?: return fallo(ex, 401, "no_autenticado")
        val cuenta = cuentas.getValue(u)
        val completos = archivos.values.filter { it.usuario == u && it.completo }
        fun propio(id: String) = archivos[id]?.takeIf { it.usuario == u }
        when {
            m == "GET" && p == listOf("me") -> json(ex, 200, JSONObject()
                .put("used_bytes", completos.sumOf { it.tamano }).put("quota_bytes", CUOTA)
                .put("file_count", completos.size).put("max_file_bytes", Reglas.MAX_ARCHIVO_DEFAULT)
                .put("email", Usuario.emailSintetico(u)).put("accepted_terms_at", cuenta.terminos ?: JSONObject.NULL))
            m == "POST" && p == listOf("terms", "accept") -> {
                cuenta.terminos = cuenta.terminos ?: Instant.now().toString()
                json(ex, 200, JSONObject())
            }
            m == "GET" && p == listOf("files") -> {
                val tipo = q["type"]; val texto = q["q"]
                val lista = completos.filter {
                    (tipo == null || it.media == tipo) && (texto == null || it.nombre.contains(texto, ignoreCase = true))
                }
                val ordenada = when (q["order"]) {
                    "antiguos" -> lista.sortedBy { it.n }
                    "nombre" -> lista.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.nombre })
                    "tamano" -> lista.sortedByDescending { it.tamano }
                    else -> lista.sortedByDescending { it.n } // "recientes"
                }
                json(ex, 200, JSONArray(ordenada.map {
                    JSONObject().put("id", it.id).put("original_name", it.nombre).put("mime_type", it.mime)
                        .put("media_type", it.media).put("size_bytes", it.tamano).put("created_at", it.creado)
                }))
            }
            m == "POST" && p.size == 3 && p[0] == "files" && p[2] == "url" -> {
                val a = propio(p[1])?.takeIf { it.completo } ?: return fallo(ex, 404, "no_encontrado")
                val t = token()
                enlaces[t] = Enlace(a, b.optBoolean("download"), System.currentTimeMillis() + 5 * 60_000)
                json(ex, 200, JSONObject().put("url", "$base/descarga/$t"))
            }
            m == "DELETE" && p.size == 2 && p[0] == "files" -> {
                val a = propio(p[1]) ?: return fallo(ex, 404, "no_encontrado")
                if (b.optString("confirm_name") != a.nombre) return fallo(ex, 400, "confirmacion_requerida")
                archivos.remove(a.id); objetos.remove(a.ruta)
                json(ex, 200, JSONObject())
            }
            m == "POST" && p == listOf("uploads") -> {
                val nombre = b.getString("name"); val mime = b.getString("mime")
                val tamano = b.getLong("size"); val sha = b.getString("sha256")
                val media = Reglas.mediaPara(mime, nombre) ?: return fallo(ex, 400, "tipo_no_permitido")
                if (tamano > Reglas.MAX_ARCHIVO_DEFAULT) return fallo(ex, 413, "archivo_demasiado_grande")
                completos.firstOrNull { it.sha == sha }?.let { return json(ex, 200, reserva(it, true)) }
                if (completos.sumOf { it.tamano } + tamano > CUOTA) return fallo(ex, 413, "cuota_excedida")
                val id = UUID.randomUUID().toString()
                val a = Archivo(id, u, nombre, mime, media, tamano, sha, "${cuenta.id}/$id/$nombre", secuencia.incrementAndGet())
                archivos[id] = a
                json(ex, 200, reserva(a, false))
            }
            m == "POST" && p.size == 3 && p[0] == "uploads" && p[2] == "complete" -> {
                val a = propio(p[1]) ?: return fallo(ex, 404, "no_encontrado")
                if (objetos[a.ruta]?.size?.toLong() != a.tamano) return fallo(ex, 409, "subida_incompleta")
                a.completo = true
                json(ex, 200, JSONObject())
            }
            m == "POST" && p == listOf("sessions") -> {
                val id = UUID.randomUUID().toString()
                sesiones[id] = "abierta"
                json(ex, 200, JSONObject().put("session_id", id))
            }
            m == "PATCH" && p.size == 2 && p[0] == "sessions" -> {
                if (!sesiones.containsKey(p[1])) return fallo(ex, 404, "no_encontrado")
                sesiones[p[1]] = b.getString("estado")
                json(ex, 200, JSONObject())
            }
            else -> fallo(ex, 404, "no_encontrado")
        }
    }

    private fun reserva(a: Archivo, duplicado: Boolean) = JSONObject().put("duplicate", duplicado)
        .put("file_id", a.id).put("storage_path", a.ruta).put("bucket", "resguardos")

    private fun descarga(ex: HttpExchange, t: String) {
        val e = enlaces[t]?.takeIf { it.vence > System.currentTimeMillis() }
        val datos = e?.let { objetos[it.archivo.ruta] } ?: return fallo(ex, 404, "no_encontrado")
        if (e.descarga) ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${e.archivo.nombre}\"")
        responder(ex, 200, datos, e.archivo.mime)
    }

    // --- TUS 1.0.0 de Storage ---
    private fun tus(ex: HttpExchange, id: String, crudo: ByteArray) {
        if (usuarioDe(ex) == null) return fallo(ex, 401, "no_autenticado")
        val h = ex.requestHeaders
        ex.responseHeaders.set("Tus-Resumable", "1.0.0")
        when (ex.requestMethod) {
            "POST" -> {
                val meta = h.getFirst("Upload-Metadata").orEmpty().split(',').associate {
                    it.trim().substringBefore(' ') to String(Base64.getDecoder().decode(it.trim().substringAfter(' ', "")))
                }
                val sid = token()
                // A request without Upload-Length fails here on a null value and ends as a 500,
                // while the TUS 1.0.0 protocol answers 400. The request's Tus-Resumable header is
                // not checked either, where the protocol answers 412 for an unsupported version.
                subidas[sid] = Subida(meta.getValue("objectName"), h.getFirst("Upload-Length").toLong())
                tusCreadas.incrementAndGet()
                ex.responseHeaders.set("Location", "$base$TUS/$sid")
                responder(ex, 201)
            }
            "HEAD" -> {
                val s = subidas[id] ?: return responder(ex, 404)
                ex.responseHeaders.set("Upload-Offset", synchronized(s) { s.datos.size() }.toString())
                ex.responseHeaders.set("Upload-Length", s.largo.toString())
                ex.responseHeaders.set("Cache-Control", "no-store")
                responder(ex, 200)
            }
            "PATCH" -> {
                val s = subidas[id] ?: return fallo(ex, 404, "no_encontrado")
                val nuevo = synchronized(s) {
                    // Only the offset is checked. Unlike a TUS 1.0.0 server, this one accepts any
                    // Content-Type instead of answering 415 for anything other than
                    // application/offset+octet-stream. It also appends bytes past Upload-Length
                    // instead of refusing them, and then the object is not stored, because the
                    // size no longer equals largo.
                    if (h.getFirst("Upload-Offset")?.toLongOrNull() != s.datos.size().toLong()) return fallo(ex, 409, "offset_desfasado")
                    s.datos.write(crudo)
                    // Entera: queda guardada en el objeto, que es lo que leen /complete y /descarga.
                    if (s.datos.size().toLong() == s.largo) objetos[s.objeto] = s.datos.toByteArray()
                    s.datos.size()
                }
                ex.responseHeaders.set("Upload-Offset", nuevo.toString())
                responder(ex, 204)
            }
            else -> fallo(ex, 405, "metodo_no_permitido")
        }
    }

    private companion object {
        const val TUS = "/storage/v1/upload/resumable"
        const val CUOTA = 250L * 1024 * 1024
    }
}
