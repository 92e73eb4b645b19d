/*
 * Declares, as a tree of nested singleton objects, the test keys for the views of the app's
 * screens. Each key's text is its path through the tree, so renaming or moving an object changes
 * the key a test must look for. Most leaves are ViewTestKey objects, set on a view with `key set
 * view`. DynamicTestKey and NormalizedDynamicTestKey leaves take arguments that tell apart the
 * items of one list. Some objects are a key and a group at once, giving their own view one key and
 * nesting fixed keys under the same prefix. The objects are named in lowercase like the key
 * segments they form, and the suppression keeps the ClassName inspection from flagging that.
 */
@file:Suppress("ClassName")

package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View

/*
 * The test keys of the app's screens: each key is the content description its view gets, read from
 * the object's place in these objects (for example "projects.button.addFolder"; see [TestKey]).
 * Keys that take arguments ([DynamicTestKey]) tag one item of a list, for example
 * "countryPicker.button.US". The purchase screens' keys are in BillingTestKeys.kt, the media
 * pickers' in MediaPickerTestKeys.kt.
 */

/** Clears the test key of a recycled view whose new item has none. */
fun View.resetTestKey() {
    // Setting null removes the description a previous item's key left, so a rebound cell keeps no
    // stale key. The view then has no accessibility description until a new key is set.
    contentDescription = null
}

/** The parts that can be added to a video project. */
object addVideoPart {
    /**
     * One fixed key per kind of video part, so none of the four needs an argument.
     */
    object button {
        object addBlankFrame : ViewTestKey()
        object addFade : ViewTestKey()
        object addImageOrGif : ViewTestKey()
        object addVideo : ViewTestKey()
    }
}

/** The page animations sheet of the editor. */
object animations {
    /**
     * The list sits directly under animations, while the tab with the same leaf name lives under
     * editor.tabBar, so the two keys differ.
     */
    object animationList : ViewTestKey()
    object button {
        object animations : ViewTestKey()
        object duration : ViewTestKey()
        object pages : ViewTestKey()
    }

    object checkBox {
        object applyToAll : ViewTestKey()
    }

    /**
     * The slider and textField groups below repeat inOutDuration and pageDuration, so only the
     * middle segment tells a slider's key from a field's.
     */
    object slider {
        object inOutDuration : ViewTestKey()
        object pageDuration : ViewTestKey()
    }

    /**
     * These match the slider leaves by name; for example "animations.textField.pageDuration"
     * against "animations.slider.pageDuration".
     */
    object textField {
        object inOutDuration : ViewTestKey()
        object pageDuration : ViewTestKey()
    }
}

/** The Pinterest board picker of the scheduler. */
object boardPicker {
    /**
     * boardList is a plain list key; the boards inside it get no key of their own here.
     */
    object boardList : ViewTestKey()
    object button {
        object confirm : ViewTestKey()
    }

    object textField {
        object createNewBoard : ViewTestKey()
        object search : ViewTestKey()
    }
}

/** The brand kit screens (colors, fields, fonts, images, logos, elements, texts). */
object brandKit {
    /**
     * button is itself a DynamicTestKey and also holds fixed keys. Called with arguments, it tags
     * one item of a list, while edit, editName and remove give constant keys under the same
     * "brandKit.button" prefix.
     */
    object button : DynamicTestKey() {
        object edit : ViewTestKey()
        object editName : ViewTestKey()
        object remove : ViewTestKey()
    }

    /**
     * colorList has no key of its own; it only groups the buttons of the colors page.
     */
    object colorList {
        object button {
            object add : ViewTestKey()
            object addPalette : ViewTestKey()
            /**
             * addToPalette is the only NormalizedDynamicTestKey among the brand kit keys, the same
             * class as googleFontPicker's expand and use, so its arguments go through that class
             * and not the plain dynamic one.
             */
            object addToPalette : NormalizedDynamicTestKey()
        }
    }

    /**
     * elementList, imageList, logoList and textList each repeat the add and addFolder pair; the
     * list segment keeps their keys apart.
     */
    object elementList {
        object button {
            object add : ViewTestKey()
            object addFolder : ViewTestKey()
        }
    }

