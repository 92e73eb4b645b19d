package com.dorderio.app.fragments

import api.ApiResponse

/** Whether the request failed for want of a connection ([ApiResponse.networkFailure]) */
val ApiResponse<*>.networkError: Boolean
    get() = networkFailure
