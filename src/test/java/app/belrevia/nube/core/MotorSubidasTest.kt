/*
 * Tests MotorSubidas against an in-memory TUS server and in-memory reservation API and store, with
 * no network involved. Every HTTP call goes to an OkHttp interceptor that keeps the uploaded bytes
 * in `recibido`. Mutable fields steer that server per test (bytes kept per chunk, expiry, a hook
 * after each chunk) and record what the engine did (reservations, completions, backoff waits,
 * saved JSON). `motor()` always uses the same store, so a later engine loads the queue an earlier
 * one saved.
 */
package app.belrevia.nube.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

private const val ENDPOINT = "http://tus.local/storage/v1/upload/resumable"

/**
 * Builds a response with an empty body, so only the status code and headers carry meaning.
 */
private fun respuesta(r: Request, code: Int, vararg h: Pair<String, String>) = Response.Builder().request(r)
    .protocol(Protocol.HTTP_1_1).code(code).message("").body(ByteArray(0).toResponseBody())
    .apply { h.forEach { header(it.first, it.second) } }.build()

/**
 * The interceptor answers every request itself, so the host in ENDPOINT is never contacted.
 */
private fun tus(i: Interceptor) = TusClient(OkHttpClient.Builder().addInterceptor(i).build(), ENDPOINT) { mapOf("apikey" to "k") }

class MotorSubidasTest {
    private val datos = ByteArray(10) { it.toByte() }
    private val recibido = ByteArrayOutputStream()
    private var creadas = 0
    private var expirada = false
    /**
     * Caps how many bytes of each PATCH body the server keeps. Int.MAX_VALUE keeps them all.
     */
    private var acepta = Int.MAX_VALUE
    private var trasTrozo: () -> Unit = {}
    private var reservar: () -> Reserva = { Reserva(false, "f1", "u/f1/a.jpg", "resguardos") }
    private val completados = mutableListOf<String>()
    /**
     * Receives the delays the engine asks for, so retries run instantly and can be checked.
     */
    private val esperas = mutableListOf<Long>()
    private var guardado: String? = null

    // El TUS de Storage, en memoria.
    private val servidorTus = tus { c ->
        val r = c.request()
        when {
            // A POST starts a new upload: the counter rises, earlier bytes are dropped, and the
            // Location returned is relative.
            r.method == "POST" -> { creadas++; recibido.reset(); respuesta(r, 201, "Location" to "/storage/v1/upload/resumable/$creadas") }
            expirada -> respuesta(r, 404)
            // HEAD reports how many bytes are stored, which is the offset a resumed upload
            // continues from.
            r.method == "HEAD" -> respuesta(r, 200, "Upload-Offset" to "${recibido.size()}")
            else -> {
                val trozo = Buffer().also { r.body!!.writeTo(it) }.readByteArray()
                // Only the first `acepta` bytes of the chunk are kept, and the reply's offset
                // reflects that, so the engine must resend the rest.
                recibido.write(trozo, 0, minOf(trozo.size, acepta)); trasTrozo()
                respuesta(r, 204, "Upload-Offset" to "${recibido.size()}")
            }
        }
    }
    private val api = object : ApiSubidas {
        override fun reservar(nombre: String, mime: String, tamano: Long, sha256: String, sesion: String?) = reservar()
        override fun completar(fileId: String) { completados += fileId }
        override fun iniciarSesion(total: Long, cantidad: Int) = "s1"
        override fun actualizarSesion(id: String, estado: String, fallidos: Int) {}
    }
    private val almacen = object : Almacen {
        override fun cargar() = guardado
        override fun guardar(json: String) { guardado = json }
    }

    /**
     * chunk = 4 splits the 10 bytes into chunks of 4 + 4 + 2.
     */
    private fun motor() = MotorSubidas(api, servidorTus, { ByteArrayInputStream(datos) }, almacen, chunk = 4, espera = { esperas += it })
    private fun item(id: String = "1") = ItemSubida(id, "content://$id", "a.jpg", "image/jpeg", datos.size.toLong())
    private fun subir(vararg ids: String) = motor().apply { agregar(ids.map { item(it) }); procesar() }

    private fun falla(e: Exception): ItemSubida {
        reservar = { throw e }
        // The store is shared, so without clearing it the new engine would reload the item from
        // the previous call.
        guardado = null
        return subir("1").items.value.single()
    }

    @Test fun unErrorDefinitivoNoSeReintentaYLosDemasSi() {
        assertEquals(Reglas.mensaje("cuota_excedida"), falla(ApiException("cuota_excedida", 413)).error)
        // A 413 quota error fails at once, with no wait recorded.
        assertEquals(emptyList<Long>(), esperas)
        assertEquals(Reglas.mensaje("demasiadas_solicitudes"), falla(ApiException("demasiadas_solicitudes", 429)).error)
        // A 429 is retried after waits of 1000, 4000 and 9000 ms before the item fails with the
        // rate-limit message.
        assertEquals(listOf(1000L, 4000L, 9000L), esperas)
        assertEquals(Reglas.mensaje("red"), falla(IOException("sin red")).error)
        val tusCaido = falla(HttpError(500, "tus_crear_500"))
        // A TUS error puts its code into the message shown for the item.
        assertEquals(Estado.FALLIDA to "Error al subir: tus_crear_500", tusCaido.estado to tusCaido.error)
    }

