package base

import helpers.createdCount

/**
 * How many activities must close at once for the app to be left with none, so that a screen
 * closing them redirects to the main screen instead of closing the app: the activities now alive.
 */
val minActivitiesToRedirect: Int
    get() = createdCount
