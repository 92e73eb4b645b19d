package com.dorderio.app.activity.main

/**
 * Whether [text] is longer than a selected network takes, the error then shown on the text field;
 * with [manual] an earlier error is cleared when the text fits. See [SchedulePostActivity.checkCharacterLimits].
 */
fun SchedulePostActivity.hasTextError(text: String, manual: Boolean): Boolean = checkCharacterLimits(text, manual)
