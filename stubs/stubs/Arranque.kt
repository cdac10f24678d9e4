// Arranque de la app en esta máquina (no es una prueba): hace la parte del teléfono y su lanzador.
// Instala el llavero de stand-in, levanta el servidor de stand-in en la dirección de BuildConfig,
// abre MainActivity como lo hace el lanzador y guarda su pantalla en target/arranque.png.
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.belrevia.BuildConfig
import app.belrevia.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        LlaveroFalso.instalar()
        val servidor = ServidorLocal(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY).iniciar()
        try {
            val lanzador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val vista = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get().window.decorView
            shadowOf(Looper.getMainLooper()).idle()
            val pantalla = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(pantalla))
            File("target/arranque.png").outputStream().use { pantalla.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Pantalla de MainActivity en target/arranque.png")
        } finally {
            servidor.detener()
        }
    }
}
