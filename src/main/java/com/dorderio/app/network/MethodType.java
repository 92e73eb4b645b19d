/*
 * Lists the HTTP request methods POST, PUT, PATCH, GET and DELETE as constants.
 */
package com.dorderio.app.network;

public enum  MethodType {
    POST, PUT, PATCH, GET, DELETE
}
