/*
 * Passes network-loaded list items unchanged to the section's setItems.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.ListItem

fun TemplateSection.setItemsFromNetwork(items: List<ListItem>): Unit = setItems(items)
