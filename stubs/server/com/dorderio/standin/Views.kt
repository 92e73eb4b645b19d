// Stand-in for the app's backend (part of StandInServer): the JSON the server sends for each kind of
// record, with the field names the app's models and parsers read.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The app's date format (`DateSerialization`): `yyyy-MM-dd HH:mm:ss`, UTC. */
fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

fun parseDate(text: String?): Long? = try {
    if (text.isNullOrBlank()) null
    else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)?.time
} catch (t: Throwable) {
    text?.toLongOrNull()
}

/** Bucket of design page images: the app builds their URLs from `master_bucket` (its last dot-separated part picks the URL format). */
const val MASTER_BUCKET = "designs.standin"

fun Backend.detailsJson(details: Map<String, String>, lists: Map<String, List<String>> = emptyMap()): JsonArray =
    jsonArray(details.flatMap { (type, content) -> (lists[type] ?: listOf(content)).map { jsonObject("type" to type, "content" to it) } })

/** A user (`business/users/me`, login): what `UserDetailsCallback` and `updateUserRoles` read. */
fun Backend.userJson(account: Account): JsonObject = jsonObject(
    "id" to account.id,
    "user_id" to account.id,
    "email" to account.email,
    "nickname" to account.nickname,
    "name" to account.name,
    "validated" to account.validated,
    "roles" to account.roles.toList(),
    "flavours" to account.flavours.toList(),
    "plans_expiration" to account.plansExpiration.filterValues { it > state.now() }.mapValues { formatDate(it.value) },
    "email_token" to account.emailToken,
    "details" to detailsJson(account.details, account.detailLists),
    "credit" to account.credit,
    "company_id" to account.personalCompanyId,
    "created_at" to account.createdAt / 1000,
    "auth_type" to (account.authType ?: "email")
)

/** The login and registration reply: the user plus the credentials for later calls. */
fun Backend.loginJson(account: Account, session: Session, firstLogin: Boolean): JsonObject = userJson(account).apply {
    addProperty("token", session.token)
    addProperty("hash", account.hash)
    addProperty("first_login", firstLogin)
    add("companies", jsonArray(companiesOf(account).map { companyJson(it, account) }))
}

fun Backend.companiesOf(account: Account): List<Company> =
    state.companies.values.filter { company -> company.isShared || state.membership(company.id, account) != null }

fun Backend.companyJson(company: Company, viewer: Account?): JsonObject = jsonObject(
    "id" to company.id,
    "domain" to company.domain,
    "key" to company.domain,
    "name" to company.name,
    "logo" to company.logo,
    "color" to company.color,
    "pro" to (company.plan != null),
    "plan_name" to company.plan,
    "paid_products" to company.paidProducts,
    "parent_companies" to company.parentCompanies,
    "owner_id" to company.ownerId,
    "is_admin" to (viewer != null && (company.ownerId == viewer.id || state.membership(company.id, viewer)?.isAdmin == true)),
    "settings" to company.settings,
    "night_mode" to company.settings.long("night_mode"),
    // The viewer's shared workspace made under this company, if any
    "workspace" to state.companies.values.firstOrNull { company.id in it.parentCompanies && (viewer == null || state.membership(it.id, viewer) != null) }?.id,
    "created_at" to company.createdAt / 1000
)

/** A membership (TeamMember): the member's user nested under `user` for the permission fetch. */
fun Backend.membershipJson(membership: Membership, baseUrl: String): JsonObject {
    val account = membership.userId?.let { state.accounts[it] }
    val details = if (membership.details.size() > 0 || account == null) membership.details else detailsJson(account.details, account.detailLists)
    val email = account?.email ?: membership.email
    return jsonObject(
        "id" to membership.id,
        "company_id" to membership.companyId,
        "company" to membership.companyId,
        "user_id" to membership.userId,
        "name" to (account?.name ?: email),
        "email" to email,
        "avatar_url" to account?.details?.get("profile_picture"),
        "profile_picture" to account?.details?.get("profile_picture"),
        "is_admin" to membership.isAdmin,
        "is_member" to membership.isMember,
        // 1: accepted, 0: invitation pending
        "status" to if (membership.isMember) 1 else 0,
        "invitation" to !membership.isMember,
        "invite_link" to if (membership.isMember) null else baseUrl + "join/" + membership.contactToken,
        "shares_projects" to true,
        "permissions" to membership.permissions,
        "paper_measure_unit" to membership.paperMeasureUnit,
        "details" to details,
        "contact_settings" to jsonObject("token" to membership.contactToken),
        "user" to account?.let { jsonObject("id" to it.id, "nickname" to it.nickname, "email" to it.email, "details" to detailsJson(it.details, it.detailLists)) },
        "created_at" to membership.createdAt / 1000
    )
}

