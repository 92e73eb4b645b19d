/*
 * Posts DrawerItem.CREATE on the default EventBus whenever a view using this shared listener is
 * clicked, so subscribers decide what to open.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus

object CreateClickListener : View.OnClickListener {
  override fun onClick(v: View?) {
    EventBus.getDefault().post(DrawerItem.CREATE)
  }
}
