// Stand-in for the shrunk app's name of kotlinx-coroutines' Mutex (kotlinx.coroutines.sync.a_2,
// which no coroutines release has): the same type, under that name.
package kotlinx.coroutines.sync

typealias a_2 = Mutex