    /**
     * fieldList is a ViewTestKey for the list view itself and also a group. Its button is dynamic,
     * one key per field row, with a fixed add child.
     */
    object fieldList : ViewTestKey() {
        object button : DynamicTestKey() {
            object add : ViewTestKey()
        }
    }

    /**
     * Unlike the other brand kit lists, fontList nests no buttons and is only a key.
     */
    object fontList : ViewTestKey()
    object imageList {
        object button {
            object add : ViewTestKey()
            object addFolder : ViewTestKey()
        }
    }

    object logoList {
        object button {
            object add : ViewTestKey()
            object addFolder : ViewTestKey()
        }
    }

    object textList {
        object button {
            object add : ViewTestKey()
            object addFolder : ViewTestKey()
        }
    }
}

/** The color picker (its pages, the color wheel and the pull-out picker). */
object colorPicker {
    /**
     * The set operator below passes hex through a spread array. A spread only fits a vararg
     * parameter, so the call goes to a vararg set; a plain set(menuItem, hex) would resolve to
     * this same two-argument operator and call itself without end.
     */
    object button : DynamicTestKey() {
        /** `colorPicker.button[menuItem] = hex` tags a palette's menu item with its color. */
        operator fun set(menuItem: MenuItem?, hex: String) = set(menuItem, *arrayOf<Any?>(hex))

        object addToBrandKit : ViewTestKey()
        object addToCompanyAssets : ViewTestKey()
        object brandKit : ViewTestKey()
        object clearHex : ViewTestKey()
        object colorWheel : ViewTestKey()
        object companyAssets : ViewTestKey()
        object copy : ViewTestKey()
        object custom : ViewTestKey()
        object done : ViewTestKey()
        object hsv : ViewTestKey()
        object inDesign : ViewTestKey()
        object more : ViewTestKey()
        /**
         * moreOptions is a dynamic key nested inside the dynamic button, so both levels can take
         * their own arguments.
         */
        object moreOptions : DynamicTestKey()
        object noColor : ViewTestKey()
        object recent : ViewTestKey()
        object remove : ViewTestKey()
        object rgb : ViewTestKey()
    }

    /**
     * These three lists share their leaf names with buttons in the group above; only the colorList
     * or button segment tells them apart.
     */
    object colorList {
        object inDesign : ViewTestKey()
        object more : ViewTestKey()
        object recent : ViewTestKey()
    }

    object slider {
        object hue : ViewTestKey()
        object satVal : ViewTestKey()
    }

    /**
     * Seven fixed field keys: hex, three HSV components and three RGB components, each its own
     * leaf.
     */
    object textField {
        object hex : ViewTestKey()
        object hsvHue : ViewTestKey()
        object hsvSat : ViewTestKey()
        object hsvVal : ViewTestKey()
        object rgbBlue : ViewTestKey()
        object rgbGreen : ViewTestKey()
        object rgbRed : ViewTestKey()
    }
}

/** The file conversion screen. */
object convert {
    object button {
        /**
         * execute is dynamic here and also under importPdf.button; the first segment keeps the two
         * keys apart.
         */
        object execute : DynamicTestKey()
    }
}

/** The country picker; its items are keyed by country code. */
object countryPicker {
    /**
     * The dynamic button tags each country row, while close is a fixed key in the same group;
     * languagePicker has the same shape.
     */
    object button : DynamicTestKey() {
        object close : ViewTestKey()
    }

    object textField {
        object search : ViewTestKey()
    }
}

/** The create screen: its format tabs and template lists. */
object create {
    /**
     * Same shape as brandKit.button: dynamic for the listed items, plus four fixed children for
     * the single buttons.
     */
    object button : DynamicTestKey() {
        object addYourOwnFormat : ViewTestKey()
        object custom : ViewTestKey()
        object personalized : ViewTestKey()
        object settings : ViewTestKey()
    }

    /**
     * formats.button is a second dynamic key one level deeper, so its items never share a key with
     * create.button's own.
     */
    object formats {
        object button : DynamicTestKey()
    }

