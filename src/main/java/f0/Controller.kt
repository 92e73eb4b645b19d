package f0

/**
 * What takes control of the editor for a while (such as a tool in use); the editor keeps the one in
 * charge as its `controller`, none while the editor acts on its own.
 */
interface Controller
