/*
 * Gson type token describing the Project type for reflection-based deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
