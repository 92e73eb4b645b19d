// Stand-in for the app's backend: a local HTTP server that replaces the site, API, PDF-worker,
// static-config, marketplace and upload hosts (and the few outside services the app calls through
// its HTTP client) for tests and for the start command. It does the work over its own in-memory
// state; nothing here is the real service.
package com.dorderio.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A stand-in for the app's backend, on 127.0.0.1 and a free port: `StandInServer.start()`, then
 * [url] (for example `http://127.0.0.1:41234/`) and [stop]. Everything lives in memory for as long
 * as the instance runs; two instances share nothing.
 *
 * One base URL, with a path prefix per host the app calls (the app's config classes map each host
 * onto these):
 *
 * | Host in the app | Prefix |
 * |---|---|
 * | DEF: site and auth host (`ConfigLoader.defaultUrl()`, `siteUrl`, `authUrl`, `ServerConfig.baseUrl()`) | `/` |
 * | API (`ConfigLoader.apiUrl`, `brand/…`, `business/…`); API = DEF + `api/`, so DEF's `api/…` paths land here too | `/api/` |
 * | PDF worker (`ConfigLoader.pdfApiUrl`, `pdfServiceUrl`, `ServerConfig.server`) | `/pdf/` |
 * | STATIC JSON config files (`https://static.example/assets/`, `https://static.appvendor.example/assets/`, its S3 fallback) | `/static/` |
 * | MKT stock-media marketplace (`Server.MARKETPLACE`) | `/mkt/` |
 * | Uploaded and generated files: design page images (`master_bucket` is `designs.standin`, so the bucket URL formats keyed `standin` map to `<url>files/%s`: `files/designs.standin/877/<encodedId>/<page>.jpg`, any size in place of 877), template images, version thumbnails (`thumbnail_path` relative to `files/`), exports, PDF results, placeholder zips (`files/placeholders/<name>.zip`) | `/files/` |
 * | Signed upload target (`AppInfoProvider.s3UrlTemplate`, e.g. `<url>upload/%s/uploads`: the bucket comes after `upload/`) | `/upload/` (DEF's own `upload`, `upload/success`, `upload/successasync` excepted) |
 * | `https://www.googleapis.com/` (Google Fonts Developer API: `webfonts/v1/webfonts`, a catalogue of this machine's fonts) | `/fonts/` |
 * | `https://api.pinterest.com/` (`v1/me/boards/`, `v1/me/search/boards/`, `v1/boards/`) | `/pinterest/` |
 * | `https://api.instagram.com/` (`v1/users/self/media/recent/`) | `/instagram/` |
 * | `https://autocomplete.geocoder.ls.hereapi.com/` (HERE `6.2/suggest.json`) | `/here/` |
 * | `https://www.google.com` (the external ping) | `/google/` |
 * | `https://tools.example/`, `https://gizmo.example/` (upload fallback `…/versionphoto/directupload`; the file is then served at DEF `<path>/<file>`) | `/tools/` |
 * | `https://placeholder-dev.brandkit.example/` (placeholder filler) | `/placeholder/` |
 *
 * Sign-in (`POST business/users/login`) and registration (`POST business/users`, 201) answer the
 * user (as `GET business/users/me`) plus `token` and `hash`, `first_login` and `companies`. The
 * password is compared exactly as the app sends it (the app sends its hash). Wrong or no password
 * 401, unknown e-mail 404, taken e-mail 409, deleted account 401/409
 * ("deleted"), bad e-mail 400 (`Not a valid email`).
 *
 * Authentication is by the `Authorization: Basic base64(user_token:user_hash)` header, the
 * `user_token`/`user_hash` cookies, or (PDF worker) the `token`/`hash` form fields: none gives 401,
 * a wrong or expired pair gives 403 (the app then signs in again silently).
 *
 * Besides the endpoints of the survey, it answers the calls whose helpers are missing in the app
 * (paths chosen here):
 * - `GET business/users/me` user details; `PUT|PATCH business/users/me` profile update
 *   (`details[{type,content}]` or flat `first_name`…, `email`, `password` + `current_password`);
 * - `GET brand/companies` companies list; `GET|PATCH brand/companies/{company}/settings`;
 * - `GET brand/companies/{company}/memberships/me` own membership; `GET …/memberships/{id}` a member
 *   with its nested `user`;
 * - `GET brand/companies/{company}/formats[/{id}]`, `GET brand/companies/{company}/designs/{id}`,
 *   `POST brand/companies/{company}/designs/{id}/resize` (`{format}` or `{size{width,height,unit}}`);
 * - `GET brand/companies/{company}/assets|library/palettes` lists each palette with, in its
 *   `data.colors`, the brand kit colours whose `data.palette` is its `data.id`;
 * - `PUT business/projects/{encodedId}/pages/{pageId}` saves a page's content (the web editor's
 *   traffic; each save adds a version);
 * - `GET schedulepost/?design_id=…|project_id=…` scheduled posts; `GET schedulepost/targets` connected accounts;
 * - `GET business/users/me/credits` `{credit}`; `POST business/users/me/credits/spend` `{amount, reason}`
 *   (402 when short); `GET business/users/me/actions` the credit steps the account has not done yet;
 * - `GET payment/prices[?model=…]` prices; `POST payment/gateway/google/validate` and
 *   `POST payment/gateway/stripe/process` always refuse (402), `GET business/marketplace/licences`
 *   lists none: billing stays unpaid; `POST business/marketplace/licences` gives a free item's licence
 *   (its file as an icon of the brand kit) and refuses a paid one (402);
 * - `GET business/industries`; `POST resetpassword/{token}` sets a new password from a reset token;
 * - `POST business/users/me/validation-email` "sends" the message that validates the e-mail address,
 *   whose link `GET validate/{token}` validates it;
 * - `GET join/{token}` takes a team invitation (its `invite_link`); `POST page/versions/{id}/restore`;
 *   `GET viewer/{encodedId}?key=…` the page a `generatelink` URL opens.
 *
 * The PDF worker does each job at once: its reply carries `queue_size: 0` and the result's `url`
 * (the app reads it when it asked for no push); `GET pdf/jobs/{job_id}` shows a job again.
 *
 * Word, PowerPoint and PDF→Word conversions answer 415 (unsupported media type, which the app
 * shows as such); an Illustrator file is converted only when it is PDF-compatible.
 *
 * Test hooks (never used by the app): [grantPlan], [expireSessions], [resetToken].
 */
class StandInServer private constructor(private val server: HttpServer, private val executor: ExecutorService, val backend: Backend) {

    /** The base URL, ending in `/`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        executor.awaitTermination(5, TimeUnit.SECONDS)
    }

    /** Test hook: gives an account a paid plan (`pro`, `premium` …) for some days. */
    fun grantPlan(email: String, plan: String, days: Int) = synchronized(backend.state.lock) {
        val account = backend.state.accountByEmail(email) ?: error("No account $email")
        account.plansExpiration[plan] = backend.state.now() + days * 86_400_000L
        account.roles += "ROLE_" + plan.uppercase()
    }

    /** Test hook: makes every current session fail with 403, as an expired login does. */
    fun expireSessions() = synchronized(backend.state.lock) {
        backend.state.sessions.values.forEach { it.expired = true }
    }

    /** Test hook: the password-reset token of an account (the stand-in sends no e-mail). */
    fun resetToken(email: String): String? = synchronized(backend.state.lock) { backend.state.accountByEmail(email)?.resetToken }

    companion object {
        /** Starts a server on 127.0.0.1 and a free port. */
        @JvmStatic
        fun start(): StandInServer {
            if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val executor = Executors.newFixedThreadPool(8) { runnable -> Thread(runnable, "stand-in-server").apply { isDaemon = true } }
            val backend = Backend()
            server.createContext("/") { exchange -> handle(backend, exchange, "http://127.0.0.1:${server.address.port}/") }
            server.executor = executor
            server.start()
            return StandInServer(server, executor, backend)
        }

        private fun handle(backend: Backend, exchange: HttpExchange, baseUrl: String) {
            try {
                val headers = exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.joinToString(", ") }
                val body = readAll(exchange.requestBody)
                // Taken from the raw text: java.net.URI reads a path starting with "//" as a host
                val raw = exchange.requestURI.toString().let { if (it.startsWith("http://") || it.startsWith("https://")) "/" + it.substringAfter("://").substringAfter('/', "") else it }
                val rawQuery = raw.substringAfter('?', "").ifEmpty { null }
                val reply = backend.handle(exchange.requestMethod.uppercase(), raw.substringBefore('?'), rawQuery, headers, body, baseUrl)
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                reply.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
                val noBody = reply.status == 204 || reply.status == 304 || exchange.requestMethod.equals("HEAD", true)
                if (noBody) {
                    exchange.sendResponseHeaders(reply.status, -1)
                } else {
                    exchange.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
                    if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
                }
            } catch (t: Throwable) {
                try {
                    val bytes = ("{\"message\":\"" + (t.message ?: t.javaClass.simpleName).replace("\"", "'") + "\"}").toByteArray()
                    exchange.sendResponseHeaders(500, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                } catch (ignored: Throwable) {
                }
            } finally {
                exchange.close()
            }
        }

        /** Starts a server and prints its URL, for trying it by hand; it runs until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println(server.url)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
