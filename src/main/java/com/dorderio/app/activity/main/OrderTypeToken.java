/*
 * Captures PrintOrder as a Gson type token, used to deserialize the "argPrintOrder" extra.
 */
package com.dorderio.app.activity.main;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.PrintOrder;

public final class OrderTypeToken extends TypeToken<PrintOrder> {
}