    @Test fun unaPausaEntreTrozosSeRetomaDesdeElOffsetDelServidor() {
        val m = motor()
        // Pauses right after the first 4-byte chunk lands, so the item stops between chunks.
        trasTrozo = { if (recibido.size() == 4) m.pausar() }
        m.agregar(listOf(item()))
        m.procesar()
        assertEquals(Estado.PAUSADA to 4L, m.items.value.single().let { it.estado to it.subidos })
        // The second run continues at the server's offset without a new POST: `creadas` stays 1
        // and the file is completed once.
        m.procesar()
        assertEquals(Estado.COMPLETADA, m.items.value.single().estado)
        assertArrayEquals(datos, recibido.toByteArray())
        assertEquals(1 to listOf("f1"), creadas to completados)
    }

    @Test fun loQueElServidorNoAceptaDeUnTrozoSeReenvia() {
        // Each 4-byte chunk keeps only 3 bytes, so the last byte of every chunk is resent and the
        // data still arrives whole.
        acepta = 3
        assertEquals(Estado.COMPLETADA, subir("1").items.value.single().estado)
        assertArrayEquals(datos, recibido.toByteArray())
    }

    @Test fun cancelarDejaAfueraSoloLoPendiente() {
        val m = motor()
        m.agregar(listOf(item("1"), item("2")))
        // Cancelling before processing leaves item 1 out. Cancelling item 2 after it completed
        // changes nothing.
        m.cancelar("1")
        m.procesar()
        m.cancelar("2")
        assertEquals(listOf(Estado.CANCELADA, Estado.COMPLETADA), m.items.value.map { it.estado })
        assertEquals(listOf("f1"), completados)
        // Cancelado mientras se reserva: queda cancelado, sin subir ni completar.
        reservar = { m.cancelar("1"); Reserva(false, "f2", "u/f2/a.jpg", "resguardos") }
        m.reintentar("1")
        m.procesar()
        assertEquals(Estado.CANCELADA to listOf("f1"), m.items.value[0].estado to completados)
        m.reintentar("1")
        // Reintentar puts the cancelled item back in the queue, and `limpiarTerminados` then
        // removes only the completed one.
        m.limpiarTerminados()
        assertEquals(listOf("1" to Estado.EN_COLA), m.items.value.map { it.id to it.estado })
    }

    @Test fun laColaGuardadaVuelveEnteraYUnaURLVencidaEmpiezaDeCero() {
        val activo = item().copy(estado = Estado.SUBIENDO, subidos = 4, sha256 = "abc", fileId = "f9",
            storagePath = "u/f9/a.jpg", tusUrl = "$ENDPOINT/viejo")
        guardado = JSONArray(listOf(activo.toJson())).toString()
        // Reserving again would throw, so the saved fileId and path must be reused.
        reservar = { throw AssertionError("ya estaba reservado") }
        expirada = true
        val m = motor()
        // Loading turns SUBIENDO into PAUSADA and keeps every other field, including subidos = 4.
        assertEquals(activo.copy(estado = Estado.PAUSADA), m.items.value.single())
        expirada = false
        // The server holds no bytes yet, so all 10 must be sent for the comparison to pass.
        // Completion goes to the saved fileId f9.
        m.procesar()
        assertArrayEquals(datos, recibido.toByteArray())
        assertEquals(listOf("f9"), completados)
        // Unreadable JSON gives an empty queue instead of an exception.
        guardado = "[{roto"
        assertTrue(motor().items.value.isEmpty())
    }

    @Test fun tusClientTraduceLasRespuestasDelServidor() {
        fun con(code: Int, vararg h: Pair<String, String>) = tus { respuesta(it.request(), code, *h) }
        // The relative Location is resolved against the endpoint's host.
        assertEquals("http://tus.local/storage/v1/upload/resumable/9",
            con(201, "Location" to "/storage/v1/upload/resumable/9").crear("resguardos", "u/a.jpg", "image/jpeg", 10))
        // A 201 without Location becomes HttpError 500. Other error codes pass through unchanged.
        assertEquals(500, assertThrows(HttpError::class.java) { con(201).crear("b", "o", "image/jpeg", 1) }.code)
        assertEquals(403, assertThrows(HttpError::class.java) { con(403).crear("b", "o", "image/jpeg", 1) }.code)
        assertEquals(410, assertThrows(HttpError::class.java) { con(410).offset("$ENDPOINT/1") }.code)
        // A 200 reply to HEAD without Upload-Offset is also reported as 500.
        assertEquals(500, assertThrows(HttpError::class.java) { con(200).offset("$ENDPOINT/1") }.code)
        assertEquals(409, assertThrows(HttpError::class.java) { con(409).enviar("$ENDPOINT/1", 0, datos, 4) }.code)
        // With no Upload-Offset in the 204 reply, the result is the start offset plus the length
        // argument: 10 + 4 = 14.
        assertEquals(14L, con(204).enviar("$ENDPOINT/1", 10, datos, 4))
    }
}
