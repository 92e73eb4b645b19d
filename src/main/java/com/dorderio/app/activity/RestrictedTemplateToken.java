/*
 * Gson type token for RestrictedTemplate, read when argShowSet is true.
 */
package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.RestrictedTemplate;

public final class RestrictedTemplateToken extends TypeToken<RestrictedTemplate> {
}
