package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.dorderio.core.util.picasso
import com.squareup.picasso.RequestCreator

/*
 * The logo of the company the user works in ([activeCompany]'s `logo`), shown in the app's bars in
 * place of the app's own. A company without a logo shows the app's [placeholder] drawable.
 */

/**
 * Shows the company's logo at [heightPixels] high (and [widthPixels] wide; 0 keeps its aspect
 * ratio), only ever scaled down; with [full], at the size [loadFullCompanyLogo] gives it. The
 * drawable [placeholder] (none when 0) shows while it loads, when it fails and when there is no logo.
 */
fun ImageView.showCompanyLogo(full: Boolean = false, heightPixels: Int, @DrawableRes placeholder: Int = 0, widthPixels: Int = 0) {
    if (full)
        return loadFullCompanyLogo(heightPixels.takeIf { it > 0 }, placeholder)
    loadCompanyLogo(placeholder) { request ->
        if (heightPixels > 0 || widthPixels > 0) request.resize(widthPixels.coerceAtLeast(0), heightPixels.coerceAtLeast(0)).onlyScaleDown() else request
    }
}

/**
 * Shows the company's full logo: at its own size, or [overrideSize] pixels high. The drawable
 * [placeholder] (none when 0) shows while it loads, when it fails and when there is no logo.
 */
fun ImageView.loadFullCompanyLogo(overrideSize: Int? = null, @DrawableRes placeholder: Int = 0) =
    loadCompanyLogo(placeholder) { request -> if (overrideSize != null && overrideSize > 0) request.resize(0, overrideSize) else request }

/**
 * Loads the company's logo, its request sized by [size]; the drawable [placeholder] (none when 0)
 * shows while it loads, when it fails and when there is no logo.
 */
private fun ImageView.loadCompanyLogo(@DrawableRes placeholder: Int, size: (RequestCreator) -> RequestCreator) {
    val logo = activeCompany.logo
    if (logo.isNullOrBlank()) {
        if (placeholder != 0)
            setImageResource(placeholder)
        return
    }
    var request = picasso.load(logo)
    if (placeholder != 0)
        request = request.placeholder(placeholder).error(placeholder)
    size(request).into(this)
}
