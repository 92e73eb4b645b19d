package com.dorderio.app.model

import com.google.gson.JsonParseException
import logging.logException
import org.json.JSONObject

/**
 * The user's designs ([Project]): [store], the designs the app already holds (the lists the
 * screens have loaded), and [api], the designs on the server.
 */
class DesignRepository(private val apiRepository: ApiRepository) {

    /** The designs the app already holds. */
    inner class Store {
        /**
         * The design with the id or encoded id [projectId] among the designs the screens have
         * loaded, or null when none of them is it.
         */
        fun getProject(projectId: String): Project? =
            Cache.projectsByKey.values.asSequence().flatten()
                .firstOrNull { it.encodedId == projectId || it.id.toString() == projectId }
    }

    /** The designs on the server. */
    inner class Api {
        /**
         * The design with the encoded id [hash], read from the server (`GET brand/designs/{id}`),
         * or null when it could not be read.
         */
        suspend fun fetchProject(hash: String): Project? {
            val response = apiRepository.fetch("brand/designs/$hash")
            val json = response.data as? JSONObject
            if (!response.success || json == null)
                return null
            return try {
                com.dorderio.core.base.gson.fromJson(json.toString(), Project::class.java)
            } catch (e: JsonParseException) {
                logException(Exception("The design cannot be read from $json", e))
                null
            }
        }
    }

    /** The designs the app already holds. */
    val store = Store()

    /** The designs on the server. */
    val api = Api()
}
