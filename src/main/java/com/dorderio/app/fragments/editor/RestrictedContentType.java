/*
 * Names of the kinds of editor content that can be restricted.
 */
package com.dorderio.app.fragments.editor;

public enum RestrictedContentType { text, image, logo, icon, background, video }
