/*
 * Checks the pure rules with plain JUnit and literal inputs. Covered are the comparators that
 * order qualities, files, formats and manifests, the messages for download errors, byte
 * formatting, and file validation and renaming. It also covers network detection in links and
 * Usuario's rules for usernames, recovery codes and secrets.
 */
package app.belrevia.nube.core

import app.belrevia.CalidadDescendente
import app.belrevia.FechaDescendente
import app.belrevia.PorTamanoDescendente
import app.belrevia.PrioridadManifiesto
import app.belrevia.TbrDescendente
import app.belrevia.nube.core.Reglas.Red
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasTest {
    @Test fun lasLlamadasDeBibliotecaOrdenanYTraducen() {
        // Int and Double values sort together by numeric value, highest first.
        assertEquals(listOf<Number>(1080, 720, 720.9, 360), listOf<Number>(720, 360, 1080, 720.9).sortedWith(CalidadDescendente()))
        val chico = File.createTempFile("chico", ".mp4").apply { writeBytes(ByteArray(5)); setLastModified(2_000_000) }
        val grande = File.createTempFile("grande", ".mp4").apply { writeBytes(ByteArray(10)); setLastModified(1_000_000) }
        val falta = File("/no/existe.mp4")
        // Most recently modified first. A missing file goes last.
        assertEquals(listOf(chico, grande, falta), listOf(falta, grande, chico).sortedWith(FechaDescendente()))
        // Largest first, and the missing file again goes last.
        assertEquals(listOf(grande, chico, falta), listOf(falta, chico, grande).sortedWith(PorTamanoDescendente()))
        val formatos = listOf(JSONObject("{\"tbr\":100}"), JSONObject("{\"tbr\":500}"), JSONObject("{}"))
        // A format without tbr sorts first, and optDouble reads its value as NaN.
        assertEquals(listOf(Double.NaN, 500.0, 100.0), formatos.sortedWith(TbrDescendente()).map { it.optDouble("tbr") })
        // HLS and DASH manifests come before a direct MP4.
        assertEquals(listOf("https://x/b.m3u8", "https://x/c.mpd", "https://x/a.mp4"),
            listOf("https://x/a.mp4", "https://x/b.m3u8", "https://x/c.mpd").sortedWith(PrioridadManifiesto()))
        assertEquals("El video está protegido con DRM y no se puede descargar.", Reglas.mensajeErrorDescarga("ERROR: DRM"))
        assertEquals("1.5 KB", Reglas.formatoBytes(1536))
        // Spaces and "@" are dropped and the name is lowercased before the domain is added.
        assertEquals("ana@users.local", Usuario.emailSintetico(" @Ana"))
    }

    @Test fun validarRechazaNombreTamanoYTipo() {
        assertEquals("Nombre de archivo inválido", Reglas.validar("a\\b.jpg", "image/jpeg", 10))
        // A size of -1 counts as empty.
        assertEquals("El archivo está vacío", Reglas.validar("a.jpg", "image/jpeg", -1))
        assertEquals("Supera el máximo de 50 MB por archivo", Reglas.validar("a.jpg", "image/jpeg", Reglas.MAX_ARCHIVO_DEFAULT + 1))
        // The extension must agree with the MIME type: ".png" with image/jpeg is refused.
        assertEquals("Tipo de archivo no permitido (image/jpeg)", Reglas.validar("a.png", "image/jpeg", 10))
        assertEquals("Tipo de archivo no permitido (audio/mpeg)", Reglas.validar("a.mp3", "audio/mpeg", 10))
        // Case is ignored, and a size exactly at the maximum is allowed.
        assertNull(Reglas.validar("A.JPG", "IMAGE/JPEG", Reglas.MAX_ARCHIVO_DEFAULT))
    }

    @Test fun normalizarNombreLimpiaYAgregaLaExtensionDelTipo() {
        // A mismatched extension is kept, and the type's extension is appended.
        assertEquals("foto.png.jpg", Reglas.normalizarNombre("foto.png", "image/jpeg"))
        assertEquals("a_b_.mov", Reglas.normalizarNombre("a/b\u0001.mov", "video/quicktime"))
        assertEquals("archivo.heic", Reglas.normalizarNombre("  ", "image/heic"))
        // An unknown type leaves the name untouched, slash included.
        assertEquals("raro/x", Reglas.normalizarNombre("raro/x", "application/pdf"))
    }

    @Test fun detectarRedYExtraerLink() {
        assertEquals(Red.INSTAGRAM, Reglas.detectarRed("https://www.instagram.com/reel/1"))
        assertEquals(Red.FACEBOOK, Reglas.detectarRed("https://m.facebook.com/watch?v=2"))
        assertEquals(Red.TIKTOK, Reglas.detectarRed("https://vm.tiktok.com/x"))
        // Another subdomain, a malformed URL and a link without a scheme all give null.
        assertNull(Reglas.detectarRed("https://es.instagram.com/x"))
        assertNull(Reglas.detectarRed("https://mal formado"))
        assertNull(Reglas.detectarRed("instagram.com/reel/1"))
        // The enclosing parenthesis and the final period are not part of the link.
        assertEquals("https://fb.watch/abc", Reglas.extraerLink("mirá esto (https://fb.watch/abc)."))
        assertNull(Reglas.extraerLink("sin link"))
    }

    @Test fun mensajeErrorDescargaEligeLaPrimeraCausa() {
        // Text that mentions both a private video and a network error gets the platform message.
        assertTrue(Reglas.mensajeErrorDescarga("Private video; network error").startsWith("La plataforma no permite"))
        assertTrue(Reglas.mensajeErrorDescarga("ERROR: Unsupported URL: x").startsWith("Ese enlace no es"))
        assertTrue(Reglas.mensajeErrorDescarga("Read timed out").startsWith("No se pudo conectar"))
        // Without a known cause, the text after "ERROR: " is quoted, ignoring the other lines and
        // trailing blank ones.
        assertEquals("No se pudo descargar: algo raro", Reglas.mensajeErrorDescarga("aviso\nERROR: algo raro\n\n"))
    }

    @Test fun formatoBytesCambiaDeUnidad() {
        assertEquals("1023 B", Reglas.formatoBytes(1023))
        assertEquals("1.0 MB", Reglas.formatoBytes(1024 * 1024))
        // GB shows two decimals, KB and MB one, and plain bytes none.
        assertEquals("3.00 GB", Reglas.formatoBytes(3L * 1024 * 1024 * 1024))
    }

    @Test fun usuariosCodigosYMensajes() {
        assertTrue(Usuario.valido("ana.b_1"))
        // Two characters ("ab") or a hyphen make a name invalid.
        assertFalse(Usuario.valido("ab"))
        assertFalse(Usuario.valido("ana-b"))
        // Spaces and hyphens both work as separators, and letters are uppercased into five groups
        // of four.
        assertEquals("ABCD-EFGH-JKLM-NPQR-STUV", Usuario.normalizarCodigo("abcd efgh-jklm npqr stuv"))
        assertTrue(Usuario.codigoValido("abcd efgh-jklm npqr stuv"))
        // A "1" in place of the last letter, or a missing group, makes the code invalid.
        assertFalse(Usuario.codigoValido("ABCD-EFGH-JKLM-NPQR-STU1"))
        assertFalse(Usuario.codigoValido("ABCD-EFGH-JKLM-NPQR"))
        // Secrets are 43 characters long and differ on each call.
        assertEquals(43, Usuario.nuevoSecreto().length)
        assertNotEquals(Usuario.nuevoSecreto(), Usuario.nuevoSecreto())
        // An unknown code gets a generic message that includes the code.
        assertEquals("Ocurrió un error (nuevo_codigo).", Reglas.mensaje("nuevo_codigo"))
    }
}