    /**
     * templateList is dynamic, so each template list on the screen takes its key from the
     * arguments given.
     */
    object templateList : DynamicTestKey()
}

/** The "create" chooser (social, print, video, PDF, convert, folder). */
object createPicker {
    /**
     * All nine buttons of the chooser are fixed keys with no arguments.
     */
    object button {
        object addFolder : ViewTestKey()
        object convert : ViewTestKey()
        object importPdf : ViewTestKey()
        object print : ViewTestKey()
        object social : ViewTestKey()
        object video : ViewTestKey()
        object addPdf : ViewTestKey()
        object customFormat : ViewTestKey()
        object createTemplate : ViewTestKey()
    }
}

/** The image crop screen. */
object crop {
    /**
     * Fourteen fixed buttons; the ratio leaves spell their proportions out, as in ratio16to9,
     * since the name itself is the key segment.
     */
    object button {
        object crop : ViewTestKey()
        object done : ViewTestKey()
        object flip : ViewTestKey()
        object flipHorizontally : ViewTestKey()
        object flipVertically : ViewTestKey()
        object freeSelection : ViewTestKey()
        object ratio16to9 : ViewTestKey()
        object ratio3to4 : ViewTestKey()
        object ratio4to3 : ViewTestKey()
        object ratio9to16 : ViewTestKey()
        object ratioSquare : ViewTestKey()
        object rotateLeft : ViewTestKey()
        object rotateRight : ViewTestKey()
        object selectAll : ViewTestKey()
    }

    /**
     * The two position fields are separate leaves, x and y.
     */
    object textField {
        object x : ViewTestKey()
        object y : ViewTestKey()
    }
}

/** The design editor: its top bar, tab bar and tool menu. */
object editor {
    /**
     * Each top bar button has one fixed key; none of them takes arguments.
     */
    object button {
        object closePicker : ViewTestKey()
        object discard : ViewTestKey()
        object download : ViewTestKey()
        object exit : ViewTestKey()
        object expandCollapse : ViewTestKey()
        object export : ViewTestKey()
        object help : ViewTestKey()
        object options : ViewTestKey()
        object redo : ViewTestKey()
        object restore : ViewTestKey()
        object save : ViewTestKey()
        object undo : ViewTestKey()
    }

    /**
     * The tab leaves share names with other groups (animations, layers, text), but the
     * editor.tabBar prefix makes each key unique.
     */
    object tabBar {
        object animations : ViewTestKey()
        object elements : ViewTestKey()
        object images : ViewTestKey()
        object layers : ViewTestKey()
        object pages : ViewTestKey()
        object text : ViewTestKey()
    }

    /**
     * toolMenu is dynamic, tagging each tool by its arguments, with fixed keys for addNew and the
     * two scroll buttons.
     */
    object toolMenu : DynamicTestKey() {
        object addNew : ViewTestKey()
        object scrollEnd : ViewTestKey()
        object scrollStart : ViewTestKey()
    }
}

/** The profile editor. */
object editProfile {
    object button {
        object chooseProfilePicture : ViewTestKey()
    }

    /**
     * country and language also appear under register.textField; only the screen segment tells the
     * keys apart.
     */
    object textField {
        object aboutYou : ViewTestKey()
        object country : ViewTestKey()
        object email : ViewTestKey()
        object firstName : ViewTestKey()
        object language : ViewTestKey()
        object lastName : ViewTestKey()
        object password : ViewTestKey()
    }
}

/** The export dialog and screen. */
object export {
    /**
     * Ten fixed buttons: each of five formats (doc, jpg, mp4, pdf, png) has a download key and a
     * share key.
     */
    object button {
        object downloadAsDoc : ViewTestKey()
        object downloadAsJpg : ViewTestKey()
        object downloadAsMp4 : ViewTestKey()
        object downloadAsPdf : ViewTestKey()
        object downloadAsPng : ViewTestKey()
        object shareAsDoc : ViewTestKey()
        object shareAsJpg : ViewTestKey()
        object shareAsMp4 : ViewTestKey()
        object shareAsPdf : ViewTestKey()
        object shareAsPng : ViewTestKey()
    }

