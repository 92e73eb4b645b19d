package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

/**
 * What the answers of the "print not supported" dialog of [activity] act on: the selected pages it
 * can't print as they are ([unsupportedSelectedPages], their indices), and whether the automatic fix
 * was started ([autofixing]), after which closing the dialog does nothing more.
 */
class PrintNotSupportedScope(val activity: OrderPrintActivity, val unsupportedSelectedPages: List<Int>) {
    val autofixing = Ref.BooleanRef()
}

/** The scope of the dialog shown when some of the selected pages can't be printed; see [PrintNotSupportedScope]. */
typealias PrintNotSupported4Scope = PrintNotSupportedScope

/** The scope of the dialog shown when the format of the design can't be printed; see [PrintNotSupportedScope]. */
typealias PrintNotSupported6Scope = PrintNotSupportedScope
