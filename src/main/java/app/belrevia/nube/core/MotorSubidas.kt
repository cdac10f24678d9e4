package app.belrevia.nube.core

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

/**
 * Motor de subida PURO (sin Android): máquina de estados por ítem + bucle
 * secuencial. Canaliza todas las operaciones de I/O y red por las interfaces de
 * `core`, de modo que se prueba enteramente con implementaciones simuladas.
 *
 * Ciclo por ítem: EN_COLA → CALCULANDO (SHA-256 streaming, una sola vez, se
 * guarda) → reservar (duplicado → YA_EXISTIA) → SUBIENDO (TUS 6 MiB, reanuda por la
 * URL guardada) → completar → COMPLETADA / YA_EXISTIA. Persistencia en cada
 * transición para reanudar tras cerrar la app.
 *
 * Notas:
 *  • La subida es SECUENCIAL: un ítem a la vez.
 *  • Pausa: detiene el bucle limpio al terminar el chunk en curso; el/los ítem/s
 *    activo/s pasan a PAUSADA (su progreso TUS ya queda en la nube).
 */
class MotorSubidas(
    private val api: ApiSubidas,
    private val tus: TusClient,
    private val fuente: FuenteArchivos,
    private val almacen: Almacen,
    private val chunk: Int = 6 * 1024 * 1024,
    private val maxReintentos: Int = 3,
    private val espera: (Long) -> Unit = { Thread.sleep(it) },
) {
    private val _items = MutableStateFlow<List<ItemSubida>>(emptyList())
    val items: StateFlow<List<ItemSubida>> = _items

    @Volatile private var pausado = false
    @Volatile private var sesion: String? = null
    private val cancelados = ConcurrentHashMap.newKeySet<String>()

    init {
        // Restaurar la cola persistida. Los que quedaron "activos" pasan a pausada
        // (su progreso TUS sigue en la nube y se reanuda al procesar).
        almacen.cargar()?.let { raw ->
            try {
                val arr = JSONArray(raw)
                val cargados = (0 until arr.length()).map { ItemSubida.fromJson(arr.getJSONObject(it)) }
                // Items saved while active are restored as PAUSADA, because no loop is running
                // right after a restart.
                _items.value = cargados.map { if (it.activo) it.copy(estado = Estado.PAUSADA) else it }
            } catch (_: Throwable) { /* cola corrupta → empezar vacío */ }
        }
    }

    private fun persistir() {
        almacen.guardar(JSONArray(_items.value.map { it.toJson() }).toString())
    }

    private fun set(id: String, f: (ItemSubida) -> ItemSubida) {
        // update applies the change atomically to the whole list; persistir then saves whatever is
        // current at that moment.
        _items.update { lst -> lst.map { if (it.id == id) f(it) else it } }
        persistir()
    }
    // Throws NoSuchElementException if the id is not in the list, which subirUno treats as an
    // ordinary retryable error.
    private fun item(id: String) = _items.value.first { it.id == id }

    /** Agrega ítems deduplicando por [uri] contra la cola (los pendientes). */
    fun agregar(nuevos: List<ItemSubida>) {
        // Only pending items take part in deduplication, so a finished or failed URI can be queued
        // again.
        val existentes = _items.value.filter { it.pendiente }.map { it.uri }.toSet()
        // Duplicates within nuevos itself are not filtered; only URIs already pending in the queue
        // are skipped.
        _items.update { lst -> lst + nuevos.filter { it.uri !in existentes } }
        persistir()
    }

    fun pausar() { pausado = true }

    fun cancelar(id: String) {
        cancelados.add(id)
        set(id) { if (it.pendiente) it.copy(estado = Estado.CANCELADA, fin = System.currentTimeMillis()) else it }
    }

    fun cancelarTodo() = _items.value.filter { it.pendiente }.forEach { cancelar(it.id) }

    /** Reintenta un fallido/cancelado/pausado: lo devuelve a la cola (retoma por su tusUrl si la tiene). */
    fun reintentar(id: String) {
        cancelados.remove(id)
        set(id) {
            // Only stopped items return to the queue; their saved sha256, fileId and tusUrl are
            // kept, so the work resumes instead of starting over.
            if (it.estado in setOf(Estado.FALLIDA, Estado.CANCELADA, Estado.PAUSADA))
                it.copy(estado = Estado.EN_COLA, error = null) else it
        }
    }

    /** Quita de la cola lo ya terminado (completada/ya_existía/cancelada); los fallidos se conservan. */
    fun limpiarTerminados() {
        // Pending and failed items stay; everything else, including YA_EXISTIA and CANCELADA, is
        // dropped.
        _items.update { lst -> lst.filter { it.pendiente || it.estado == Estado.FALLIDA } }
        persistir()
    }

    fun resumen(l: List<ItemSubida> = _items.value): Resumen {
        // Cancelled items are excluded from every count and byte total.
        val vivos = l.filter { it.estado != Estado.CANCELADA }
        return Resumen(
            total = vivos.size,
            completados = vivos.count { it.estado == Estado.COMPLETADA || it.estado == Estado.YA_EXISTIA },
            pendientes = vivos.count { it.pendiente },
            fallidos = vivos.count { it.estado == Estado.FALLIDA },
            bytesTotal = vivos.sumOf { it.tamano },
            bytesSubidos = vivos.sumOf { if (it.estado == Estado.COMPLETADA || it.estado == Estado.YA_EXISTIA) it.tamano else it.subidos },
        )
    }

    /** Procesa toda la cola EN_COLA (y reanuda las PAUSADA). Re-invocable tras pausar/cancelar. */
    fun procesar() {
        pausado = false
        // Reactivar pausadas como en cola para que se continúen.
        _items.update { lst -> lst.map { if (it.estado == Estado.PAUSADA) it.copy(estado = Estado.EN_COLA) else it } }
        val pend = _items.value.filter { it.estado == Estado.EN_COLA }
        if (pend.isEmpty()) return

        if (sesion == null) {
            // If starting the session fails, the queue still runs with a null session, which is
            // passed as-is to reservar.
            sesion = try { api.iniciarSesion(pend.sumOf { it.tamano }, pend.size) } catch (_: Throwable) { null }
        }

        for (p in pend) {
            if (pausado) break
            // The snapshot in pend can be stale; cancellations and state changes made during
            // earlier uploads are checked against the live list.
            if (p.id in cancelados || item(p.id).estado != Estado.EN_COLA) continue
            subirUno(p.id)
        }

        // Items left in an active state when the loop breaks are saved as PAUSADA so that the next
        // procesar moves them back to EN_COLA.
        if (pausado) _items.update { lst -> lst.map { if (it.activo) it.copy(estado = Estado.PAUSADA) else it } }.also { persistir() }

        // Cierre de sesión best-effort.
        sesion?.let {
            try {
                val r = resumen()
                api.actualizarSesion(it, if (pausado) "pausada" else if (r.fallidos > 0) "con_errores" else "completada", r.fallidos)
            } catch (_: Throwable) { /* el cierre no debe romper la cola */ }
        }
        // After a pause the session stays open so that the next run reports into the same session
        // instead of starting a new one.
        if (!pausado) sesion = null
    }

    private class Pausa : Exception()

    private fun subirUno(id: String) {
        var intentos = 0
        while (true) {
            try {
                subirIntento(id)
                return
            } catch (e: CancellationException) {
                throw e                      // cancelación cooperativa de la coroutina
            } catch (_: Pausa) {
                return  // pausado: queda con su progreso; se reanuda en la siguiente corrida
            } catch (e: Exception) {
                // Error definitivo (4xx salvo demasiadas_solicitudes) → final. El resto, incluida la red, se reintenta.
                val definitivo = e is ApiException &&
                    e.http in 400..499 && e.codigo != "demasiadas_solicitudes"
                // An IOException that is not an HttpError only chooses the "red" message; it is
                // still retried like any other non-definitive error.
                val deRed = e is IOException && e !is HttpError
                // intentos is compared before it is incremented, so with maxReintentos = 3 there
                // are three retries after the first attempt, waiting 1 s, 4 s and 9 s.
                if (!definitivo && intentos++ < maxReintentos && !pausado && !cancelados.contains(id)) {
                    set(id) { it.copy(error = "Reintentando (${intentos}/${maxReintentos})…") }
                    espera(1000L * intentos * intentos)
                    continue
                }
                val msg = when {
                    e is ApiException -> Reglas.mensaje(e.codigo)
                    deRed -> Reglas.mensaje("red")
                    else -> "Error al subir: ${e.message?.take(120)}"
                }
                set(id) { it.copy(estado = Estado.FALLIDA, error = msg) }
                return
            }
        }
    }

    private fun subirIntento(id: String) {
        var actual = item(id)

        // 1) Validar y calcular el SHA-256 de contenido (una sola vez; detecta duplicados).
        val motivo = Reglas.validar(actual.nombre, actual.mime, actual.tamano)
        if (motivo != null) { set(id) { x -> x.copy(estado = Estado.FALLIDA, error = motivo) }; return }
        if (actual.sha256 == null) {
            // A cancellation made meanwhile (e.g. during a retry wait) keeps CANCELADA.
            set(id) { x -> if (x.estado == Estado.CANCELADA) x else x.copy(estado = Estado.CALCULANDO, error = null) }
            val sha = fuente.abrir(actual.uri).use { s -> sha256(s) }
            set(id) { x -> x.copy(sha256 = sha) }
            actual = item(id)
        }

        // 2) Reservar: duplicado → YA_EXISTIA; si no, tenemos fileId+storagePath.
        if (actual.fileId == null) {
            val r = api.reservar(actual.nombre, actual.mime, actual.tamano, actual.sha256!!, sesion)
            // A duplicate counts as fully transferred, so subidos is set to tamano and no TUS
            // upload takes place.
            if (r.duplicate) { set(id) { x -> x.copy(estado = Estado.YA_EXISTIA, subidos = x.tamano, error = null, fileId = r.fileId, fin = System.currentTimeMillis()) }; return }
            set(id) { x -> x.copy(fileId = r.fileId, storagePath = r.storagePath) }
            actual = item(id)
        }

        // 3) TUS — reanuda desde lo ya recibido.
        set(id) { x -> if (x.estado == Estado.CANCELADA) x else x.copy(estado = Estado.SUBIENDO, error = null) }
        var url = actual.tusUrl
        var offset = 0L
        if (url != null) {
            // A 404 or 410 on the stored upload URL means the server no longer knows it, so the
            // upload restarts from byte zero at a new URL; any other HTTP error propagates to the
            // retry logic in subirUno.
            try { offset = tus.offset(url) } catch (h: HttpError) {
                if (h.code == 404 || h.code == 410) { url = null; offset = 0 } else throw h
            }
        }
        if (url == null) {
            url = tus.crear("resguardos", actual.storagePath!!, actual.mime, actual.tamano)
            set(id) { x -> x.copy(tusUrl = url) }
        }
        set(id) { x -> x.copy(subidos = offset) }

        fuente.abrir(actual.uri).use { s ->
            saltar(s, offset)
            val buf = ByteArray(chunk)
            // Bytes already read from the stream that the server has not accepted yet; they wait at
            // the start of buf and are sent again before any new data.
            var quedan = 0
            while (offset < actual.tamano) {
                // A cancelled item returns normally, without calling completar; its CANCELADA
                // state was already set by cancelar.
                if (id in cancelados) return
                // Pausing is checked only between chunks, so the chunk in flight always finishes
                // and its progress stays on the server.
                if (pausado) throw Pausa()
                val n = quedan + leerLleno(s, buf, quedan)
                // A read of zero bytes before reaching tamano means the source is shorter than
                // recorded; failing here keeps the server offset from passing the real data.
                if (n <= 0) throw IOException("El archivo cambió o ya no está disponible")
                // The offset returned by the server, not offset plus n, becomes the next starting
                // point; what it did not accept moves to the start of buf and is resent from there.
                val nuevo = tus.enviar(url, offset, buf, n)
                quedan = (offset + n - nuevo).toInt()
                System.arraycopy(buf, n - quedan, buf, 0, quedan)
                offset = nuevo
                set(id) { x -> x.copy(subidos = offset) }
            }
        }

        // 4) Completar.
        api.completar(actual.fileId!!)
        set(id) { x -> x.copy(estado = Estado.COMPLETADA, subidos = x.tamano, error = null, fin = System.currentTimeMillis()) }
    }

    data class Resumen(
        val total: Int, val completados: Int, val pendientes: Int, val fallidos: Int,
        val bytesTotal: Long, val bytesSubidos: Long,
    ) { val progreso get() = if (bytesTotal == 0L) 0f else bytesSubidos.toFloat() / bytesTotal.toFloat() }

    companion object {
        fun sha256(s: InputStream): String {
            val md = MessageDigest.getInstance("SHA-256")
            val b = ByteArray(64 * 1024)
            while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) }
            // Produces lowercase hex, two characters per byte, 64 characters in total.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
        // Avanza al offset ya subido en un stream fresco (InputStream.skip puede omitir menos).
        private fun saltar(s: InputStream, n: Long) {
            var r = n
            // skip may advance fewer bytes than asked, or zero; reading one byte then tells a
            // stall apart from end of stream, so the loop always ends even on a short file.
            while (r > 0) { val k = s.skip(r); if (k > 0) r -= k else if (s.read() < 0) break else r -= 1 }
        }
        // Lee desde [desde] hasta llenar el buffer (o EOF); devuelve los bytes leídos.
        private fun leerLleno(s: InputStream, b: ByteArray, desde: Int): Int {
            var off = desde
            while (off < b.size) { val n = s.read(b, off, b.size - off); if (n < 0) break; off += n }
            return off - desde
        }
    }
}
