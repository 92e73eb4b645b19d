package com.dorderio.app.model

import common.defaultPrefs
import config.ConfigLoader
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.logException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The remote configuration: one JSON object the app's config host serves
 * (`config/config_android.json` on the static host, [ConfigLoader.cdnUrl]) with the settings the
 * server may change without an app update, each under its own key (`pricing`, `shutterstock`,
 * `print`, `auth`, `animation`, `templates`, the standard sizes …). Every reader falls back to its
 * own default while a key, or the whole configuration, is missing.
 *
 * The last configuration fetched is kept in the default preferences ([PREFS_KEY_CONFIG], with the
 * time under [PREFS_KEY_LAST_UPDATE]), so it is there from the start; it counts as out of date
 * after [MAX_AGE].
 */
class ConfigRepository(private val api: ApiRepository) {
    private val fetchLock = Mutex()

    @Volatile
    private var current: JSONObject? = null

    @Volatile
    private var loaded = false

    /** The configuration in use: the last one fetched, or null while none ever was. */
    val json: JSONObject?
        get() {
            if (!loaded) synchronized(this) {
                if (!loaded) {
                    current = defaultPrefs().getString(PREFS_KEY_CONFIG, null)?.let {
                        try {
                            JSONObject(it)
                        } catch (e: JSONException) {
                            logException(e)
                            null
                        }
                    }
                    loaded = true
                }
            }
            return current
        }

    /** The object under [name] in the configuration, or null. */
    fun optJSONObject(name: String): JSONObject? = json?.optJSONObject(name)

    /** The array under [name] in the configuration, or null. */
    fun optJSONArray(name: String): JSONArray? = json?.optJSONArray(name)

    /** When the configuration was fetched last, in milliseconds since 1970; 0 if never. */
    val lastUpdate: Long get() = defaultPrefs().getLong(PREFS_KEY_LAST_UPDATE, 0L)

    /** True when the configuration must be fetched: none was, or the last one is older than [MAX_AGE]. */
    fun checkUpToDate(): Boolean = json == null || System.currentTimeMillis() - lastUpdate > MAX_AGE

    /** True when the configuration must be fetched; see [checkUpToDate]. */
    fun checkConfig(): Boolean = checkUpToDate()

    /**
     * Fetches the configuration when it is out of date, or always with [force], and puts it in use.
     * Returns the configuration in use afterwards (null while none could ever be fetched) and the
     * HTTP status of the fetch (200 when no fetch was needed).
     */
    suspend fun fetchConfig(force: Boolean): Pair<JSONObject?, Int> = fetchLock.withLock {
        if (!force && !checkUpToDate())
            return@withLock json to 200

        val response = api.request(CONFIG_PATH, ConfigLoader.cdnUrl())
        val config = response.data as? JSONObject
        if (response.success && config != null) {
            synchronized(this) {
                current = config
                loaded = true
            }
            defaultPrefs().edit()
                .putString(PREFS_KEY_CONFIG, config.toString())
                .putLong(PREFS_KEY_LAST_UPDATE, System.currentTimeMillis())
                .apply()
        }
        json to response.statusCode
    }

    /** Fetches the configuration if it is out of date; see [fetchConfig]. */
    suspend fun fetch(): JSONObject? = fetchConfig(false).first

    /** Fetches the configuration now and puts it in use; true when a fetched configuration is in use. */
    suspend fun fetchAndActivate(): Boolean {
        val (config, status) = fetchConfig(true)
        return config != null && status in 200..299
    }

    /** True when the app's servers answer (the API's `status`). */
    suspend fun checkConnection(): Boolean = api.request("status", ConfigLoader.apiUrl()).statusCode in 200..399

    companion object {
        /** Where the configuration is on the static host. */
        const val CONFIG_PATH = "config/config_android.json"

        /** The default-preferences key of the last configuration fetched (its JSON text). */
        const val PREFS_KEY_CONFIG = "prefsKeyConfig"

        /** The default-preferences key of when the configuration was fetched last. */
        const val PREFS_KEY_LAST_UPDATE = "prefsKeyLastConfigUpdate"

        /** How long a fetched configuration stays in use before it is fetched again. */
        val MAX_AGE: Long = TimeUnit.HOURS.toMillis(12)
    }
}
