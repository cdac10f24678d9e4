package app.belrevia.nube.core

import java.net.URI
import java.util.Locale

/**
 * Reglas puras de validación y mensajes.
 * Sin dependencias de Android para que sean testeables en JVM sin mocks.
 *
 *   - allowlist de media: imagen + video, nada de audio.
 *   - anti-spoofing: la extensión tiene que concordar con el mime.
 *   - errores = mensajes para mostrar + mapeo de los códigos del backend.
 */
object Reglas {

    /** Tope por archivo por defecto (50 MB). */
    const val MAX_ARCHIVO_DEFAULT = 50L * 1024 * 1024

    /** MIME → (categoría, extensiones permitidas). Lo que no esté acá se rechaza. */
    val PERMITIDOS: Map<String, Pair<String, Set<String>>> = mapOf(
        "image/jpeg" to ("photo" to setOf("jpg", "jpeg")),
        "image/png" to ("photo" to setOf("png")),
        "image/webp" to ("photo" to setOf("webp")),
        "image/heic" to ("photo" to setOf("heic", "heif")),
        "image/heif" to ("photo" to setOf("heic", "heif")),
        "image/gif" to ("photo" to setOf("gif")),
        "video/mp4" to ("video" to setOf("mp4", "m4v")),
        "video/quicktime" to ("video" to setOf("mov")),
        "video/webm" to ("video" to setOf("webm")),
        "video/3gpp" to ("video" to setOf("3gp")),
    )

    /**
     * Takes text after the last dot, lowercased; with no dot it returns "" so the name never
     * matches an allowed set. "clip.tar.MP4" gives "mp4".
     */
    fun extension(nombre: String): String =
        nombre.substringAfterLast('.', "").lowercase()

    /** Categoría del media ("photo"/"video") o null si el mime/extensión no va. */
    fun mediaPara(mime: String, nombre: String): String? {
        // Lookup lowercases the mime so "IMAGE/JPEG" matches, and the extension must belong to
        // that mime's set, so "x.png" sent as image/jpeg is rejected.
        val regla = PERMITIDOS[mime.lowercase()] ?: return null
        return regla.first.takeIf { extension(nombre) in regla.second }
    }

    /** null si pasa; mensaje de rechazo si no. */
    fun validar(nombre: String, mime: String, tamano: Long, maxBytes: Long = MAX_ARCHIVO_DEFAULT): String? {
        // Slashes of either kind are refused so the name can't carry a path; 255 is the length cap
        // checked here.
        if (nombre.isBlank() || nombre.length > 255 || '/' in nombre || '\\' in nombre) {
            return "Nombre de archivo inválido"
        }
        // Zero and negative sizes both count as empty; the size checks run before the type check.
        if (tamano <= 0) return "El archivo está vacío"
        // The limit shown is truncated to whole MB: the default 52428800 bytes prints as 50.
        if (tamano > maxBytes) return "Supera el máximo de ${maxBytes / (1024 * 1024)} MB por archivo"
        if (mediaPara(mime, nombre) == null) return "Tipo de archivo no permitido ($mime)"
        return null
    }

    /** Nombre saneado y que concuerda con el mime (si no, se le agrega la
     * extensión canónica): el renombre del cliente no escapa la allowlist. */
    fun normalizarNombre(nombre: String, mime: String): String {
        // An unknown mime returns the name untouched; validar rejects that mime anyway.
        val regla = PERMITIDOS[mime.lowercase()] ?: return nombre
        val exts = regla.second
        // Path separators and control characters become "_"; cutting to 240 leaves room for an
        // appended extension within 255.
        val limpio = nombre
            .replace(Regex("[/\\\\\u0000-\u001F]"), "_")
            .take(240)
            .ifBlank { "archivo" }
        // A mismatched extension is appended rather than replaced: "foto.png" as image/jpeg
        // becomes "foto.png.jpg", taking the first extension of the set.
        return if (extension(limpio) in exts) limpio else "$limpio.${exts.first()}"
    }

    // ── Descarga de redes sociales ─────────────────────────────────────────

    enum class Red(val etiqueta: String) {
        INSTAGRAM("Instagram"),
        FACEBOOK("Facebook"),
        TIKTOK("TikTok"),
    }

