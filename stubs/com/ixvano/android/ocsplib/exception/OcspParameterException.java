/* Stand-in for the OCSP library com.ixvano.android.ocsplib (vendor code, not served). */
package com.ixvano.android.ocsplib.exception;

/** The URL to check, or the certificate it serves, gives nothing to ask an OCSP responder about. */
public class OcspParameterException extends Exception {
    public OcspParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
