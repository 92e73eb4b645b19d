package com.dorderio.app.model

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus

class Event(
        val command: String,
        var text: String? = "",
        var number: Int = 0,
        var name: String? = null,
        var data: Any? = null,
        var extra: Any? = null,
        var project: Project? = null,
        var media: Media? = null,
        var pickingFlow: MediaPickingFlow? = null,
        var flag: Boolean? = null,
        var delay: Long? = null,
        type: Any? = null,
        itemId: Long? = null,
        screenArgument: Any? = null,
        boolean: Boolean? = null,
        items: List<*>? = null,
        arguments: Bundle? = null,
        muted: Boolean? = null,
        passed: Boolean? = null,
        profilePictureChanged: Boolean? = null,
        item: Any? = null,
        obj: Any? = null,
        obj2: Any? = null,
        element: Any? = null,
        asset: Any? = null,
        brandKitAsset: Any? = null,
        itemObject: Any? = null,
        objectType: Any? = null,
        subList: Any? = null,
        localState: Any? = null,
        toParentFolder: Any? = null,
        paletteForDeletion: Any? = null,
        argArrayFloat: FloatArray? = null,
        argArrayInt: IntArray? = null,
        extras: Bundle? = null,
        resultCode: Int? = null,
        intent: Intent? = null,
        storage: Any? = null,
        delivery: Any? = null,
        xs: Any? = null,
        brandKitContext: Any? = null,
        context: Any? = null,
        data3: Any? = null,
        userOptions: Any? = null,
        action: Any? = null,
        pageIndex: Int? = null,
        restrictedContentType: Any? = null,
        id: Number? = null,
        index: Int? = null,
        position: Int? = null,
        progress: Int? = null,
        argInt: Int? = null,
        requestCode: Int? = null,
        hashCode: Int? = null,
        arg1: Int? = null,
        pageId: Long? = null,
        idExtraLong: Long? = null,
        value: Boolean? = null,
        deleted: Boolean? = null,
        forceMainThread: Boolean? = null,
        booleanObject: Boolean? = null,
        isLocal: Boolean? = null,
        requiresPremium: Boolean? = null,
        previousStoragePermissionGranted: Boolean? = null,
        isVector: Boolean? = null,
        arg2: Boolean? = null,
        flow: MediaPickingFlow? = null,
        source: MediaPickingFlow? = null,
        param: MediaPickingFlow? = null,
        tag: Any? = null,
        stringExtra: String? = null,
        argForResultId: String? = null,
        secondaryItem: Any? = null
) {
    /*
     * The named arguments after [delay] are the names other callers give the fields above. Each
     * fills the field its subscribers read, where the caller left that field empty:
     * - data, the event's object: [itemId], [items], [arguments], [screenArgument], [item], [obj],
     *   [element], [asset], [brandKitAsset], [itemObject], [objectType], [subList], [localState] (the
     *   dragged item), [toParentFolder], [paletteForDeletion], [argArrayFloat] (a color as HSV),
     *   [extras], [resultCode], a [tag] that isn't text (the restrictions JSON); then a kind ([type],
     *   [restrictedContentType]), which goes to extra when data already holds the object;
     * - extra, a second object: [obj] or [obj2] when data is taken, [argArrayInt], [intent],
     *   [storage], [delivery], [xs] (the drop target), [brandKitContext] or [context], [data3],
     *   [userOptions], [action], [pageIndex], [secondaryItem];
     * - number: [index], [position], [progress], [argInt], [requestCode], [hashCode] or [arg1] (the
     *   sender's hash code), or an Int [id];
     * - delay, a long id: [pageId], [idExtraLong] or a Long [id] (a template or company id);
     * - flag: [boolean], [muted], [passed] (the image-quality check), [profilePictureChanged],
     *   [value], [deleted], [forceMainThread], [booleanObject], [isLocal], [requiresPremium],
     *   [previousStoragePermissionGranted] (mirrored edges), [isVector], [arg2];
     * - pickingFlow: [flow], [source], [param]; name: a text [tag], [stringExtra]; text:
     *   [argForResultId].
     */
    init {
        val objects = listOfNotNull(itemId, items, arguments, screenArgument, item, obj, element, asset, brandKitAsset, itemObject,
            objectType, subList, localState, toParentFolder, paletteForDeletion, argArrayFloat, extras, resultCode,
            tag?.takeIf { it !is String }).toMutableList()
        if (data == null && objects.isNotEmpty()) data = objects.removeAt(0)
        if (extra == null) extra = (objects + listOfNotNull(obj2, argArrayInt, intent, storage, delivery, xs, brandKitContext, context,
            data3, userOptions, action, pageIndex, secondaryItem)).firstOrNull()
        listOfNotNull(type, restrictedContentType).forEach { kind ->
            if (data == null) data = kind else if (extra == null) extra = kind
        }
        if (number == 0) number = index ?: position ?: progress ?: argInt ?: requestCode ?: hashCode ?: arg1 ?: (id as? Int) ?: 0
        if (delay == null) delay = pageId ?: idExtraLong ?: (id as? Long)
        if (flag == null) flag = boolean ?: muted ?: passed ?: profilePictureChanged ?: value ?: deleted ?: forceMainThread ?: booleanObject ?:
            isLocal ?: requiresPremium ?: previousStoragePermissionGranted ?: isVector ?: arg2
        if (pickingFlow == null) pickingFlow = flow ?: source ?: param
        if (name == null) name = tag as? String ?: stringExtra
        if (text.isNullOrEmpty() && argForResultId != null) text = argForResultId
    }

    /** The event's object (the same as [data]), as the subscribers that read it by these names know it. */
    var obj: Any?
        get() = data
        set(value) { data = value }

    /** The position or index the event is about (the same as [number]). */
    val position: Int get() = number

    /** The request code an activity result or a picker was started with (the same as [number]). */
    val requestCode: Int get() = number

    /** A yes/no value of the event (the same as [flag]). */
    val value: Boolean? get() = flag

    /** How the media of the event was picked (the same as [pickingFlow]). */
    val flow: MediaPickingFlow? get() = pickingFlow

    val mediaPickingFlow: MediaPickingFlow? get() = pickingFlow

    /** The text of the event (the same as [text]). */
    val string: String? get() = text

    /** A long id the event carries, such as a page or template id (the same as [delay]). */
    val idExtraLong: Long? get() = delay

    /*
     * The names below are those the subscribers read; each is the field that the senders of the
     * events those subscribers handle fill:
     * - [key] and [type]: the [command];
     * - [id], [idExtra] and [code]: the [number], mostly the hash code of the screen that asked;
     * - [item], [objectType] and [object]: the [data];
     * - [info] and [domain]: the [text] (a search text, a data key, a company domain);
     * - [method]: the [delay] (a folder id); [isInitialEvent]: the [flag].
     */

    /** The command (the same as [command]). */
    val key: String get() = command

    /** The command (the same as [command]). */
    val type: String get() = command

    /** The number, usually the hash code of the screen the event answers (the same as [number]). */
    val id: Int get() = number

    /** The number, such as a 1-based page (the same as [number]). */
    val idExtra: Int get() = number

    /** The number, usually the hash code of the screen the event answers (the same as [number]). */
    val code: Int get() = number

    /** The event's object (the same as [data]). */
    val item: Any? get() = data

    /** The event's object (the same as [data]). */
    val objectType: Any? get() = data

    /** The event's object (the same as [data]). */
    val `object`: Any? get() = data

    /** The text of the event (the same as [text]). */
    val info: String? get() = text

    /** A company domain the event names (the same as [text]). */
    val domain: String? get() = text

    /** A long id, such as a folder id (the same as [delay]). */
    val method: Long? get() = delay

    /** A yes/no value of the event (the same as [flag]). */
    val isInitialEvent: Boolean? get() = flag

    /** A change to a video project: the [project] goes to data, the changed [media] part to extra. */
    constructor(command: String, text: String? = "", number: Int = 0, project: VideoProject, media: VideoPart, flag: Boolean? = null) :
        this(command, text, number, data = project, extra = media, flag = flag)

    /**
     * A String argument goes to text, an Int to number, and anything else to data.
     */
    constructor(cmd: String) : this(command = cmd)
    constructor(command: String, data: Any?) : this(command, "", 0, null, data)
    constructor(command: String, text: String) : this(command, text, 0)
    constructor(command: String, number: Int) : this(command, "", number)

    /**
     * The Java call shape of the first eleven arguments followed by a [mask] of those left at
     * their defaults (bit 1 for [text], bit 2 for [number], …); the others default to null, as
     * the callers pass them.
     */
    constructor(
        command: String, text: String?, number: Int, name: String?, data: Any?, extra: Any?, project: Project?,
        media: Media?, pickingFlow: MediaPickingFlow?, flag: Boolean?, delay: Long?, mask: Int
    ) : this(
        command, if (mask and 2 != 0) "" else text, if (mask and 4 != 0) 0 else number, name, data, extra, project,
        media, pickingFlow, flag, delay
    )

    init {
        // Log commands unless they are chatty
        if (!(command == "cmdPhotoUploadProgressUpdate" || command == "cmdPdfConvertProgress" || command == "cmdPdfImportProgress"))
            Analytics.log("Creating event, probably about to post: $command", "#FF5733")
    }

    fun post(delayMillis: Long = 0L) {
        // The same instance is posted after the delay, so changes to its fields before then reach
        // subscribers. A zero or negative delay posts at once.
        if (delayMillis > 0L) runDelayed(delayMillis) {
            EventBus.getDefault().post(this@Event)
        } else EventBus.getDefault().post(this)
    }

    /** Posts this event to its subscribers after [delayMillis]; see [post]. */
    fun send(delayMillis: Long = 0L) = post(delayMillis)

    /** The same as [post], under the names other callers use. */
    fun post3(delayMillis: Long = 0L) = post(delayMillis)

    /** Posts this event again, after [delayMillis], to every subscriber; see [post]. */
    fun repost(delayMillis: Long = 0L) = post(delayMillis)

    fun postDelayed(delayMillis: Long) = post(delayMillis)
}
