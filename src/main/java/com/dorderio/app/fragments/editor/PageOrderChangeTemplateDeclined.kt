/*
 * Negative-button handler for the change-template reset dialog: it only logs, and the order stays
 * unchanged.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import logging.Logger2

object PageOrderChangeTemplateDeclined : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        Logger2.d("PageOrder: Change template reset msg pressed no")
    }
}
