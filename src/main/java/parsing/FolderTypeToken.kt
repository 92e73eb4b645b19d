package parsing

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

/** The type of a project folder, for reading one from JSON */
class FolderTypeToken : TypeToken<ProjectFolder>()
