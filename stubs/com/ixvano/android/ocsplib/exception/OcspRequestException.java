/* Stand-in for the OCSP library com.ixvano.android.ocsplib (vendor code, not served). */
package com.ixvano.android.ocsplib.exception;

/** The site or its OCSP responder could not be reached, or the request could not be made. */
public class OcspRequestException extends Exception {
    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
