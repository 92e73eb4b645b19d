/*
 * Gson type token that lets JSON be deserialized back into a Project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
