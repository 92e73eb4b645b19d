package com.dorderio.app.fragments.editor

/**
 * The reload of an element's parent groups in the layers list: holds the [Layers] screen whose
 * rows the reload actions ([ReloadLayerAction], [ReloadNonGroupLayerAction]) look up and mark.
 */
class ReloadEachParentGroupCallback(val layers: Layers)
