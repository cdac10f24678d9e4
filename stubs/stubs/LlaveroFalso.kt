// Stand-in del llavero del dispositivo ("AndroidKeyStore") para Robolectric, que no lo tiene:
// MasterKey y EncryptedSharedPreferences (Tink) guardan y usan sus claves AES acá, en memoria.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class LlaveroFalso : Provider("AndroidKeyStore", "1.0", "Llavero en memoria para pruebas") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    /** KeyStore sobre el mapa compartido: solo entradas de clave secreta, sin certificados. */
    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("sin claves codificadas")
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(claves.keys.toList())
        override fun engineSize() = claves.size
        /**
         * Gives the current time on every call, not the moment the entry was stored.
         */
        override fun engineGetCreationDate(alias: String) = if (claves.containsKey(alias)) Date() else null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException("sin certificados")
    }

    /** KeyGenerator "AES": toma alias y tamaño del KeyGenParameterSpec y guarda la clave con ese alias. */
    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        /**
         * Unlike keys in the device keystore, which cannot be exported, this is a plain
         * SecretKeySpec whose getEncoded returns the raw bytes.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { claves[alias] = it }
    }

    companion object {
        // Estático: las claves sobreviven a las instancias del proveedor.
        private val claves = ConcurrentHashMap<String, SecretKey>()

        /** Lo (re)instala primero si falta o es de otra carga de la clase (Robolectric recarga por sandbox). */
        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") is LlaveroFalso) return
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(LlaveroFalso(), 1)
        }
    }
}
