package com.dorderio.app.ui.compose.editor

/**
 * The buttons an editor's top bar (in landscape, its side bars) can offer, as the editor layout
 * names them (`bUndo…`, `bRedo…`, `bShare…`, `bDownload…`, `bPrint…`, `bAnimation…`, `bMore…`).
 * An editor is created with the ones it offers beyond those its layout shows.
 */
enum class EditorTopBarActionType {
    UNDO,
    REDO,
    SHARE,
    DOWNLOAD,
    PRINT,
    ANIMATION,
    MORE
}
