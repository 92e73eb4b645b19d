/*
 * Shows a bottom sheet listing addresses, where the user can pick one or delete one on the server.
 * onCreate reads the address list and one protected id from the fragment arguments, and that list
 * then backs items. Tapping a row posts a cmdAddressSelected event with that address and closes
 * the sheet. The add row posts the same event with null. A delete that succeeds removes the
 * address from both the shown list and addresses, and writes the shorter list back into the
 * arguments.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.putTyped
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.Address
import extensions.args
import config.ConfigLoader as ApiHeaders
import com.dorderio.app.widget.AddressPicker.AddressListType as AddressesTypeToken
import extensions.lifecycleActivity

class AddressPicker : RecyclerDialogFragment<Address>() {

    /**
     * The concrete subclass lets Gson's TypeToken capture MutableList<Address>, so the list can be
     * read from a Bundle and stored back in one.
     */
    class AddressListType : TypeToken<MutableList<Address>>()

    companion object {
        const val NONE = 0
    }

    override val title = "Address Picker"

    override val type get() = DialogScreenFragment.Type.SHEET

    override val items get() = addresses

    /**
     * onCreate must set this before items is read, because a lateinit property throws if it is
     * read before it is set.
     */
    lateinit var addresses: MutableList<Address>

    /**
     * This address's delete button is hidden and its delete clicks are ignored. The value stays 0
     * when the argument is absent, because getLong returns 0 for a missing key.
     */
    private var preventDeletionOfAddressId = 0L

    override val layoutResource = R.layout.dialog_address_picker

    override val showsHeader: Boolean
        get() = false

    override val columns: Int
        get() = 1

    override fun setupRecycler() {}

    inner class ViewHolder(view: View) : RecyclerDialogFragment<Address>.ItemViewHolder(view) {
        private val nameView: TextView = view.findViewById(R.id.tvName)
        private val deleteButton = view.findViewById<View>(R.id.bDelete).apply {
            setClickAction { position ->
                val address = list[position]

                // This check repeats the rule in bind, where this row's button is already
                // invisible.
                if (address.id != preventDeletionOfAddressId) {
                    setProgressVisibility(View.VISIBLE)
                    FirestarterK(lifecycleActivity, "business/address/${address.id}", null, ApiHeaders.get(), method = MethodType.DELETE) {
                        setProgressVisibility(View.GONE)

                        // Only a 204 status counts as success. Any other status leaves both lists
                        // as they were and shows a toast.
                        if (it.statusCode == 204) {
                            remove(address)
                            addresses.remove(address)
                            // Because the shorter list is stored in the arguments, a re-created
                            // fragment reloads it in onCreate without the deleted address.
                            args.putTyped("argAddresses", addresses, AddressesTypeToken())
                        } else {
                            toastCheckConnectionOrErrorDefault()
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: Address) {
            nameView.text = item.toString()

            // INVISIBLE keeps the button's space, so the protected row stays aligned with the
            // other rows.
            deleteButton.visibility = if (item.id == preventDeletionOfAddressId) View.INVISIBLE else View.VISIBLE
        }
    }

    inner class AddItemHolder(view: View) : RecyclerDialogFragment<Address>.HeaderViewHolder(view) {
        init {
            view.setOnClickListener {
                Event("cmdAddressSelected", null).post(0L)
                dismiss()
            }
        }
    }

    // View type -2 is the "add address" row
    override fun getLayoutResourceForViewType(viewType: Int) =
        if (viewType == -2) R.layout.item_address_add else R.layout.item_address

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Address> =
        if (viewType == -2) AddItemHolder(v) else ViewHolder(v)

    override fun onItemClick(v: View, i: Int) {
        val address = list[i]

        Event("cmdAddressSelected", address).post(0L)

        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if argAddresses is missing or can't be read, so callers must always supply
        // it.
        addresses = requireArguments().getDeserialized("argAddresses", AddressListType())!!

        preventDeletionOfAddressId = requireArguments().getLong("argPreventDeletionOfAddressId")
    }
}
