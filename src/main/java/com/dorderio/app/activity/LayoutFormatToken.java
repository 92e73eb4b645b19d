/*
 * Gson type token for CachedAccount, read from the argLayoutFormat extra.
 */
package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.CachedAccount;

public final class LayoutFormatToken extends TypeToken<CachedAccount> {
}
