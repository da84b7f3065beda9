/*
 * Mutable holder that a request fills in; its defaults describe a success with an empty error
 * message and no body.
 */
package com.talrilio.connect;

import org.json.JSONObject;

/**
 * Outcome of a FarlexConnect request. responseJson is the reply of a successful request that had
 * a JSON body, otherwise null.
 */
public class RequestResult {
    public boolean isError = false;
    public String errorMessage = "";
    public JSONObject responseJson = null;
}
