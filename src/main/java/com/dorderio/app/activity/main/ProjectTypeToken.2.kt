/*
 * Captures the Project type so Gson can deserialize a project object.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
