/*
 * A Gson type token that carries the Project type for deserialization.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

internal class ProjectTypeToken : TypeToken<Project>()
