package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.dorderio.app.BottomTab
import com.dorderio.app.Host
import com.dorderio.app.ImageOverlayRedirectActivity
import com.dorderio.app.ImageSegmentRedirectActivity
import com.dorderio.app.JobTest
import com.dorderio.app.VideoSegmentRedirectActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.flyers.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoTest : JobTest() {
    @Before
    fun start() {
        // The user lets the app read the files other apps hand it
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /** Another app's share sheet hands [file] of [type] to the app's entry [entry] (by default "add images"). */
    private fun share(file: File?, type: String = "image/png", entry: Class<out Activity> = ImageSegmentRedirectActivity::class.java): Activity {
        val intent = Intent(Intent.ACTION_SEND).setType(type).setClass(app, entry)
        file?.let { intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(it)) }
        return Robolectric.buildActivity(entry, intent).setup().get().also { Host.settle(2.0) }
    }

    private fun picture(name: String, width: Int, height: Int) = File(app.getExternalFilesDir(null), name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * An image shared in from another app makes a video project kept on the device and opens it in the video editor;
     * a second one, once the user picks that project in the list, becomes its next segment.
     */
    @Test
    fun shareMediaIntoVideoProject() {
        Host.signIn(server)
        val editor = shadowOf(share(picture("beach.png", 640, 360))).nextStartedActivity
        val project = VideoProject.getAll().single()
        assertEquals(VideoEditorActivity::class.java.name, editor.component?.className)
        assertEquals(project.id, editor.getStringExtra("argProjectId"))

        // With a project kept, the app asks which one the next image goes to, in the list of projects
        val redirect = share(picture("dunes.png", 360, 640))
        assertEquals(app.getString(R.string.select_a_project_to_add_this_image_to), ShadowToast.getTextOfLatestToast())
        val main = follow(redirect, MainActivity::class.java)
        val list = main.currentFragment as UserProjects
        list.recyclerView.findViewHolderForAdapterPosition(list.toAdapterPosition(list.items.indexOf(project)))!!.itemView.performClick()
        Host.settle(2.0)
        assertEquals(listOf(640 to 360, 360 to 640), VideoProject.getAll().single().getParts().map { it.baseWidth to it.baseHeight })
        assertEquals(project.id, shadowOf(main).nextStartedActivity.getStringExtra("argProjectId"))

        // A share that carries no file is refused
        val empty = share(null)
        assertEquals(app.getString(R.string.the_selected_file_seems_to_be_missing), ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)
    }

    /**
     * A video shared in as Android delivers it reaches the project set-up, which refuses it with the app's error and
     * keeps no project: the app reads no video streams (VideoProject.createVideoOrImage always throws there).
     */
    @Test
    fun shareVideoIntoVideoProject() {
        Host.signIn(server)
        val clip = File(app.getExternalFilesDir(null), "clip.mp4").apply { writeBytes(ByteArray(4096)) }
        val redirect = share(clip, "video/mp4", VideoSegmentRedirectActivity::class.java)
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast())
        assertTrue(redirect.isFinishing)
        assertEquals(0, VideoProject.getAll().size)
    }

    /** A video project is kept on the device: the app started again lists it under PROJECTS and opens it in the video editor. */
    @Test
    fun videoProjectSurvivesRestart() {
        Host.signIn(server)
        share(picture("beach.png", 640, 360))
        val project = VideoProject.getAll().single()
        val list = openProjects()
        assertEquals(listOf("${project.title}.mp4"), shownProjects(list))
        list.recyclerView.findViewHolderForAdapterPosition(list.toAdapterPosition(list.items.indexOf(project)))!!.itemView.performClick()
        val editor = shadowOf(list.requireActivity()).nextStartedActivity
        assertEquals(VideoEditorActivity::class.java.name, editor.component?.className)
        assertEquals(project.id, editor.getStringExtra("argProjectId"))
    }

    /**
     * An image shared in as an overlay, with no project kept yet, makes an untitled video project (one blank frame)
     * and opens it in the video editor with the image to lay over it (which the editor, a shell, doesn't add).
     */
    @Test
    fun shareImageAsOverlay() {
        Host.signIn(server)
        val main = follow(share(picture("logo.png", 200, 200), entry = ImageOverlayRedirectActivity::class.java), MainActivity::class.java)
        val project = VideoProject.getAll().single()
        assertEquals(app.getString(R.string.untitled) to listOf(VideoPart.Type.BLANK), project.title to project.getParts().map { it.type })
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(VideoEditorActivity::class.java.name, editor.component?.className)
        assertEquals(project.id, editor.getStringExtra("argProjectId"))
        assertTrue(editor.getBooleanExtra("argAsSticker", false) && File(editor.getStringExtra("argAddUriToVideoProject")!!).isFile)
    }

    /** An image shared in opens its new video project in the video editor; the PROJECTS tab, left and opened again, lists the project once. */
    @Test
    fun sharedImageOpensVideoEditorAndIsListedOnce() {
        Host.signIn(server)
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(share(picture("beach.png", 640, 360))).nextStartedActivity).setup().get()
        Host.settle(2.0)
        assertTrue(!editor.isFinishing && editor.findViewById<View>(R.id.stickerView)!!.isShown)

        val main = openProjects().requireActivity() as MainActivity
        val tabs = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!
        for (tab in listOf(BottomTab.CREATE, BottomTab.PROJECTS)) tabs.getViewAtPosition(tab.indexInDisplayed).performClick().also { Host.settle(2.0) }
        assertEquals(listOf("${VideoProject.getAll().single().title}.mp4"), shownProjects(main.currentFragment as UserProjects))
    }
}