fun Backend.folderJson(folder: Folder): JsonObject = jsonObject(
    "id" to folder.id,
    "name" to folder.name,
    "folder" to folder.parentId,
    "parent" to folder.parentId,
    "company_id" to folder.companyId,
    "created_by_id" to folder.ownerId,
    "created_at" to folder.createdAt / 1000,
    "updated_at" to folder.updatedAt / 1000,
    "designs_count" to state.designs.values.count { it.folderId == folder.id },
    "folders_count" to state.folders.values.count { it.parentId == folder.id }
)

/** A format (the app's `CachedAccount`/`LayoutFormat`). */
fun Backend.formatJson(format: Format): JsonObject = jsonObject(
    "id" to format.id,
    "key" to format.key,
    "format" to format.key,
    "name" to format.name,
    "category" to format.category,
    "unit" to format.unit,
    "width" to format.width,
    "height" to format.height,
    "page_count" to format.pageCount,
    "campaign_id" to format.campaignId,
    "custom" to format.isCustom,
    "is_custom" to format.isCustom,
    "printable" to format.printable,
    "is_printable" to format.printable,
    "templates_count" to state.templates.values.count { it.formatId == format.id && !it.isHidden }
)

fun Backend.pageImageUrl(baseUrl: String, design: Design, pageNumber: Int): String =
    baseUrl + Host.FILES.prefix + "$MASTER_BUCKET/877/${design.encodedId}/$pageNumber.jpg"

/** Page images carry their size in the path (`/344/`, `/877/`, `/1754/`: the longer side), which the app swaps. */
fun Backend.templateImageUrl(baseUrl: String, template: Template, pageNumber: Int): String =
    baseUrl + Host.FILES.prefix + "templates/877/${template.encodedId}/$pageNumber.jpg"

/** A design page (ProjectPage): its size, format, content and image. */
fun Backend.pageJson(baseUrl: String, design: Design, page: Page, index: Int): JsonObject {
    val image = pageImageUrl(baseUrl, design, index + 1)
    return jsonObject(
        "id" to page.id,
        "design" to design.encodedId,
        "name" to "Page ${index + 1}",
        "design_id" to page.id,
        "page_id" to page.id,
        "order" to index,
        "page" to index + 1,
        "collection" to design.encodedId,
        "project_id" to design.encodedId,
        "width" to page.width,
        "height" to page.height,
        "unit" to page.unit,
        "format" to page.formatName,
        "template" to page.templateId,
        "template_id" to page.templateId,
        "created_at" to page.createdAt / 1000,
        "updated_at" to page.updatedAt / 1000,
        "url" to image,
        "image_url" to image,
        "thumb_url" to image,
        "thumbnail_url" to image,
        "content" to page.content
    )
}

fun Backend.permissionJson(permission: Permission): JsonObject = jsonObject(
    "id" to permission.id,
    "user" to permission.userId,
    "user_id" to permission.userId,
    "userId" to permission.userId,
    "design" to permission.designId,
    "project_permission" to permission.kind,
    "created_at" to permission.createdAt / 1000
)

/** A design (Project): the fields of the app's `Project` model. */
fun Backend.designJson(baseUrl: String, design: Design): JsonObject {
    val format = design.formatId?.let { state.formats[it] }
    val printable = isPrintable(design)
    return jsonObject(
        "id" to design.id,
        "encoded_id" to design.encodedId,
        "name" to design.name,
        "description" to design.description,
        "folder" to design.folderId,
        "format" to (format?.key ?: design.pages.firstOrNull()?.formatName),
        "project_format" to format?.let { formatJson(it) },
        "created_by_id" to design.ownerId,
        "company_id" to design.companyId,
        "created_at" to design.createdAt / 1000,
        "updated_at" to design.updatedAt / 1000,
        "master_bucket" to MASTER_BUCKET,
        "pages" to jsonArray(design.pages.mapIndexed { index, page -> pageJson(baseUrl, design, page, index) }),
        "viewer_url" to (design.viewerKey?.let { viewerUrl(baseUrl, design) } ?: ""),
        "permissions" to jsonArray(state.permissions.values.filter { it.designId == design.id }.map { permissionJson(it) }),
        "is_public" to design.isPublic,
        "is_sharable" to true,
        "is_team_shared" to design.isTeamShared,
        "is_printable" to printable,
        "is_pdf" to design.isPdf,
        "is_template" to false,
        "has_missing_fonts" to false,
        "has_missing_format" to (design.formatId == null && design.pages.isEmpty()),
        "is_being_processed" to false,
        "is_broken" to false,
        "external_reference" to design.externalReference,
        "cover_url" to design.pages.firstOrNull()?.let { pageImageUrl(baseUrl, design, 1) }
    ).apply {
        design.templateId?.let { addProperty("template", it) }
        mergeFrom(design.extra, skip = keySet().toSet())
    }
}

fun Backend.viewerUrl(baseUrl: String, design: Design) = baseUrl + "viewer/${design.encodedId}?key=${design.viewerKey}"

/** Printable when every page has a print size (not pixels). */
fun Backend.isPrintable(design: Design): Boolean = design.pages.isNotEmpty() && design.pages.all { it.unit != "px" }

