/*
 * Reloads the section by calling its reloadData and doing nothing else.
 */
package com.dorderio.app.fragments.template

fun TemplateSection.reloadFromNetwork(): Unit = reloadData()
