/*
 * Forwards clicks on the notifications action view to MainActivity.onOptionsItemSelected with its
 * menu item, matching a normal menu selection.
 */
package com.dorderio.app.activity.main

import android.view.MenuItem
import android.view.View

class NotificationClickListener(val item: MenuItem, val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onOptionsItemSelected(item)
    }
}
