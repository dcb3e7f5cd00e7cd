/* Stand-in for the OCSP library com.ixvano.android.ocsplib (vendor code, not served). */
package com.ixvano.android.ocsplib.exception;

/** The OCSP responder's answer is malformed, unsuccessful, unsigned by the issuer, or about another certificate. */
public class OcspResponseException extends Exception {
    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
