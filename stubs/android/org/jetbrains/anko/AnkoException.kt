// Stand-in for Anko Commons' exception type (org.jetbrains.anko:anko-commons 0.10.8, not served),
// thrown when an intent extra or argument has a type that a Bundle cannot hold.
package org.jetbrains.anko

class AnkoException(message: String = "") : RuntimeException(message)
