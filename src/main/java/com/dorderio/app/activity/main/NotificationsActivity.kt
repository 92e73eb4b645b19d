package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Notification
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader
import org.json.JSONObject

/**
 * The user's notifications, as the server lists them (`business/users/me/notifications`), newest
 * first: what each one is about and how it stands (a PDF import that is done, for example).
 * Opening the list counts them as seen, so the badge of the main screen's button goes back to 0.
 */
class NotificationsActivity : ToolbarActivity() {

    override val layoutId: Int
        get() = R.layout.activity_list

    private val adapter = NotificationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.menu_notifications)

        findViewById<RecyclerView>(R.id.rv)?.let { list ->
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.srl)?.setOnRefreshListener { load() }

        load()
    }

    /** Fetches the notifications and shows them; a failed request leaves the list as it was. */
    fun load() {
        setProgressVisibility(View.VISIBLE)

        FirestarterK<JSONObject>(this, "business/users/me/notifications", null, ConfigLoader.apiUrl()) { response ->
            setProgressVisibility(View.GONE)
            findViewById<SwipeRefreshLayout>(R.id.srl)?.isRefreshing = false

            val array = response.result?.optJSONArray("notifications")
            if (response.success && array != null) {
                val notifications: List<Notification> =
                    gson.fromJson(array.toString(), object : TypeToken<List<Notification>>() {}.type)
                adapter.items = notifications.sortedByDescending { it.id }
                adapter.notifyDataSetChanged()

                Dorderio.badgeCount = 0
            }
        }
    }

    /** One row per notification: the design it is about (or its kind) and its status. */
    class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.Holder>() {
        var items: List<Notification> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(android.R.id.text1)
            val status: TextView = view.findViewById(android.R.id.text2)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val notification = items[position]
            holder.title.text = notification.url?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
                ?: notification.type.orEmpty()
            holder.status.text = listOfNotNull(notification.type, notification.status).joinToString(" · ")
        }
    }
}
