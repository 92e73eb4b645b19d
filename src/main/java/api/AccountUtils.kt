package api

import config.ConfigLoader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.internal.tls.OkHostnameVerifier
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * The host check of the app's HTTP clients where the servers' certificates need the app's own
 * (see [ConfigLoader.useDefaultHostnames]): the staging hosts lie several levels under the domain
 * that their wildcard certificate names (`api.staging.example.com` under `*.example.com`), which the
 * standard check refuses. A host passes when the standard check accepts it, or when it is one of
 * the app's own hosts and the certificate names a wildcard of one of its parent domains. Any
 * other host gets the standard check only.
 */
class AccountUtils : HostnameVerifier {

    override fun verify(hostname: String, session: SSLSession): Boolean =
        OkHostnameVerifier.verify(hostname, session) ||
                hostname.lowercase(Locale.US) in ownHosts() && wildcardDomainsOf(session).any { hostname.isUnderDomain(it) }

    /** The hosts of the app's own servers, as the configuration names them now. */
    private fun ownHosts(): Set<String> =
        listOf(
            ConfigLoader.defaultUrl(), ConfigLoader.apiUrl(), ConfigLoader.cdnUrl(), ConfigLoader.pdfApiUrl,
            ConfigLoader.marketplaceUrl(), ConfigLoader.weBrandUrl
        ).mapNotNullTo(HashSet()) { it.toHttpUrlOrNull()?.host?.lowercase(Locale.US) }

    /** The domains whose wildcard (`*.domain`) the peer's certificate names, lower case. */
    private fun wildcardDomainsOf(session: SSLSession): List<String> {
        val certificate = try {
            session.peerCertificates.firstOrNull() as? X509Certificate
        } catch (e: SSLPeerUnverifiedException) {
            null
        } ?: return emptyList()

        return certificate.subjectAlternativeNames.orEmpty()
            // Entries of type 2 are DNS names
            .filter { it.size >= 2 && it[0] == 2 }
            .mapNotNull { (it[1] as? String)?.lowercase(Locale.US) }
            // A wildcard of a whole top-level domain (`*.com`) counts for nothing
            .filter { it.startsWith("*.") && it.count { c -> c == '.' } >= 2 }
            .map { it.removePrefix("*.") }
    }

    private fun String.isUnderDomain(domain: String): Boolean = lowercase(Locale.US).endsWith(".$domain")
}
