/*
 * A Gson TypeToken subclass that carries the Project type for deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
