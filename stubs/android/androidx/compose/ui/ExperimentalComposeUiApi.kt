// Stand-in for Compose's @ExperimentalComposeUiApi marker (see stubs/android/androidx/compose/runtime/Stable.kt).
package androidx.compose.ui

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalComposeUiApi
