/*
 * Callback interface with one hook for reporting that something failed.
 */
package com.talrilio.ads;

public interface TFDAdListener{
    void onFailed();
}
