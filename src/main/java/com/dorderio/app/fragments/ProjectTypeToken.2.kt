/*
 * Gson TypeToken subclass that captures Project as its generic type.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
