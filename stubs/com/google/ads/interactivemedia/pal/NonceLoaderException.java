/*
 * Stand-in for PAL's nonce loading failure (the PAL SDK is not served; ad services are not
 * rebuilt). The message ends with the three-digit PAL error code.
 */
package com.google.ads.interactivemedia.pal;

public class NonceLoaderException extends Exception {
    NonceLoaderException(String message) {
        super(message);
    }
}
