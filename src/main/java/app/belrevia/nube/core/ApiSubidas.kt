package app.belrevia.nube.core

/** Lo que el motor de subidas necesita de la API web (la implementa data.Api). */
interface ApiSubidas {
    fun reservar(nombre: String, mime: String, tamano: Long, sha256: String, sesion: String?): Reserva
    fun completar(fileId: String)
    fun iniciarSesion(total: Long, cantidad: Int): String?
    fun actualizarSesion(id: String, estado: String, fallidos: Int)
}

/** Abre el contenido de un ítem por su uri. */
fun interface FuenteArchivos {
    fun abrir(uri: String): java.io.InputStream
}

/** Dónde se persiste la cola (JSON); null = no hay cola guardada. */
interface Almacen {
    fun cargar(): String?
    fun guardar(json: String)
}