/** A template (TemplateItem / RestrictedTemplate). */
fun Backend.templateJson(baseUrl: String, template: Template): JsonObject {
    val format = state.formats[template.formatId]
    return jsonObject(
        "id" to template.id,
        "encoded_id" to template.encodedId,
        "encodedId" to template.encodedId,
        "name" to template.name,
        "title" to template.name,
        "url" to templateImageUrl(baseUrl, template, 1),
        "format" to template.formatId,
        "format_name" to format?.name,
        "format_id" to template.formatId,
        "formatId" to template.formatId,
        "format_key" to format?.key,
        "company_id" to template.companyId,
        "campaign_id" to template.campaignId,
        "is_premium" to template.isPremium,
        "isPremium" to template.isPremium,
        "premium" to template.isPremium,
        "credits" to template.credits,
        "required_credit" to template.credits,
        "is_hidden" to template.isHidden,
        "isHidden" to template.isHidden,
        "is_template_set" to template.isTemplateSet,
        "isTemplateSet" to template.isTemplateSet,
        "number_of_photos" to template.photos,
        "thumb_url" to templateImageUrl(baseUrl, template, 1),
        "thumbnail" to templateImageUrl(baseUrl, template, 1),
        "size" to format?.let { jsonObject("width" to it.width, "height" to it.height, "unit" to it.unit) },
        "width" to format?.width,
        "height" to format?.height,
        "unit" to format?.unit,
        "restrictions" to template.restrictions,
        "has_restrictions" to (template.restrictions.size() > 0),
        "is_public" to (template.companyId == 1L),
        "keywords" to template.keywords,
        "created_at" to template.createdAt / 1000,
        "pages" to jsonArray(template.pages.mapIndexed { index, content ->
            jsonObject(
                "id" to template.id * 1000 + index + 1,
                "order" to index,
                "page" to index + 1,
                "url" to templateImageUrl(baseUrl, template, index + 1),
                "width" to format?.width,
                "height" to format?.height,
                "unit" to format?.unit,
                "thumb_url" to templateImageUrl(baseUrl, template, index + 1),
                "content" to content
            )
        })
    )
}

fun Backend.campaignJson(baseUrl: String, campaign: Campaign): JsonObject = jsonObject(
    "id" to campaign.id,
    "key" to campaign.name.lowercase().replace(' ', '_'),
    "name" to campaign.name,
    "title" to campaign.name,
    "color" to campaign.color,
    "company_id" to campaign.companyId,
    "company_domain" to state.companies[campaign.companyId]?.domain,
    "company_name" to state.companies[campaign.companyId]?.name,
    "formats" to jsonArray(campaign.formatIds.mapNotNull { state.formats[it] }.map { formatJson(it).apply { addProperty("campaign_id", campaign.id) } }),
    "format_ids" to campaign.formatIds,
    "templates" to campaign.templateIds,
    "cover_url" to campaign.templateIds.firstOrNull()?.let { state.templates[it] }?.let { templateImageUrl(baseUrl, it, 1) }
)

fun Backend.versionJson(baseUrl: String, version: Version): JsonObject {
    val ageMinutes = (state.now() - version.createdAt) / 60_000
    val thumbKey = "versions/${version.id}.jpg"
    return jsonObject(
        "id" to version.id,
        "design" to version.pageId,
        "design_id" to version.pageId,
        "scrapbook_id" to version.designEncodedId,
        "created_at" to version.createdAt / 1000,
        "date" to formatDate(version.createdAt),
        "age" to when {
            ageMinutes < 1 -> "just now"
            ageMinutes < 60 -> "$ageMinutes min ago"
            ageMinutes < 1440 -> "${ageMinutes / 60} h ago"
            else -> "${ageMinutes / 1440} d ago"
        },
        // Relative to the files root (the app puts it after its template bucket URL)
        "thumbnail_path" to thumbKey,
        "thumbnail_url" to baseUrl + Host.FILES.prefix + thumbKey,
        "author_id" to version.authorId,
        "content" to version.content
    )
}

fun Backend.assetJson(asset: Asset): JsonObject = asset.json.deepCopy().apply {
    addProperty("id", asset.id)
    addProperty("type", get("type")?.takeIf { it.isJsonPrimitive }?.asString ?: asset.type)
    addProperty("created_at", asset.createdAt / 1000)
}

fun Backend.addressJson(address: Address): JsonObject = address.json.deepCopy().apply {
    addProperty("id", address.id)
}

fun Backend.postJson(post: ScheduledPost): JsonObject = jsonObject(
    "id" to post.id,
    "design_id" to post.designId,
    "project_id" to post.projectId,
    "social_network_type" to post.network,
    "social_network_id" to post.networkId,
    "schedule_time" to formatDate(post.scheduleTime),
    "additional_data" to post.additionalData,
    "modified_at" to post.modifiedAt / 1000,
    "post_image" to post.postImage,
    // 1: posted; posts whose time has passed count as posted
    "posted" to if (post.scheduleTime <= state.now()) 1 else 0
)
