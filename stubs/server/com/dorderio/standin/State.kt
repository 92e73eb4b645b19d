// Stand-in for the app's backend (part of StandInServer): the in-memory state kept while it runs.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

enum class AccountStatus { ACTIVE, DEACTIVATED, DELETED }

class Account(
    val id: Long,
    var email: String,
    /** As the app sends it (the app sends a hash of the password, never the password itself). */
    var password: String,
    /** The `user_hash` half of the credentials: fixed for the account. */
    val hash: String,
    val createdAt: Long
) {
    var nickname = ""
    /** Detail type (`first_name`, `language_code` …) to content (the first, for a type sent with several). */
    val details = LinkedHashMap<String, String>()
    /** Every content of a detail type last sent with several (the uses ticked in the account setup), in order. */
    val detailLists = LinkedHashMap<String, List<String>>()
    var validated = false
    val roles = linkedSetOf("ROLE_USER")
    /** Plan key (`pro`, `premium`, a flavour) to expiry, in epoch milliseconds. Only tests grant plans. */
    val plansExpiration = LinkedHashMap<String, Long>()
    val flavours = LinkedHashSet<String>()
    var credit = 0
    var authType: String? = null
    var authId: String? = null
    var status = AccountStatus.ACTIVE
    var emailToken = ""
    var resetToken: String? = null
    /** The token of the link in the last message that validates the e-mail address (`validate/{token}`). */
    var validationToken: String? = null
    var pushTokens = LinkedHashSet<String>()
    /** The company the account was created in (its own workspace). */
    var personalCompanyId = 0L

    val name: String get() = listOf(details["first_name"], details["last_name"]).filterNot { it.isNullOrEmpty() }.joinToString(" ").ifEmpty { nickname }

    fun hasActivePlan(now: Long): Boolean = plansExpiration.values.any { it > now }
}

class Session(val token: String, val account: Account, val createdAt: Long) {
    var expired = false
}

class Company(val id: Long, var domain: String, var name: String, val createdAt: Long) {
    var logo: String? = null
    var color: String? = null
    /** The company's plan and the products it paid for: nobody pays here, so only tests set them. */
    var plan: String? = null
    val paidProducts = ArrayList<String>()
    val parentCompanies = ArrayList<Long>()
    var ownerId: Long? = null
    val settings = JsonObject()
    /** Company 1 holds the shared catalogue and every account's own designs. */
    val isShared: Boolean get() = id == 1L
}

class Membership(val id: Long, val companyId: Long, val createdAt: Long) {
    var userId: Long? = null
    var email: String? = null
    var isAdmin = false
    var permissions = JsonObject()
    var paperMeasureUnit: String? = null
    var details = JsonArray()
    var invitedBy: Long? = null
    val contactToken = "ct" + id.toString(36) + createdAt.toString(36)
    val isMember: Boolean get() = userId != null
}

class Folder(val id: Long, val companyId: Long, val ownerId: Long, var name: String, val createdAt: Long) {
    var parentId: Long? = null
    var updatedAt = createdAt
}

class Format(
    val id: Long,
    val companyId: Long,
    val key: String,
    var name: String,
    val category: String,
    val unit: String,
    val width: Double,
    val height: Double
) {
    var pageCount = 1
    var campaignId: Long? = null
    var isCustom = false
    var printable = unit != "px"
}

class Template(val id: Long, val encodedId: String, val companyId: Long, var name: String, val formatId: Long) {
    var isPremium = false
    /** Credits a free account spends to create a design from it. */
    var credits = 0
    var isHidden = false
    var isTemplateSet = false
    var campaignId: Long? = null
    val keywords = ArrayList<String>()
    /** Page contents (`background`, `elements`), copied into each design made from the template. */
    val pages = ArrayList<JsonObject>()
    /** Function flags for designs made from it (false = not allowed). */
    val restrictions = JsonObject()
    var photos = 0
    var createdAt = 0L
}

class Campaign(val id: Long, val companyId: Long, var name: String) {
    var color = "#3F51B5"
    val formatIds = ArrayList<Long>()
    val templateIds = ArrayList<Long>()
}

class Page(val id: Long, var width: Double, var height: Double, var unit: String, val createdAt: Long) {
    var formatName: String? = null
    var templateId: Long? = null
    /** `background` (colour), `elements` (see [Renderer]), optional `pdf_source` {url, page}. */
    var content = JsonObject()
    var updatedAt = createdAt
}

class Version(val id: Long, val pageId: Long, val designEncodedId: String, val content: JsonObject, val createdAt: Long, val authorId: Long?)

class Permission(val id: Long, val designId: Long, val userId: Long, val kind: String, val createdAt: Long)

class Design(val id: Long, val encodedId: String, val companyId: Long, val ownerId: Long, val createdAt: Long) {
    var name = ""
    var description = ""
    var folderId: Long? = null
    var formatId: Long? = null
    var templateId: Long? = null
    var isPublic = false
    var isTeamShared = false
    var isPdf = false
    var externalReference: String? = null
    val pages = ArrayList<Page>()
    var updatedAt = createdAt
    var viewerKey: String? = null
    /** Extra fields the app sent (kept and returned as they came). */
    val extra = JsonObject()
}

class Asset(val id: Long, val companyId: Long, val ownerId: Long, val scope: String, val type: String, var json: JsonObject, val createdAt: Long)

class StoredFile(val bytes: ByteArray, val contentType: String, val ownerId: Long?, val createdAt: Long)

class Photo(val id: Long, val userId: Long, val url: String, val width: Int, val height: Int, val createdAt: Long) {
    var scrapbookId: String? = null
}

