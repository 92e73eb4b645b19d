package helpers

import resources.appContext

/** The package the running app is installed as: the application id of this build. */
val appPackageName: String
    get() = appContext.packageName
