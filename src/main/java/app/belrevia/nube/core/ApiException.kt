package app.belrevia.nube.core

import java.io.IOException

/** Error del backend: [codigo] estable (ver Reglas.MENSAJES) y el status HTTP (0 = sin respuesta). */
class ApiException(val codigo: String, val http: Int = 0) : Exception(codigo)

/** Respuesta HTTP inesperada del cliente TUS. */
class HttpError(val code: Int, message: String) : IOException(message)