    object checkBox {
        object selectAll : ViewTestKey()
    }

    /**
     * Two page lists whose keys differ only by the size word in the leaf name.
     */
    object largePageList : ViewTestKey()
    object smallPageList : ViewTestKey()
    object textField {
        object projectName : ViewTestKey()
    }
}

/** The feedback form and the contact buttons of the error dialogs. */
object feedback {
    object button {
        object contact : ViewTestKey()
        object screenshot : ViewTestKey()
        object submit : ViewTestKey()
    }

    /**
     * Three consent and screenshot boxes, each with one fixed key.
     */
    object checkBox {
        object claimAsOwnerOrRepresentative : ViewTestKey()
        object includeScreenshot : ViewTestKey()
        object projectConsent : ViewTestKey()
    }

    object dropDown {
        object countryClaimedIssue : ViewTestKey()
        object typeOfIssue : ViewTestKey()
    }

    /**
     * featureList sits directly under feedback, with no group of its own.
     */
    object featureList : ViewTestKey()
    object textField {
        object claimNotes : ViewTestKey()
        object comment : ViewTestKey()
        object email : ViewTestKey()
    }
}

/** The places a file can be picked from. */
object fileSourcePicker {
    /**
     * Five fixed source buttons, one per place a file can come from.
     */
    object button {
        object documents : ViewTestKey()
        object dropBox : ViewTestKey()
        object googleDrive : ViewTestKey()
        object oneDrive : ViewTestKey()
        object myPdfs : ViewTestKey()
    }
}

/** The font picker. */
object fontPicker {
    /**
     * expand and use are dynamic, one key per font row. The brand kit rows use their own dynamic
     * keys, expandBrandKit and useBrandKit, and not an extra argument.
     */
    object button {
        object addGoogleFont : ViewTestKey()
        object addNew : ViewTestKey()
        object brandKit : ViewTestKey()
        object companyAssets : ViewTestKey()
        object expand : DynamicTestKey()
        object expandBrandKit : DynamicTestKey()
        object language : ViewTestKey()
        object stock : ViewTestKey()
        object uploadFont : ViewTestKey()
        object use : DynamicTestKey()
        object useBrandKit : DynamicTestKey()
    }

    /**
     * cell.button.expand is a fixed key, separate from the dynamic button.expand above; the two
     * paths differ by the cell segment.
     */
    object cell {
        object button {
            object expand : ViewTestKey()
        }
    }

    object fontList : ViewTestKey()
    object slider {
        object textSize : ViewTestKey()
    }

    object textField {
        object search : ViewTestKey()
        object textSize : ViewTestKey()
    }
}

/** The Google font picker; its items are keyed by font name. */
object googleFontPicker {
    /**
     * Here expand and use are normalized dynamic keys while fontPicker's are plain dynamic ones,
     * so a test building one of these keys must follow the class each uses.
     */
    object button {
        object back : ViewTestKey()
        object close : ViewTestKey()
        object expand : NormalizedDynamicTestKey()
        object language : ViewTestKey()
        object use : NormalizedDynamicTestKey()
    }

    object textField {
        object search : ViewTestKey()
    }
}

/** The PDF import flow and its font replacement list. */
object importPdf {
    /**
     * importPdf.button is a ViewTestKey and not a DynamicTestKey, so it gives one view the plain
     * "importPdf.button" key while grouping five children.
     */
    object button : ViewTestKey() {
        object execute : DynamicTestKey()
        object executeCancel : ViewTestKey()
        object `import` : ViewTestKey()
        object replaceFontsForMe : ViewTestKey()
        object useAsIs : ViewTestKey()
    }

    /**
     * Fixed keys for the buttons inside a row of the font list, so the same button in every row
     * has the same key text.
     */
    object cell {
        object button {
            object replaceWithBrandKitFont : ViewTestKey()
            object replaceWithGoogleFont : ViewTestKey()
            object uploadFont : ViewTestKey()
        }
    }

