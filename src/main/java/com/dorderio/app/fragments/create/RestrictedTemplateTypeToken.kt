package com.dorderio.app.fragments.create

import com.google.gson.reflect.TypeToken

import model.RestrictedTemplate

/**
 * Gson type token used to read argRestrictedTemplate.
 */
class RestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()
