package app.belrevia.nube.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.belrevia.BuildConfig
import app.belrevia.nube.core.Almacen
import app.belrevia.nube.core.ApiException
import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.MotorSubidas
import app.belrevia.nube.core.Reglas
import app.belrevia.nube.core.TusClient
import app.belrevia.nube.data.Almacenamiento
import app.belrevia.nube.data.Api
import app.belrevia.nube.data.ArchivoNube
import app.belrevia.nube.data.Galeria
import app.belrevia.nube.data.Sesion
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modelo(app: Application) : AndroidViewModel(app) {
    val sesion = Sesion(app)
    val api = Api(sesion)
    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    val motor = MotorSubidas(
        api, TusClient(sesion.http, "${BuildConfig.SUPABASE_URL}/storage/v1/upload/resumable") {
            // The token is read each time headers are built, so a refreshed session token applies
            // to later upload requests.
            mapOf("Authorization" to "Bearer ${sesion.token()}", "apikey" to BuildConfig.SUPABASE_ANON_KEY)
        }, { uri ->
            app.contentResolver.openInputStream(Uri.parse(uri))
                ?: throw IOException("No se pudo abrir el archivo")
        }, object : Almacen {
            // The upload queue is persisted as JSON under "cola"; null means no saved queue.
            override fun cargar() = prefs.getString("cola", null)
            override fun guardar(json: String) { prefs.edit().putString("cola", json).apply() }
        }
    )

    var pantalla by mutableStateOf(if (sesion.logueado) Pantalla.INICIO else Pantalla.INGRESO)
    var mensaje by mutableStateOf<String?>(null)
    // Rastreado por CUENTA (con el correo), no por dispositivo: así cada cuenta nueva ve la
    // explicación una vez, y cambio de cuenta nunca hereda un consentimiento ajeno.
    var terminosAceptados by mutableStateOf(prefs.getBoolean("terminos_${sesion.email ?: ""}", false))
    var almacenamiento by mutableStateOf<Almacenamiento?>(null)
    var subiendo by mutableStateOf(false)
    var volverAlDescargador: () -> Unit = {}

    /**
     * ApiException codes map to user-facing text via Reglas; any other error shows its raw
     * message.
     */
    fun err(e: Throwable) = if (e is ApiException) Reglas.mensaje(e.codigo) else "Error: ${e.message}"

    /** Lanza [bloque] en el viewModelScope; cualquier error se muestra en el aviso. */
    private fun bg(bloque: suspend () -> Unit) = viewModelScope.launch {
        try {
            bloque()
        } catch (e: Throwable) {
            mensaje = err(e)
            // acceso_restablecido wipes the local device data before returning to login, while
            // no_autenticado only changes the screen; every other error just sets the notice.
            if (e is ApiException && e.codigo == "acceso_restablecido") {
                // Se restableció el acceso desde otro dispositivo: limpiar todo y pedir código.
                withContext(Dispatchers.IO) { sesion.olvidarDispositivo() }
                pantalla = Pantalla.INGRESO
            } else if (e is ApiException && e.codigo == "no_autenticado") {
                pantalla = Pantalla.INGRESO
            }
        }
    }

    fun registrar(usuario: String, listo: () -> Unit) = bg {
        withContext(Dispatchers.IO) { sesion.registrar(usuario) }
        // Reads the flag under the email known after registering; the value loaded at startup may
        // belong to a different account or to an empty email.
        terminosAceptados = prefs.getBoolean("terminos_${sesion.email}", false)
        pantalla = Pantalla.INICIO; listo(); refrescarYo()
    }

    fun restaurar(usuario: String, codigo: String, listo: () -> Unit) = bg {
        withContext(Dispatchers.IO) { sesion.restaurar(usuario, codigo) }
        terminosAceptados = prefs.getBoolean("terminos_${sesion.email}", false)
        pantalla = Pantalla.INICIO; listo(); refrescarYo()
    }

    fun olvidarDispositivo() = bg {
        // Pausing comes before clearing the session so no upload keeps running with credentials
        // that are about to be removed.
        motor.pausar()  // detener al instante cualquier subida del dispositivo olvidado
        withContext(Dispatchers.IO) { sesion.olvidarDispositivo() }
        pantalla = Pantalla.INGRESO; almacenamiento = null
    }

    /** Refresca cupo + estado de términos (para cambios hechos en OTRO dispositivo). */
    fun refrescarYo() = bg {
        val y = withContext(Dispatchers.IO) { api.yo() }
        almacenamiento = y
        // Sincroniza: otro dispositivo pudo haber aceptado los términos de esta cuenta.
        if (y.terminos && !terminosAceptados) {
            terminosAceptados = true
            prefs.edit().putBoolean("terminos_${sesion.email}", true).apply()
        }
    }

    // --- Explicación de almacenamiento en la nube: se muestra antes de entrar a una sección
    // de la nube mientras no se haya aceptado.
    private var destinoTrasConsentimiento: Pantalla = Pantalla.RESGUARDAR

    /** Navega a una sección de la nube; si aún no se aceptó la explicación, la muestra antes. */
    fun irANube(destino: Pantalla) {
        // Without acceptance the requested destination is stored and CONSENTIMIENTO is shown;
        // aceptarTerminos later navigates there, defaulting to RESGUARDAR.
        if (terminosAceptados) pantalla = destino
        else { destinoTrasConsentimiento = destino; pantalla = Pantalla.CONSENTIMIENTO }
    }

    fun aceptarTerminos(despues: () -> Unit) = bg {
        withContext(Dispatchers.IO) { api.aceptarTerminos() }
        terminosAceptados = true
        prefs.edit().putBoolean("terminos_${sesion.email}", true).apply()
        despues()
        // The screen changes only after the server call succeeds; if it throws, bg shows the error
        // and the user stays on the consent screen.
        pantalla = destinoTrasConsentimiento
    }

    // --- Subidas ---
    fun subir(items: List<ItemSubida>) { motor.agregar(items); procesar() }

    /** Procesa la cola en segundo plano (no bloquea la UI). Refresca el cupo al terminar. */
    fun procesar() {
        // Guards against a second queue loop: calls made while subiendo is true return at once,
        // and the flag resets only in the finally block, so a failed motor.procesar() still lets a
        // later call start.
        if (subiendo) return
        subiendo = true
        viewModelScope.launch(Dispatchers.IO) {
            // The reset hops to Main because subiendo is Compose state read by the UI;
            // refrescarYo() runs even after a failure so the quota reflects whatever was uploaded
            // before the error.
            try { motor.procesar() } finally { withContext(Dispatchers.Main) { subiendo = false; refrescarYo() } }
        }
    }

    /** Escanea la galería fuera del hilo principal. */
    suspend fun escanearGaleria(ctx: Context) = withContext(Dispatchers.IO) { Galeria.todo(ctx) }

    // --- Archivos ---
    fun archivos(tipo: String?, q: String, orden: String, cb: (List<ArchivoNube>) -> Unit) =
        bg { val r = withContext(Dispatchers.IO) { api.archivos(tipo, q, orden) }; cb(r) }

    fun url(id: String, descarga: Boolean, cb: (String) -> Unit) =
        bg { val u = withContext(Dispatchers.IO) { api.urlTemporal(id, descarga) }; cb(u) }

    fun borrar(a: ArchivoNube, confirmado: String, ok: () -> Unit) = bg {
        withContext(Dispatchers.IO) { api.borrar(a.id, confirmado) }
        mensaje = "Archivo borrado de la nube."; ok(); refrescarYo()
    }
}
