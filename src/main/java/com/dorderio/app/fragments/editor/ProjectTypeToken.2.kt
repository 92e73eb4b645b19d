/*
 * Captures Project as a Gson TypeToken, exposing its full runtime Type.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
