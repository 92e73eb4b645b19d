// Stand-in for Compose's @Stable annotation: Compose stays off the class path, because the project
// carries its own copy of SoftwareKeyboardController, which compose-ui would duplicate.
package androidx.compose.runtime

@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class Stable
