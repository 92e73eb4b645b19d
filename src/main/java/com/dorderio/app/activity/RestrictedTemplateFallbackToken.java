/*
 * Gson type token for RestrictedTemplate, read when no set is shown.
 */
package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.RestrictedTemplate;

public final class RestrictedTemplateFallbackToken extends TypeToken<RestrictedTemplate> {
}
