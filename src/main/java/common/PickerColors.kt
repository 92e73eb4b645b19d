package common

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

/** The colour a colour picker starts from when it is given none: the app's accent colour */
val Fragment.defaultColor: Int
    @ColorInt get() = ContextCompat.getColor(requireContext(), R.color.accent)

/** The colour of the outline that sets a white swatch (the "no colour" choice) off its background */
val Fragment.strokeColor: Int
    @ColorInt get() = ContextCompat.getColor(requireContext(), R.color.iconInactive)
