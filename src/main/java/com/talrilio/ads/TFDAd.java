/*
 * Declares the two calls an ad holder supports: finishing and hiding it.
 */
package com.talrilio.ads;

public interface TFDAd {
    public void finish();
    public void hide();

}
