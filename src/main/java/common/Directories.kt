@file:JvmName("DirectoriesKt")

package common

import android.content.Context
import android.os.Environment
import resources.appContext
import java.io.File

/*
 * The folders the app keeps files in. Each one is the app's own unless said otherwise:
 *  - [cacheDir], the cache (svgCache, stickers, temp_content_uri_folder for copies of shared
 *    content, shared_images / shared_videos for files handed to other apps): the system may
 *    clear it when space runs low;
 *  - [defaultFilesDir], the private files, kept until the app is uninstalled;
 *  - [externalFilesDirectory], the app's folders on shared storage;
 *  - [getPublicDirectory], the public folders (Downloads, Movies …) that other apps see too.
 * All of them are reachable through the FileProvider (res/xml/file_paths.xml).
 */

/** The app's cache folder: for files it can fetch or build again, and for temporary copies. */
val cacheDir: File
    get() = appContext.cacheDir

/** The app's private files folder, for callers without a context of their own. */
val defaultFilesDir: File
    get() = appContext.filesDir

/**
 * The app's folder for files of [type] (one of the `Environment.DIRECTORY_*` names) on shared
 * storage, created when missing; the private files folder of that name when shared storage is
 * not available.
 */
fun externalFilesDirectory(context: Context, type: String?): File =
    context.getExternalFilesDir(type) ?: File(context.filesDir, type ?: "").apply { mkdirs() }

/**
 * The public folder of [type] (one of the `Environment.DIRECTORY_*` names, e.g. Downloads),
 * created when missing, where files stay for the user and other apps after this app is gone.
 * Where the app may not write there (Android 10 without legacy storage), the app's own folder of
 * that type on shared storage ([externalFilesDirectory]) takes its place.
 */
fun getPublicDirectory(context: Context, type: String): File {
    @Suppress("DEPRECATION")
    val public = Environment.getExternalStoragePublicDirectory(type).apply { mkdirs() }

    return if (public.isDirectory && public.canWrite()) public else externalFilesDirectory(context, type)
}

/** The public folder of [type]; see [getPublicDirectory]. */
@JvmName("publicDirectoryOf")
fun Context.publicDirectory(type: String): File = getPublicDirectory(this, type)
