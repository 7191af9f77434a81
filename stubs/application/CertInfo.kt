// Stands in for the maker's CLI host: the https settings of a server (a Java keystore, its
// passwords and key alias) read from the `https` section of ralraro.yaml; null means plain HTTP.
package application

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

data class KeyData(val keyStore: KeyStore, val keyStorePassword: String, val keyAlias: String, val keyPassword: String) {
    fun sslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, keyPassword.toCharArray())
        init(kmf.keyManagers, null, null)
    }
}

/** [httpsConfig] keys: keyStore (file path), keyStorePassword, keyAlias, keyPassword. */
class CertInfo(private val keyStoreFile: String? = null, private val httpsConfig: Map<*, *>? = null) {
    fun getHttpsCert(aliasSuffix: String): KeyData? {
        val file = keyStoreFile ?: httpsConfig?.get("keyStore")?.let { (it as? Map<*, *>)?.get("file") ?: it }?.toString() ?: return null
        val password = httpsConfig?.get("keyStorePassword")?.toString() ?: "forgotten"
        val keyStore = KeyStore.getInstance(if (file.endsWith(".p12") || file.endsWith(".pfx")) "PKCS12" else KeyStore.getDefaultType())
        File(file).inputStream().use { keyStore.load(it, password.toCharArray()) }
        val alias = httpsConfig?.get("keyAlias")?.toString() ?: keyStore.aliases().toList().firstOrNull { it.endsWith(aliasSuffix) } ?: keyStore.aliases().nextElement()
        return KeyData(keyStore, password, alias, httpsConfig?.get("keyPassword")?.toString() ?: password)
    }
}
