package support

/**
 * What an activity listener is told about (Config.ActivityEventListener.onActivityEvent): any
 * object an event carries, such as a limited offer to show.
 */
typealias ActivityEvent = Any