class PrintOrder(val id: Long, val userId: Long, val designEncodedId: String, val pageIds: List<Long>, val createdAt: Long) {
    var countryCode: String? = null
    var paperSize: String? = null
    var paperType: String? = null
    var coatingType: String? = null
    var sideType: String? = null
    var quantity = 1
    var copies = 1
    var shippingAddressId: Long? = null
    var billingAddressId: Long? = null
    var billingDetails: JsonObject? = null
    var shippingMethod: String? = null
    var status = "draft"
    var paymentId: String? = null
}

class Address(val id: Long, val userId: Long, var json: JsonObject, val createdAt: Long)

class ScheduledPost(val id: String, val userId: Long, val designId: Long, val projectId: String, val createdAt: Long) {
    var network = ""
    var networkId = ""
    var scheduleTime = 0L
    var additionalData = JsonObject()
    var accessToken: JsonObject? = null
    var modifiedAt = createdAt
    var postImage = ""
}

class SocialAccount(val userId: Long, val app: String, val accountId: String, val token: String, val createdAt: Long)

class PinterestBoard(val id: String, val token: String, var name: String)

class Ticket(val id: String, val userId: Long?, val json: JsonObject, val createdAt: Long) {
    val notes = ArrayList<String>()
}

class PdfJob(val id: String, val userId: Long, val endpoint: String, val createdAt: Long) {
    var status = "queued"
    val urls = ArrayList<String>()
    var error: String? = null
}

/**
 * Everything the server knows, for one server instance. Routes lock on it ([lock]) while they read
 * or change it.
 */
class State {
    val lock = Any()
    private val ids = AtomicLong(1000)
    val random = SecureRandom()

    fun nextId(): Long = ids.incrementAndGet()

    fun randomString(length: Int, alphabet: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"): String =
        buildString { repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) } }

    /**
     * Wall-clock time. Read through java.time: inside Robolectric's sandbox a direct
     * System.currentTimeMillis() call is rewritten to the paused test clock.
     */
    fun now(): Long = java.time.Instant.now().toEpochMilli()

    val accounts = LinkedHashMap<Long, Account>()
    val sessions = HashMap<String, Session>()
    val companies = LinkedHashMap<Long, Company>()
    val memberships = LinkedHashMap<Long, Membership>()
    val folders = LinkedHashMap<Long, Folder>()
    val formats = LinkedHashMap<Long, Format>()
    val templates = LinkedHashMap<Long, Template>()
    val campaigns = LinkedHashMap<Long, Campaign>()
    val designs = LinkedHashMap<Long, Design>()
    val permissions = LinkedHashMap<Long, Permission>()
    val versions = ArrayList<Version>()
    val assets = LinkedHashMap<Long, Asset>()
    /** Stored files by their path under the host root (`files/…` keys drop the prefix). */
    val files = LinkedHashMap<String, StoredFile>()
    val photos = LinkedHashMap<Long, Photo>()
    val printOrders = LinkedHashMap<Long, PrintOrder>()
    val addresses = LinkedHashMap<Long, Address>()
    val posts = LinkedHashMap<String, ScheduledPost>()
    val socialAccounts = ArrayList<SocialAccount>()
    val boards = ArrayList<PinterestBoard>()
    val tickets = LinkedHashMap<String, Ticket>()
    /** Follower id to followed profile ids. */
    val follows = HashMap<Long, MutableSet<Long>>()
    /** Invitations sent by e-mail: address to the inviting account ids. */
    val emailInvitations = LinkedHashMap<String, MutableSet<Long>>()
    /** Pending co-creator removals: token to (design id, account id). */
    val deleteTokens = HashMap<String, Pair<Long, Long>>()
    val pdfJobs = LinkedHashMap<String, PdfJob>()
    /** The push messages the PDF worker sends when a job is done and asked for one (`push=y`): `{player_id, data}`, oldest first. */
    val pushes = ArrayList<JsonObject>()
    /** Account id to its notifications (`{id, type, status, url, project_id}`), oldest first. */
    val notifications = HashMap<Long, MutableList<JsonObject>>()
    /** Account id to the times of its recent PDF imports, for the rate limit. */
    val pdfImports = HashMap<Long, ArrayList<Long>>()
    /** Account id to the number of free PDF-design downloads used. */
    val freePdfDownloads = HashMap<Long, Int>()
    val bugReports = ArrayList<Map<String, List<String>>>()
    /** Files the static host serves (JSON config files), by path. */
    val staticFiles = LinkedHashMap<String, String>()
    /** Discount code to its description (name, description, free_months/free_days, token). */
    val discountCodes = LinkedHashMap<String, JsonObject>()
    /** Price list: product key to currency to amount. */
    val prices = LinkedHashMap<String, Map<String, Double>>()
    val industries = ArrayList<String>()

    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun newEncodedId(): String {
        while (true) {
            val candidate = randomString(10)
            if (designs.values.none { it.encodedId == candidate } && templates.values.none { it.encodedId == candidate }) return candidate
        }
    }

    /** A company by numeric id or domain; `1` and `dorderio` name the shared company. */
    fun company(key: String): Company? =
        key.toLongOrNull()?.let { companies[it] } ?: companies.values.firstOrNull { it.domain.equals(key, ignoreCase = true) }

    fun design(key: String): Design? =
        designs.values.firstOrNull { it.encodedId == key } ?: key.toLongOrNull()?.let { designs[it] }

    fun membershipsOf(account: Account): List<Membership> = memberships.values.filter { it.userId == account.id }

    fun membership(companyId: Long, account: Account): Membership? = memberships.values.firstOrNull { it.companyId == companyId && it.userId == account.id }

    fun pageOwner(pageId: Long): Design? = designs.values.firstOrNull { design -> design.pages.any { it.id == pageId } }
}
