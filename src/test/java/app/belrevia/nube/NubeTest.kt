/*
 * Drives the cloud backup screens end to end. Each test opens ResguardarActivity under
 * Robolectric, operates it by visible text through the Semantica helpers, and checks the Modelo's
 * state, the upload queue and what the local server reports. Media comes from GaleriaFalsa, whose
 * `fotos` each test fills before opening the screen. Steps must follow the app's flow: an account
 * first, then consent, then the screen under test.
 */
package app.belrevia.nube

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.belrevia.BuildConfig
import app.belrevia.Semantica.esperar
import app.belrevia.Semantica.escribir
import app.belrevia.Semantica.idle
import app.belrevia.Semantica.textos
import app.belrevia.Semantica.tocar
import app.belrevia.nube.GaleriaFalsa.Companion.fotos
import app.belrevia.nube.GaleriaFalsa.Companion.uri
import app.belrevia.nube.GaleriaFalsa.Foto
import app.belrevia.nube.core.Estado
import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.Reglas
import app.belrevia.nube.data.Galeria
import app.belrevia.nube.ui.AVISO_ADMIN_EN
import app.belrevia.nube.ui.AVISO_ADMIN_ES
import app.belrevia.nube.ui.Modelo
import app.belrevia.nube.ui.Pantalla
import app.belrevia.nube.ui.permisosGaleria
import kotlinx.coroutines.job
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LlaveroFalso
import stubs.ServidorLocal

