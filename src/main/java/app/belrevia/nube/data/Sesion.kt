package app.belrevia.nube.data

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import app.belrevia.BuildConfig
import app.belrevia.nube.core.ApiException
import app.belrevia.nube.core.Usuario

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Sesión cifrada en el dispositivo.
class Sesion(ctx: Context) {
    /**
     * Keys and values are both encrypted under a master key in the Android keystore, so the
     * session secret never sits in plain preferences.
     */
    private val prefs = EncryptedSharedPreferences.create(
        ctx, "sesion_cifrada",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * While either value is blank, configurado is false and every request fails with
     * "servidor_no_configurado" before any network call.
     */
    private val supabaseUrl = BuildConfig.SUPABASE_URL
    private val anonKey = BuildConfig.SUPABASE_ANON_KEY
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // --- estado ---
    val configurado: Boolean get() = supabaseUrl.isNotBlank() && anonKey.isNotBlank()
    val usuario: String? get() = prefs.getString("usuario", null)
    val email: String? get() = usuario?.let { Usuario.emailSintetico(it) }
    /**
     * A session counts as logged in once the username and secret are stored, even with no valid
     * access token, because token() can log in again from them.
     */
    val logueado: Boolean get() = usuario != null && prefs.getString("secreto", null) != null

    // --- HTTP crudo ---
    // apikey solo en auth/v1; el registro en el Worker va sin ella.
    private fun post(url: String, body: JSONObject, token: String? = null,
                     metodo: String = "POST", conApiKey: Boolean = true): JSONObject {
        if (!configurado) throw ApiException("servidor_no_configurado")
        val req = Request.Builder().url(url)
            .apply { if (conApiKey) header("apikey", anonKey) }
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(metodo, body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Only I/O failures become "red"; callers rely on that code to mean a transient failure
        // that must not wipe credentials.
        val resp = try { http.newCall(req).execute() }
                   catch (e: IOException) { throw ApiException("red") }
        resp.use {
            val crudo = it.body?.string()
            // An empty or non-JSON body gives an empty object, so the error code lookup below
            // falls through to its defaults.
            val json = runCatching { JSONObject(crudo.orEmpty()) }.getOrElse { JSONObject() }
            if (!it.isSuccessful) {
                // Supabase devuelve error_code estable ("invalid_credentials", "weak_password"...).
                val codigo = json.optString("error_code").ifBlank {
                    // Lookup order: error_code, then error, then 429 mapped to a rate-limit code,
                    // then code, and finally "error_interno".
                    json.optString("error").ifBlank {
                        // 429 frecuentemente llega sin cuerpo útil: mapear directo.
                        if (it.code == 429) "over_request_rate_limit" else json.optString("code", "error_interno")
                    }
                }
                throw ApiException(codigo, it.code)
            }
            return json
        }
    }
    private fun auth(path: String, body: JSONObject, token: String? = null, metodo: String = "POST") =
        post("$supabaseUrl/auth/v1$path", body, token, metodo)

    private fun guardarTokens(j: JSONObject) {
        prefs.edit()
            .putString("access", j.getString("access_token"))
            .putString("refresh", j.getString("refresh_token"))
            .putLong("exp", System.currentTimeMillis() / 1000 + j.optLong("expires_in", 3600))
            .apply()
    }

    private fun loginCon(usuario: String, clave: String) {
        val j = auth("/token?grant_type=password",
            JSONObject().put("email", Usuario.emailSintetico(usuario)).put("password", clave))
        guardarTokens(j)
    }

    // --- cuentas ---
    fun registrar(usuarioElegido: String) {
        val u = Usuario.normalizar(usuarioElegido)
        if (!Usuario.valido(u)) throw ApiException("usuario_invalido")
        val clave = Usuario.nuevoSecreto()
        post("${BuildConfig.API_BASE}/api/register", JSONObject().put("username", u).put("secret", clave),
             conApiKey = false)
        // commit writes synchronously, so the generated secret is on disk before login; losing it
        // would lock the account out.
        prefs.edit().putString("usuario", u).putString("secreto", clave).commit() // sync: persistir ya
        loginCon(u, clave)
    }

    // "Restaurar cuenta": usuario + código viejo; se reemplaza por uno nuevo.
    fun restaurar(usuarioIngresado: String, codigo: String) {
        val u = Usuario.normalizar(usuarioIngresado)
        val c = Usuario.normalizarCodigo(codigo)
        if (!Usuario.valido(u)) throw ApiException("usuario_invalido")
        if (!Usuario.codigoValido(c)) throw ApiException("codigo_invalido")
        // Logging in with the old code proves ownership and gives the access token the password
        // change needs.
        loginCon(u, c)                              // login con el código actual
        val nuevo = Usuario.nuevoSecreto()
        // /auth/v1/user con el ACCESS token sí necesita apikey de Supabase
        auth("/user", JSONObject().put("password", nuevo),
             prefs.getString("access", null), metodo = "PUT")
        // Once the server accepts the new password, the old code no longer works, so the new one
        // must be stored at once.
        prefs.edit().putString("usuario", u).putString("secreto", nuevo).commit() // antes de cualquier otra llamada
    }

    /**
     * Synchronized so concurrent callers do not both refresh and overwrite each other's rotated
     * refresh token.
     */
    @Synchronized
    fun token(): String {
        val a = prefs.getString("access", null)
        val exp = prefs.getLong("exp", 0)
        // A 60 s margin renews early, e.g. exp=4600 forces a refresh from now=4540.
        if (a != null && exp - 60 > System.currentTimeMillis() / 1000) return a
        val refresh = prefs.getString("refresh", null)
        if (refresh != null) try {
            guardarTokens(auth("/token?grant_type=refresh_token",
                JSONObject().put("refresh_token", refresh)))
            return prefs.getString("access", null)!!
        } catch (e: ApiException) {
            // ¿transitorio?: no tocar credenciales ni pisar con relogin
            if (e.codigo == "red") throw e
        }
        // refresh rechazado, revocado o ausente: relogin con secreto guardado; si las
        // credenciales ya no valen, el acceso fue restablecido en otro lado.
        val u = usuario; val s = prefs.getString("secreto", null)
        // Without a stored username and secret, no recovery path is left.
        if (u == null || s == null) throw ApiException("no_autenticado")
        try {
            loginCon(u, s)
        } catch (e: ApiException) {
            when (e.codigo) {
                "red" -> throw e // sin red no expulsar: puede volver
                "invalid_credentials" -> throw ApiException("acceso_restablecido")
                else -> throw ApiException("no_autenticado")
            }
        }
        return prefs.getString("access", null)!!
    }

    fun limpiar() {
        prefs.edit().remove("access").remove("refresh").remove("exp").apply()
    }

    // Cierra sesión en el servidor y limpia lo local. Si no hay red/sesión, igual
    // limpia local; los fallos del logout se ignoran.
    fun olvidarDispositivo() {
        val t = prefs.getString("access", null)
        // Local data is cleared before the network call, so it is gone even if the logout hangs or
        // fails.
        prefs.edit().clear().commit() // lo local queda limpio DE INMEDIATO
        // The token read before clearing is still sent to end the session on the server; any error
        // is dropped.
        if (t != null) runCatching { auth("/logout", JSONObject(), token = t) }
    }
}