    /**
     * Two confirmation boxes, each a fixed key.
     */
    object checkBox {
        object confirmAllFontRights : ViewTestKey()
        object confirmTerms : ViewTestKey()
    }

    object fontList : ViewTestKey()
}

/** The landing screen. */
object landing {
    /**
     * The landing buttons are fixed keys; the sign-in options differ only by leaf name.
     */
    object button {
        object continueAsGuest : ViewTestKey()
        object signIn : ViewTestKey()
        object signInFacebook : ViewTestKey()
        object signInGoogle : ViewTestKey()
    }

    object textField {
        object email : ViewTestKey()
    }
}

/** The language picker; its items are keyed by language code. */
object languagePicker {
    /**
     * Same shape as countryPicker: a dynamic button for the rows, keyed by language code, and a
     * fixed close.
     */
    object button : DynamicTestKey() {
        object close : ViewTestKey()
    }

    object textField {
        object search : ViewTestKey()
    }
}

/** The layers sheet of the editor and its find-and-replace. */
object layers {
    /**
     * Fourteen fixed buttons; images, other, text and all match the leaves of layerList below.
     */
    object button {
        object all : ViewTestKey()
        object close : ViewTestKey()
        object images : ViewTestKey()
        object next : ViewTestKey()
        object other : ViewTestKey()
        object previous : ViewTestKey()
        object redo : ViewTestKey()
        object replace : ViewTestKey()
        object replaceAll : ViewTestKey()
        object seeAll : ViewTestKey()
        object selectAll : ViewTestKey()
        object selectAllResults : ViewTestKey()
        object text : ViewTestKey()
        object undo : ViewTestKey()
    }

    /**
     * Keys inside a layer row; being fixed, every row's checkbox shares one key, and so does every
     * row's text field.
     */
    object cell {
        object checkBox {
            object select : ViewTestKey()
        }

        object textField {
            object text : ViewTestKey()
        }
    }

    /**
     * One list key per filter, named like the filter buttons above.
     */
    object layerList {
        object all : ViewTestKey()
        object images : ViewTestKey()
        object other : ViewTestKey()
        object text : ViewTestKey()
    }

    /**
     * The find and replace fields, each with a fixed key.
     */
    object textField {
        object replace : ViewTestKey()
        object search : ViewTestKey()
    }
}

/** The main screen's toolbar and navigation drawer. */
object mainNavigationHeader {
    /**
     * Fourteen fixed keys covering the toolbar and the drawer entries alike.
     */
    object button {
        object company : ViewTestKey()
        object credits : ViewTestKey()
        object hamburger : ViewTestKey()
        object helpCenter : ViewTestKey()
        object notifications : ViewTestKey()
        object privacy : ViewTestKey()
        object profile : ViewTestKey()
        object rateApp : ViewTestKey()
        object reportIssue : ViewTestKey()
        object requestFeature : ViewTestKey()
        object search : ViewTestKey()
        object settings : ViewTestKey()
        object team : ViewTestKey()
        object terms : ViewTestKey()
    }

    /**
     * A single search field key for the main screen's toolbar.
     */
    object textField {
        object search : ViewTestKey()
    }
}

/** The main screen's bottom tabs. */
object mainTabBar {
    /**
     * Eleven fixed tab keys; none takes arguments.
     */
    object button {
        object brandKit : ViewTestKey()
        object convert : ViewTestKey()
        object create : ViewTestKey()
        object images : ViewTestKey()
        object importPdf : ViewTestKey()
        object more : ViewTestKey()
        object myProjects : ViewTestKey()
        object quickBooks : ViewTestKey()
        object schedulePost : ViewTestKey()
        object signIn : ViewTestKey()
        object upgrade : ViewTestKey()
    }
}

/** The user's formats list; its cells are keyed by size. */
object myFormats {
    /**
     * cell, and the expandCollapse, remove and checkBox inside it, are each dynamic with a fixed
     * custom child, so every level has both an argument-built key and one fixed key.
     */
    object cell : DynamicTestKey() {
        object button {
            object expandCollapse : DynamicTestKey() {
                object custom : ViewTestKey()
            }

