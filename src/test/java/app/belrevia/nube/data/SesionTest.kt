/*
 * Exercises Sesion and Api against ServidorLocal under Robolectric. Each test starts a fresh
 * server, installs the LlaveroFalso keystore and registers the account "gus". The tests cover
 * token renewal, how network failures and server errors reach callers as an ApiException code and
 * HTTP status, and what happens once the account is reset elsewhere.
 */
package app.belrevia.nube.data

import app.belrevia.BuildConfig
import app.belrevia.nube.core.ApiException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LlaveroFalso
import stubs.ServidorLocal

@RunWith(RobolectricTestRunner::class)
class SesionTest {
    private lateinit var servidor: ServidorLocal
    private lateinit var sesion: Sesion

    @Before fun arrancar() {
        LlaveroFalso.instalar()
        servidor = ServidorLocal(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY).iniciar()
        // Set before registering, so every `token` call obtains a new token, as the first test
        // checks.
        servidor.expiraEn = 0
        sesion = Sesion(RuntimeEnvironment.getApplication())
        sesion.registrar("gus")
    }

    @After fun parar() = servidor.detener()

    /**
     * Returns the thrown ApiException as a pair of code and HTTP status. The status is 0 when no
     * HTTP response was involved.
     */
    private fun error(bloque: () -> Unit) = assertThrows(ApiException::class.java, bloque).let { it.codigo to it.http }

    @Test fun tokenSeRenuevaYSinTokensVuelveAEntrarConElSecreto() {
        val primero = sesion.token()
        assertNotEquals(primero, sesion.token())
        // With the tokens cleared, `yo` still succeeds because the session logs in again with its
        // stored secret.
        sesion.limpiar()
        Api(sesion).yo()
    }

    @Test fun sinRedNoSeTocanLasCredenciales() {
        servidor.detener()
        // With the server down the error is "red" with status 0, and the same credentials work
        // again once the server is back.
        assertEquals("red" to 0, error { sesion.token() })
        servidor.iniciar()
        assertEquals("gus@users.local", Api(sesion).yo().email)
    }

    @Test fun losErroresDelServidorLleganConSuCodigo() {
        val api = Api(sesion)
        assertEquals("no_encontrado" to 404, error { api.borrar("nada", "x") })
        assertEquals("usuario_en_uso" to 409, error { Sesion(RuntimeEnvironment.getApplication()).registrar("gus") })
        // Rejected with status 0, so no HTTP response is involved.
        assertEquals("usuario_invalido" to 0, error { sesion.registrar("a") })
        assertEquals("codigo_invalido" to 0, error { sesion.restaurar("gus", "123") })
        // A one-hour expiry keeps the fresh token, so `yo` sends it after the reset and gets the
        // 401.
        servidor.expiraEn = 3600
        sesion.token()
        servidor.restablecer("gus", "ABCD-EFGH-JKLM-NPQR-STUV")
        assertEquals("no_autenticado" to 401, error { api.yo() })
        // El 401 borró los tokens: el siguiente pedido entra con el secreto, que ya no vale.
        assertEquals("acceso_restablecido" to 0, error { sesion.token() })
    }
}
