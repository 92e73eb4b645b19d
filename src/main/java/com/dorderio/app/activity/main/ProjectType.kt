/*
 * Subclassing TypeToken captures Project as a type Gson can read reflectively.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

private class ProjectType : TypeToken<Project>()