            object remove : DynamicTestKey() {
                object custom : ViewTestKey()
            }
        }

        object checkBox : DynamicTestKey() {
            object custom : ViewTestKey()
        }

        object custom : ViewTestKey()
    }
}

/** The scheduled posts upsell. */
object myPosts {
    /**
     * The upsell's only key.
     */
    object button {
        object startAFreeTrial : ViewTestKey()
    }
}

/** The page order screen. */
object pageOrder {
    /**
     * Eight fixed page buttons, plus the page list as a key of its own below.
     */
    object button {
        object addPage : ViewTestKey()
        object animation : ViewTestKey()
        object appendPage : ViewTestKey()
        object changeTemplate : ViewTestKey()
        object delete : ViewTestKey()
        object duplicate : ViewTestKey()
        object fullscreen : ViewTestKey()
        object resize : ViewTestKey()
    }

    object pageList : ViewTestKey()
}

/** The PDF actions list. */
object pdfActions {
    /**
     * The PDF actions list has one key and nothing nested.
     */
    object actionList : ViewTestKey()
}

/** The projects and folders lists and the project dialogs. */
object projects {
    /**
     * Eight fixed buttons for project and folder actions.
     */
    object button {
        object add : ViewTestKey()
        object addFolder : ViewTestKey()
        object delete : ViewTestKey()
        object edit : ViewTestKey()
        object makePrivate : ViewTestKey()
        object parentFolder : ViewTestKey()
        object resize : ViewTestKey()
        object start : ViewTestKey()
    }

    /**
     * Keys inside a project row; fixed, so each row's options button shares one key.
     */
    object cell {
        object button {
            object accept : ViewTestKey()
            object options : ViewTestKey()
            object pages : ViewTestKey()
        }

        object textField {
            object name : ViewTestKey()
        }
    }

    object dropDown {
        object extension : ViewTestKey()
    }

    /**
     * folderList and projectList are dynamic, so each list gets a key built from its arguments.
     */
    object folderList : DynamicTestKey()
    object projectList : DynamicTestKey()
    /**
     * quality has both a slider key and a textField key; the group segment tells them apart.
     */
    object slider {
        object quality : ViewTestKey()
    }

    /**
     * Four fixed fields; width and height sit beside quality and projectName in the same group.
     */
    object textField {
        object height : ViewTestKey()
        object projectName : ViewTestKey()
        object quality : ViewTestKey()
        object width : ViewTestKey()
    }
}

/** The project settings screen. */
object projectSettings {
    /**
     * Five fixed buttons; public_ also appears under switch_, in a different group.
     */
    object button {
        object copyProjectLink : ViewTestKey()
        object privacy : ViewTestKey()
        object private_ : ViewTestKey()
        object public_ : ViewTestKey()
        object team : ViewTestKey()
    }

    /**
     * The switch's key path ends in "switch_.public_", as the names stand.
     */
    object switch_ {
        object public_ : ViewTestKey()
    }

    /**
     * description and projectName are fixed field keys; projectName also appears under projects
     * and export.
     */
    object textField {
        object description : ViewTestKey()
        object projectName : ViewTestKey()
    }
}

/** The registration screen. */
object register {
    object button {
        object register : ViewTestKey()
        object registerAccount : ViewTestKey()
        object signInFacebook : ViewTestKey()
        object signInGoogle : ViewTestKey()
    }

    /**
     * Three fixed checkbox keys of the registration form.
     */
    object checkBox {
        object emailNotifications : ViewTestKey()
        object privacy : ViewTestKey()
        object terms : ViewTestKey()
    }

    /**
     * Five fixed field keys; country and language match the names under editProfile.textField.
     */
    object textField {
        object country : ViewTestKey()
        object email : ViewTestKey()
        object language : ViewTestKey()
        object name : ViewTestKey()
        object password : ViewTestKey()
    }
}

/** The resize screen. */
object resize {
    /**
     * button is dynamic for the listed sizes, with a fixed resize child, whose key is
     * "resize.button.resize".
     */
    object button : DynamicTestKey() {
        object resize : ViewTestKey()
    }

