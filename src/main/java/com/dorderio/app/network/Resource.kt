package com.dorderio.app.network

/**
 * What a request brought: its parsed [data] (null when it failed or had none) and the HTTP
 * status [code] (or the status the client makes up when there was no answer; see
 * api.ApiResponse).
 */
class Resource<out T>(val data: T?, val code: Int) {
    /** True for a 2xx status. */
    val isSuccess: Boolean get() = code in 200..299
}