    /** Detecta la red por el host ya sacándole un eventual `www.`/`m.`. */
    fun detectarRed(url: String): Red? {
        // A malformed URI throws and becomes null instead of an exception; a URL with no host also
        // gives null.
        val host = runCatching {
            URI(url).host?.lowercase()?.removePrefix("www.")?.removePrefix("m.")
        }.getOrNull() ?: return null
        return when {
            // Hosts are compared exactly, so other subdomains of instagram.com or facebook.com are
            // not detected.
            host == "instagram.com" || host == "instagr.am" -> Red.INSTAGRAM
            host == "facebook.com" || host == "fb.watch" || host == "fb.com" ||
                host == "web.facebook.com" -> Red.FACEBOOK
            // Any subdomain of tiktok.com matches, such as vm.tiktok.com.
            host == "tiktok.com" || host.endsWith(".tiktok.com") -> Red.TIKTOK
            else -> null
        }
    }

    /** Saca la primera URL http(s) de un texto compartido ("Mirá este reel
     * https://..."). */
    fun extraerLink(texto: String): String? =
        Regex("""https?://[^\s<>"']+""").find(texto)?.value?.trimEnd('.', ',', ')')

    /** Traduce el error crudo de una descarga a algo útil para el usuario
     * en vez de un volcado. */
    fun mensajeErrorDescarga(raw: String): String {
        // Matching is case-insensitive and the first branch that hits wins, so a raw error naming
        // both "private" and "network" gets the login message.
        val low = raw.lowercase()
        return when {
            "login" in low || "cookies" in low || "private" in low || "privad" in low ->
                "La plataforma no permite descargar este video sin iniciar sesión " +
                    "(es privado o tiene restricciones). Alternativa: usá la opción " +
                    "oficial “Guardar/Descargar” de la app de la red si el creador " +
                    "la habilitó, o pedile el archivo al creador."
            "unsupported url" in low ->
                "Ese enlace no es de un video compatible. Copiá el enlace del " +
                    "reel/video (botón Compartir → Copiar enlace)."
            "unable to download" in low || "timed out" in low || "network" in low ||
                "resolve host" in low ->
                "No se pudo conectar con la red social. Revisá tu conexión y tocá Reintentar."
            "drm" in low ->
                "El video está protegido con DRM y no se puede descargar."
            else -> "No se pudo descargar: " + raw.lines().lastOrNull { it.isNotBlank() }
                .orEmpty().replace("ERROR: ", "").take(200)
        }
    }

    /** code de la respuesta de error del backend → texto para el usuario. */
    val MENSAJES: Map<String, String> = mapOf(
        "no_autenticado" to "Tu sesión venció. Iniciá sesión de nuevo.",
        "prohibido" to "No tenés permiso para esto.",
        "cuenta_suspendida" to "Tu cuenta está suspendida.",
        "no_encontrado" to "No encontramos ese archivo.",
        "confirmacion_requerida" to "Escribí el nombre exacto para confirmar.",
        "demasiadas_solicitudes" to "Demasiados intentos. Esperá un minuto.",
        "cuota_excedida" to "No te queda espacio en la nube.",
        "archivo_demasiado_grande" to "El archivo supera el tamaño máximo.",
        "tipo_no_permitido" to "Tipo de archivo no permitido.",
        "red" to "Sin conexión. Revisá tu internet y reintentá.",
        // Auth
        "invalid_credentials" to "Usuario o código incorrectos.",
        "email_not_confirmed" to "Todavía no verificaste tu correo. Revisá tu bandeja.",
        "over_request_rate_limit" to "Demasiados intentos. Esperá unos minutos.",
        "user_already_exists" to "Ese correo ya tiene cuenta.",
        "usuario_invalido" to
            "El usuario tiene que tener de 3 a 20 caracteres: letras minúsculas, números, punto o guion bajo.",
        "usuario_en_uso" to "Ese usuario ya existe. Probá con otro.",
        "codigo_invalido" to
            "El código no es válido. Revisá que esté completo (20 caracteres).",
        "acceso_restablecido" to
            "El administrador restableció el acceso de esta cuenta en otro teléfono. " +
                "Pedile un código para volver a entrar.",
        "weak_password" to "La contraseña es débil (mínimo 8 caracteres).",
        "servidor_no_configurado" to "El servidor todavía no está configurado.",
    )

    /**
     * An unmapped code still produces text and shows the raw code, so new backend codes don't
     * break the UI.
     */
    fun mensaje(code: String): String =
        MENSAJES[code] ?: "Ocurrió un error ($code)."

    /** Tamaño legible para la UI. */
    fun formatoBytes(n: Long): String = when {
        // Below 1024 bytes no decimals; above, one decimal for KB and MB, two for GB. 1536 gives
        // "1.5 KB".
        n < 1024 -> "$n B"
        n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
        n < 1024L * 1024 * 1024 -> "%.1f MB".format(n / (1024.0 * 1024))
        else -> "%.2f GB".format(n / (1024.0 * 1024 * 1024))
    }
}
