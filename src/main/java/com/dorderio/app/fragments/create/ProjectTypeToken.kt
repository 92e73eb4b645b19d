/*
 * Gson type token used to deserialize a Project from arguments.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
