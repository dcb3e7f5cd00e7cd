/*
 * Stand-in for PAL's nonce manager (the PAL SDK is not served; ad services are not rebuilt). The
 * NonceLoader stand-in never makes one, since no nonce service is reachable.
 */
package com.google.ads.interactivemedia.pal;

public class NonceManager {
    private String nonce;

    public String getNonce() {
        return nonce;
    }
}
