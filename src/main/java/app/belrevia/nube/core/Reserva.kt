/*
 * Immutable value grouping a duplicate flag with a file id, storage path and bucket.
 */
package app.belrevia.nube.core

data class Reserva(
    val duplicate: Boolean,
    val fileId: String,
    val storagePath: String,
    val bucket: String,
)
