// Stand-in for the app's backend (part of StandInServer): scheduled social posts and the social
// accounts they go to.
package com.dorderio.standin

import com.google.gson.JsonObject

private val NETWORKS = setOf("facebook", "instagram", "twitter", "linkedin", "pinterest", "tumblr", "google")

/** Networks whose posts are reminders to the user (no account is connected there). */
private val REMINDERS = setOf("instagram")

/** How long a connected account's token works, in milliseconds (30 days). */
private const val TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000

fun Backend.scheduleRoutes(r: Router) {
    r.post("schedulepost") { call, _ -> schedule(call) }
    r.get("schedulepost") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val designId = call.q("design_id")?.toLongOrNull()
            val projectId = call.q("project_id")
            val posts = state.posts.values.filter { it.userId == account.id && (designId == null || it.designId == designId) && (projectId == null || it.projectId == projectId) }
                .sortedBy { it.scheduleTime }
            Reply.json(jsonArray(posts.map { postJson(it) }))
        }
    }
    r.get("schedulepost/targets") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            // SocialTarget: app, id, name, token (plus the names the post bodies use)
            Reply.json(jsonArray(state.socialAccounts.filter { it.userId == account.id }.map {
                jsonObject("app" to it.app.uppercase(), "id" to it.accountId, "name" to it.accountId, "token" to it.token, "expires_at" to it.createdAt + TOKEN_LIFETIME, "is_page" to false,
                    "social_network_type" to it.app, "social_network_id" to it.accountId, "access_token" to jsonObject("token" to it.token))
            }))
        }
    }
    r.post("schedulepost/editpost") { call, _ -> editPosts(call) }
    r.post("schedulepost/deletepost") { call, _ ->
        val body = call.obj()
        synchronized(state.lock) {
            val posts = ownPosts(call, body)
            posts.forEach { state.posts.remove(it.id) }
            Reply.json(jsonObject("status" to "success", "deleted" to posts.map { it.id }))
        }
    }
    // The OAuth code forwarded from the app: connects the account on that network
    r.get("schedulepost/{app}") { call, params ->
        val app = params.getValue("app").lowercase()
        if (app !in NETWORKS) throw HttpError(404, "Unknown network $app")
        val code = call.q("code")?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "An authorization code is required")
        synchronized(state.lock) {
            val account = user(call)
            val accountId = "$app-" + Integer.toHexString((account.id.toString() + code).hashCode())
            state.socialAccounts.removeAll { it.userId == account.id && it.app == app && it.accountId == accountId }
            val social = SocialAccount(account.id, app, accountId, state.randomString(32), state.now())
            state.socialAccounts += social
            Reply.json(jsonObject("status" to "success", "social_network_type" to app, "social_network_id" to accountId, "state" to call.q("state")))
        }
    }
}

private fun Backend.ownPosts(call: Call, body: JsonObject): List<ScheduledPost> {
    val account = user(call)
    val ids = body.arrOrNull("post_ids")?.map { it.asString } ?: throw HttpError(422, "post_ids is required")
    if (ids.isEmpty()) throw HttpError(422, "post_ids is empty")
    return ids.map { id -> state.posts[id]?.takeIf { it.userId == account.id } ?: throw HttpError(404, "No such post $id") }
}

/** Draws the page into a file of its own (a post keeps the image it was scheduled with). */
private fun Backend.postImage(call: Call, design: Design, pageId: Long): String {
    val page = design.pages.first { it.id == pageId }
    val spec = PageSpec(page.width, page.height, page.unit, page.content.deepCopy())
    val (w, h) = renderer.pixelSize(spec, 150, 2048)
    val key = "posts/${design.encodedId}/$pageId-${state.now()}.jpg"
    storeFile(key, renderer.encode(renderer.renderImage(call, spec, w, h), "jpeg", 92), "image/jpeg", design.ownerId)
    return fileUrl(call, key)
}

private fun Backend.schedule(call: Call): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val projectId = body.str("project_id") ?: throw HttpError(422, "project_id is required")
        val designId = body.long("design_id") ?: throw HttpError(422, "design_id is required")
        val design = viewable(projectId, account)
        if (design.pages.none { it.id == designId }) throw HttpError(404, "No page $designId in $projectId")
        val times = body.arrOrNull("schedule_times")?.map { parseDate(it.asString) ?: throw HttpError(422, "Bad schedule time ${it.asString}") }
        if (times.isNullOrEmpty()) throw HttpError(422, "schedule_times is required")
        val targets = body.arrOrNull("targets")?.map { it.asJsonObject }
        if (targets.isNullOrEmpty()) throw HttpError(422, "targets is required")
        // A post goes out from an account the user connected (a reminder needs none)
        targets.firstOrNull { target ->
            val network = target.str("social_network_type")?.lowercase()
            network !in REMINDERS && state.socialAccounts.none { it.userId == account.id && it.app == network && it.accountId == target.str("social_network_id") }
        }?.let { throw HttpError(422, "No connected ${it.str("social_network_type")} account ${it.str("social_network_id")}") }
        val image = postImage(call, design, designId)
        val created = ArrayList<String>()
        for (target in targets) {
            val network = target.str("social_network_type")?.lowercase() ?: throw HttpError(422, "A target needs social_network_type")
            if (network !in NETWORKS) throw HttpError(422, "Unknown network $network")
            for (time in times) {
                val post = ScheduledPost(state.randomString(16), account.id, designId, design.encodedId, state.now()).apply {
                    this.network = network
                    networkId = target.str("social_network_id").orEmpty()
                    scheduleTime = time
                    additionalData = target.objOrNull("additional_data")?.deepCopy() ?: JsonObject()
                    accessToken = target.objOrNull("access_token")?.deepCopy()
                    postImage = image
                }
                state.posts[post.id] = post
                created += post.id
            }
        }
        return Reply.json(jsonObject("status" to "success", "post_ids" to created))
    }
}

private fun Backend.editPosts(call: Call): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val posts = ownPosts(call, body)
        val regenerate = body.str("regenerate_image") == "1" || body.bool("regenerate_image") == true
        val additional = body.objOrNull("edit_data")?.objOrNull("additional_data")
        // A new time (posting now moves the time to now)
        val time = body.objOrNull("edit_data")?.str("schedule_time")?.let { parseDate(it) ?: throw HttpError(422, "Bad schedule time $it") }
        for (post in posts) {
            additional?.let { post.additionalData.mergeFrom(it) }
            time?.let { post.scheduleTime = it }
            if (regenerate) {
                val design = state.design(post.projectId) ?: throw HttpError(404, "The design of post ${post.id} is gone")
                if (design.pages.any { it.id == post.designId }) post.postImage = postImage(call, design, post.designId)
            }
            post.modifiedAt = state.now()
        }
        return Reply.json(jsonObject("status" to "success", "post_ids" to posts.map { it.id }))
    }
}