    object dropDown {
        object unit : ViewTestKey()
    }

    object textField {
        object height : ViewTestKey()
        object width : ViewTestKey()
    }
}

/** The post scheduler. */
object scheduler {
    /**
     * Five fixed scheduler buttons.
     */
    object button {
        object addDayAndHour : ViewTestKey()
        object addSocialAccount : ViewTestKey()
        object applyChanges : ViewTestKey()
        object clearCaption : ViewTestKey()
        object schedulePost : ViewTestKey()
    }

    /**
     * delete sits directly under cell, with no button group in between as in the other cells.
     */
    object cell {
        object delete : ViewTestKey()
    }

    /**
     * The account list and the time list below are plain list keys at the scheduler's top level.
     */
    object socialAccountList : ViewTestKey()
    /**
     * Four fixed field keys; board and link are fields of the post, caption and text its texts.
     */
    object textField {
        object board : ViewTestKey()
        object caption : ViewTestKey()
        object link : ViewTestKey()
        object text : ViewTestKey()
    }

    object timeList : ViewTestKey()
}

/** The settings screen's account dialogs. */
object settings {
    /**
     * Four fixed buttons of the account dialogs.
     */
    object button {
        object deactivate : ViewTestKey()
        object deleteAccount : ViewTestKey()
        object downgrade : ViewTestKey()
        object keep : ViewTestKey()
    }
}

/** The sign-in screen. */
object signIn {
    /**
     * Three fixed buttons; forgotPassword and resetPassword are separate keys.
     */
    object button {
        object forgotPassword : ViewTestKey()
        object resetPassword : ViewTestKey()
        object signIn : ViewTestKey()
    }

    object textField {
        object email : ViewTestKey()
        object password : ViewTestKey()
    }
}

/** The social accounts screen. */
object socialAccounts {
    /**
     * Six fixed buttons, one per network plus signIn.
     */
    object button {
        object facebook : ViewTestKey()
        object instagram : ViewTestKey()
        object linkedIn : ViewTestKey()
        object pinterest : ViewTestKey()
        object signIn : ViewTestKey()
        object twitter : ViewTestKey()
    }

    /**
     * A single follow checkbox key.
     */
    object checkBox {
        object follow : ViewTestKey()
    }

    object socialAccountList : ViewTestKey()
}

/** The template picker. */
object templatePicker {
    /**
     * label is the only group of that name in this tree; its two keys tag labels, not buttons.
     */
    object label {
        object startFromBlank : ViewTestKey()
        object startFromBlankOrGrid : ViewTestKey()
    }
}

/** The text editor. */
object textEditor {
    /**
     * close and font are the text editor's only button keys.
     */
    object button {
        object close : ViewTestKey()
        object font : ViewTestKey()
    }

    object textField {
        object text : ViewTestKey()
    }
}

/** The dialog offering to update the scheduled posts of a changed design. */
object updateScheduledPosts {
    /**
     * leaveAsIs and update are the dialog's two choices.
     */
    object button {
        object leaveAsIs : ViewTestKey()
        object update : ViewTestKey()
    }

    /**
     * apply is fixed, so the apply button of every comparison row shares one key.
     */
    object cell {
        object button {
            object apply : ViewTestKey()
        }
    }

    object postComparisonList : ViewTestKey()
}

/** The version history of a design. */
object versionHistory {
    /**
     * A single list key for the versions.
     */
    object versionList : ViewTestKey()
}

/** The ways to start a video project. */
object videoSourcePicker {
    /**
     * Three fixed buttons, one per way of starting a video.
     */
    object button {
        object startFromBlank : ViewTestKey()
        object startFromImageOrGif : ViewTestKey()
        object startFromVideo : ViewTestKey()
    }
}

/** The project viewer. */
object viewer {
    /**
     * edit and fullscreen are fixed buttons; the viewer's pages have the list key below.
     */
    object button {
        object edit : ViewTestKey()
        object fullscreen : ViewTestKey()
    }

    object pageList : ViewTestKey()
}
