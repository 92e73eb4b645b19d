/*
 * Gson type token that captures Project as the generic target type.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
