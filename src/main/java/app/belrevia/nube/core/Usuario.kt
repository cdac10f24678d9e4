package app.belrevia.nube.core

import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

/** Reglas de cuentas por usuario. */
object Usuario {

    /** Dominio de los emails sintéticos de usuario. */
    const val DOMINIO = "users.local"

    /**
     * Usernames are 3 to 20 characters of lowercase letters, digits, underscore or dot; uppercase
     * never matches because input is normalized first.
     */
    private val RE = Regex("^[a-z0-9_.]{3,20}$")

    fun normalizar(u: String): String =
        u.trim().removePrefix("@").lowercase(Locale.ROOT)

    fun valido(u: String): Boolean = RE.matches(normalizar(u))

    fun emailSintetico(u: String): String = "${normalizar(u)}@$DOMINIO"

    /** Genera un secreto NUEVO de alta entropía (32 bytes → base64url sin padding). */
    fun nuevoSecreto(rnd: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(32)
        rnd.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /* --- Códigos de recuperación: grupos de 4 caracteres separados por guiones --- */

    fun normalizarCodigo(c: String): String {
        // Case and separators are discarded, so "abcd efgh-..." and "ABCD-EFGH-..." normalize to
        // the same code.
        val limpio = c.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        return limpio.chunked(4).joinToString("-")
    }

    /**
     * A valid code is five groups of four from A-Z and 2-9 after normalization, e.g. 20 characters
     * becoming "XXXX-XXXX-XXXX-XXXX-XXXX".
     */
    fun codigoValido(c: String): Boolean =
        Regex("^([A-Z2-9]{4}-){4}[A-Z2-9]{4}$").matches(normalizarCodigo(c))
}
