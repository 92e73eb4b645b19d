/*
 * Gson type token for reading a RestrictedTemplate from arguments.
 */
package com.dorderio.app.fragments.create

import com.google.gson.reflect.TypeToken

import com.dorderio.app.model.RestrictedTemplate

class RestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()
