package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media

/** A photo being added as a new element: the photo, and the flow it was picked in. */
class AddPhotoToCanvasPlacement(val photo: Media, val flow: MediaPickingFlow?)

/** The placement's small copy, sent to the editor while the photo uploads, by its id in activeFunctions. */
class AddPhotoToCanvasUpload(val parent: AddPhotoToCanvasPlacement, val base64UploadId: String)

/** The editor adding the element: [AddPhotoSuccessCallback] gets its id, [AddPhotoErrorCallback] a failure. */
class AddPhotoToCanvasStep(val parent: AddPhotoToCanvasUpload)