/** Los trabajos del resguardo en la nube, de punta a punta contra el servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
class NubeTest {
    private lateinit var servidor: ServidorLocal
    private lateinit var act: ResguardarActivity
    private lateinit var m: Modelo
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The keystore is installed before the server starts. `fotos` is emptied because the companion
     * list is static and would keep the previous test's entries. The provider is then registered
     * under the "media" authority that `uri` builds.
     */
    @Before fun arrancar() {
        LlaveroFalso.instalar()
        servidor = ServidorLocal(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY).iniciar()
        fotos.clear()
        Robolectric.setupContentProvider(GaleriaFalsa::class.java, "media")
    }

    /** Deja terminar lo que la prueba puso en marcha, para que nada de eso corra en la siguiente. */
    @After fun parar() {
        // There is a model to wait for only when `abrir` ran. The server is stopped after the
        // wait, so queued requests still reach it.
        if (::m.isInitialized) esperar { !m.subiendo && m.viewModelScope.coroutineContext.job.children.none() }
        servidor.detener()
    }

    private fun abrir() {
        // La fábrica de AndroidViewModel guarda la Application de la primera prueba en un estático.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // `setup` takes the activity through create, start and resume, so its first screen exists
        // before any text is looked up.
        act = Robolectric.buildActivity(ResguardarActivity::class.java).setup().get()
        // Asks the activity's ViewModelStore, so the test reads the model tied to that activity.
        m = ViewModelProvider(act)[Modelo::class.java]
    }

    private fun conCuenta(usuario: String = "ana") {
        abrir()
        escribir("Usuario", usuario)
        tocar("Crear cuenta")
        // Creation completes asynchronously, so the test waits for INICIO rather than checking at
        // once.
        esperar { m.pantalla == Pantalla.INICIO }
    }

    private fun aceptarYEntrar(boton: String) {
        tocar(boton)
        tocar("Entiendo y acepto")
        // Any screen other than CONSENTIMIENTO counts, so the same helper serves both the NUBE
        // entry and the RESGUARDAR entry.
        esperar { m.pantalla != Pantalla.CONSENTIMIENTO }
    }

    /**
     * `n` counts items no longer pending, so failed and cancelled ones count too.
     */
    private fun terminadas(n: Int) = esperar { !m.subiendo && m.motor.items.value.count { !it.pendiente } == n }
    private fun estados() = m.motor.items.value.map { it.estado }

    @Test fun creaLaCuentaConSoloUnUsuario() {
        conCuenta("Ana.Perez")
        // "Ana.Perez" is stored lowercased, and a new account shows 0 B used of a 250.0 MB quota.
        assertEquals("ana.perez", m.sesion.usuario)
        esperar { textos().contains("@ana.perez") && textos().contains("0 B de 250.0 MB") }
    }

    @Test fun restauraLaCuentaConElCodigoUnaSolaVez() {
        // The form accepts the code in lowercase with spaces. Reusing the same code through
        // `restaurar` ends in invalid_credentials, so a code works only once.
        servidor.restablecer("beto", "ABCD-EFGH-JKLM-NPQR-STUV")
        abrir()
        escribir("Usuario", "beto")
        escribir("Código", "abcd efgh jklm npqr stuv")
        tocar("Restaurar cuenta")
        esperar { m.pantalla == Pantalla.INICIO }
        m.restaurar("beto", "ABCD-EFGH-JKLM-NPQR-STUV") {}
        esperar { textos().contains(Reglas.mensaje("invalid_credentials")) }
    }

    @Test fun laNubePideConsentimientoHastaAceptarlo() {
        conCuenta()
        tocar("Mis archivos en la nube")
        // The admin notice is shown in both Spanish and English before the terms are accepted.
        assertTrue(textos().contains(AVISO_ADMIN_ES) && textos().contains(AVISO_ADMIN_EN))
        tocar("Términos")
        assertTrue(textos().contains("TÉRMINOS DE USO"))
        tocar("← Volver")
        aceptarYEntrar("Mis archivos en la nube")
        assertEquals(Pantalla.NUBE, m.pantalla)
        // Acceptance is stored on the server, and from then on "Resguardar en Nube" opens without
        // the consent screen.
        assertTrue(m.api.yo().terminos)
        tocar("← Volver")
        tocar("Resguardar en Nube")
        assertEquals(Pantalla.RESGUARDAR, m.pantalla)
    }

    @Test fun subeLoElegidoYRechazaLoQueLasReglasNoAdmiten() {
        // Sizes of 3000 + 5000 + 10 = 8010 bytes show as "7.8 KB" (8010 / 1024 ≈ 7.82). The BMP is
        // the file the rules reject.
        fotos += listOf(Foto("playa.jpg", "image/jpeg", ByteArray(3000) { it.toByte() }),
            Foto("clip.mp4", "video/mp4", ByteArray(5000) { 7 }), Foto("dibujo.bmp", "image/bmp", ByteArray(10)))
        conCuenta()
        aceptarYEntrar("Resguardar en Nube")
        tocar("Elegir fotos y videos")
        // Captures the picker intent, then answers it with a ClipData holding three URIs, as a
        // multiple selection returns them.
        val pedido = shadowOf(act).nextStartedActivityForResult.intent
        val elegidas = ClipData.newRawUri(null, uri(0)).apply { addItem(ClipData.Item(uri(1))); addItem(ClipData.Item(uri(2))) }
        shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, Intent().apply { clipData = elegidas })
        idle()
        // The rejected file still takes a place in the queue and ends FALLIDA, so the server
        // counts only 2 files.
        assertTrue(textos().contains("3 archivos · 7.8 KB") && textos().contains("1 no se pueden subir"))
        tocar("Subir a la nube")
        terminadas(3)
        assertEquals(listOf(Estado.COMPLETADA, Estado.COMPLETADA, Estado.FALLIDA), estados())
        esperar { textos().contains("2/3 listos · 1 con error") }
        assertEquals(2, m.api.yo().cantidad)
    }

    @Test fun resguardaTodaLaGaleriaTrasConfirmar() {
        fotos += listOf(Foto("a.jpg", "image/jpeg", ByteArray(1024) { 1 }), Foto("b.mp4", "video/mp4", ByteArray(1024) { 2 }))
        // Granting the gallery permissions first lets "Resguardar toda mi galería" read the
        // provider. The 2 × 1024 = 2048 bytes show as "2.0 KB".
        shadowOf(app).grantPermissions(*permisosGaleria())
        conCuenta()
        aceptarYEntrar("Resguardar en Nube")
        assertTrue(textos().contains("Sube todas tus fotos y videos."))
        tocar("Resguardar toda mi galería")
        esperar { textos().contains("2 archivos · 2.0 KB") }
        tocar("Subir todo")
        terminadas(2)
        assertEquals(listOf(Estado.COMPLETADA, Estado.COMPLETADA), estados())
    }

    @Test fun laColaSobreviveAlCierreYSeControlaDesdeLaPantalla() {
        fotos += listOf(Foto("a.jpg", "image/jpeg", ByteArray(900) { 1 }), Foto("b.jpg", "image/jpeg", ByteArray(700) { 2 }))
        conCuenta()
        aceptarYEntrar("Resguardar en Nube")
        // The screen is kept on only while `subiendo` is true. `idle` lets each change reach the
        // window flags.
        m.subiendo = true; idle()
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        m.subiendo = false; idle()
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        // Lo que quedó guardado al cerrarse la app a mitad de una subida.
        val cola = listOf(ItemSubida("1", uri(0).toString(), "a.jpg", "image/jpeg", 900, Estado.SUBIENDO),
            ItemSubida("2", uri(1).toString(), "b.jpg", "image/jpeg", 700))
        // `commit` writes synchronously, so the queue is stored before `abrir` builds a new
        // activity and model that load it. The SUBIENDO item comes back PAUSADA, and the item with
        // the default state comes back EN_COLA.
        app.getSharedPreferences("app", 0).edit().putString("cola", JSONArray(cola.map { it.toJson() }).toString()).commit()
        abrir()
        tocar("Resguardar en Nube")
        assertEquals(listOf(Estado.PAUSADA, Estado.EN_COLA), estados())
        assertTrue(textos().contains("Hay 1 subidas en pausa."))
        // Cancelar affects only queued items, so the paused one stays PAUSADA.
        tocar("Cancelar")
        assertEquals(listOf(Estado.PAUSADA, Estado.CANCELADA), estados())
        // Reanudar resumes only the paused item. The cancelled one waits until Reintentar requeues
        // it.
        tocar("Reanudar")
        terminadas(2)
        assertEquals(listOf(Estado.COMPLETADA, Estado.CANCELADA), estados())
        tocar("Reintentar")
        terminadas(2)
        assertEquals(listOf(Estado.COMPLETADA, Estado.COMPLETADA), estados())
        tocar("Limpiar")
        // Limpiar drops the finished items and saves the now empty queue as "[]".
        assertEquals("[]", app.getSharedPreferences("app", 0).getString("cola", null))
    }

    /**
     * Both entries hold the same 2000 bytes. The second is reported YA_EXISTIA, and the server
     * opened only one TUS upload.
     */
    @Test fun loQueYaEstaEnLaNubeNoSeVuelveASubir() {
        val datos = ByteArray(2000) { 3 }
        fotos += listOf(Foto("a.jpg", "image/jpeg", datos), Foto("copia.jpg", "image/jpeg", datos))
        conCuenta()
        m.subir(Galeria.desdeUris(app, listOf(uri(0))))
        terminadas(1)
        m.subir(Galeria.desdeUris(app, listOf(uri(1))))
        terminadas(2)
        assertEquals(listOf(Estado.COMPLETADA, Estado.YA_EXISTIA), estados())
        assertEquals(1, servidor.tusCreadas.get())
    }

    @Test fun listaFiltraAbreYBorraLosArchivosDeLaNube() {
        fotos += listOf(Foto("playa.jpg", "image/jpeg", ByteArray(1500) { 1 }), Foto("clip.mp4", "video/mp4", ByteArray(2500) { 2 }))
        conCuenta()
        m.subir(Galeria.desdeUris(app, listOf(uri(0), uri(1))))
        terminadas(2)
        aceptarYEntrar("Mis archivos en la nube")
        esperar { textos().contains("playa.jpg") && textos().contains("clip.mp4") }
        tocar("Videos")
        // The "Videos" filter hides the image.
        esperar { !textos().contains("playa.jpg") }
        tocar("Todo")
        // "PLA" still matches "playa.jpg", so the name search ignores case.
        escribir("Buscar por nombre", "PLA")
        esperar { textos().contains("playa.jpg") && !textos().contains("clip.mp4") }
        tocar("Abrir")
        esperar { shadowOf(act).peekNextStartedActivity() != null }
        val ver = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "image/jpeg", ver.action to ver.type)
        // The URL in the view intent is fetched over HTTP and must return exactly the uploaded
        // bytes.
        val bajado = OkHttpClient().newCall(Request.Builder().url(ver.data.toString()).build()).execute().body!!.bytes()
        assertArrayEquals(fotos[0].datos, bajado)
        tocar("Borrar")
        // A partial name deletes nothing: after "playa" the server still counts 2 files, and only
        // the full "playa.jpg" removes one.
        escribir("Nombre del archivo", "playa")
        tocar("Borrar")
        assertEquals(2, m.api.yo().cantidad)
        escribir("Nombre del archivo", "playa.jpg")
        tocar("Borrar")
        esperar { textos().contains("Archivo borrado de la nube.") && textos().contains("No hay archivos.") }
        assertEquals(1, m.api.yo().cantidad)
    }

    @Test fun elPerfilMuestraElUsoYOlvidaElDispositivo() {
        conCuenta("eva")
        tocar("Perfil")
        // The per-file limit shown on the profile is 50.0 MB here.
        esperar { textos().contains("Máximo por archivo: 50.0 MB") }
        tocar("Privacidad")
        assertTrue(textos().contains("POLÍTICA DE PRIVACIDAD"))
        tocar("← Volver")
        tocar("Perfil")
        tocar("Olvidar este dispositivo")
        esperar { m.pantalla == Pantalla.INGRESO }
        assertFalse(m.sesion.logueado)
    }

    @Test fun elInicioLlevaATodasLasSecciones() {
        conCuenta()
        tocar("Resguardar en Nube")
        // Without accepted terms, Resguardar lands on CONSENTIMIENTO, and "Ahora no" leads back to
        // where Perfil is reachable.
        assertEquals(Pantalla.CONSENTIMIENTO, m.pantalla)
        tocar("Ahora no")
        tocar("Perfil")
        assertEquals(Pantalla.PERFIL, m.pantalla)
        tocar("← Volver")
        tocar("Volver al descargador")
        // "Volver al descargador" finishes the activity instead of changing screens.
        assertTrue(act.isFinishing)
    }

    @Test fun unAccesoRestablecidoEnOtroTelefonoBorraLosDatosDelDispositivo() {
        servidor.expiraEn = 0
        conCuenta("fede")
        // Las consultas de la cuenta nueva terminan antes: un pedido en vuelo recibiría el 401 del restablecimiento.
        esperar { textos().contains("0 B de 250.0 MB") && m.viewModelScope.coroutineContext.job.children.none() }
        // The reset invalidates this device's access. On the next `refrescarYo` the model clears
        // the session, returns to INGRESO and shows the acceso_restablecido message.
        servidor.restablecer("fede", "ABCD-EFGH-JKLM-NPQR-STUV")
        m.refrescarYo()
        esperar { m.pantalla == Pantalla.INGRESO }
        assertTrue(textos().contains(Reglas.mensaje("acceso_restablecido")))
        assertNull(m.sesion.usuario)
    }
}
