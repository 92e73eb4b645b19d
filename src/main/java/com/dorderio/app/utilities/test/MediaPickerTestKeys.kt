@file:Suppress("ClassName")

package com.dorderio.app.utilities.test

/*
 * The test keys of the media pickers (photos, videos, audio) and of the editor's element picker:
 * each key is the content description its view gets, read from the object's place in these objects
 * (for example "imagePicker.button.stock"; see [TestKey]).
 */

/** The photo picker and its pages. */
object imagePicker {
    object button {
        object stock : ViewTestKey()
        object gallery : ViewTestKey()
        object brandKit : ViewTestKey()
        object companyAssets : ViewTestKey()
        object facebook : ViewTestKey()
        object previouslyUploaded : ViewTestKey()
        object more : ViewTestKey()
        object clearSearch : ViewTestKey()
        object searchSettings : ViewTestKey()
        object signInToFacebook : ViewTestKey()
        object signInToInstagram : ViewTestKey()
        object facebookTagged : ViewTestKey()

        /** An album of the Facebook album list, by its title */
        object facebookAlbum : DynamicTestKey()
    }

    object textField {
        object search : ViewTestKey()
        object searchFacebook : ViewTestKey()
    }

    object dropDown {
        object backgroundCategory : ViewTestKey()
    }

    object imageList {
        object royaltyFree : ViewTestKey()
        object gallery : ViewTestKey()
        object facebook : ViewTestKey()
        object instagram : ViewTestKey()
        object previouslyUploaded : ViewTestKey()
        object backgrounds : ViewTestKey()
    }

    /** The Facebook albums */
    object facebookSourceList : ViewTestKey()

    /** The other places to pick from (the "more" page) */
    object sourceList : ViewTestKey()
}

/** The video picker and its pages. */
object videoPicker {
    object button {
        object gallery : ViewTestKey()
        object more : ViewTestKey()
        object clearSearch : ViewTestKey()
    }

    object textField {
        object search : ViewTestKey()
    }

    object videoList {
        object gallery : ViewTestKey()
    }

    /** The other places to pick from (the "more" page) */
    object sourceList : ViewTestKey()
}

/** The audio picker and its pages. */
object audioPicker {
    object button {
        object gallery : ViewTestKey()
        object more : ViewTestKey()
        object clearSearch : ViewTestKey()
        object addAudio : ViewTestKey()
    }

    object textField {
        object search : ViewTestKey()
    }

    object audioList {
        object gallery : ViewTestKey()
    }

    /** The other places to pick from (the "more" page) */
    object sourceList : ViewTestKey()
}

/** The editor's element picker (stickers, shapes, the device's images). */
object elementPicker {
    object button {
        object brandKit : ViewTestKey()
        object companyAssets : ViewTestKey()
        object clearSearchStickers : ViewTestKey()
        object searchSettings : ViewTestKey()
    }

    object dropDown {
        object stickerCategory : ViewTestKey()
        object shapeCategory : ViewTestKey()
    }

    object textField {
        object searchStickers : ViewTestKey()
    }

    object imageList {
        object gallery : ViewTestKey()
    }

    object stickerList : ViewTestKey()
    object shapeList : ViewTestKey()
}
