package helpers

import com.dorderio.app.fragments.create.MediaPickerFragment

/**
 * The pick that was in progress is over (its media paid for, or the payment given up): the rows
 * stop showing it ([MediaPickerFragment.resetItemState]).
 */
fun MediaPickerFragment.onPickingDone() = resetItemState()
