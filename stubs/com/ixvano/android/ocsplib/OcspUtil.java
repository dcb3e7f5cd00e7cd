/* Stand-in for the OCSP library com.ixvano.android.ocsplib (vendor code, not served): only the members its callers use, doing a real OCSP check over BouncyCastle. */
package com.ixvano.android.ocsplib;

import android.content.Context;

import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * OCSP check of the certificate that an https URL serves: the certificate and its issuer come from the TLS
 * handshake (under the platform's trust settings), the responder from the certificate's Authority
 * Information Access extension, and the answer (RFC 6960, encoded by BouncyCastle) must be signed by the
 * issuer or by a responder it delegated to.
 */
public final class OcspUtil {
    public static final int STATUS_GOOD = 0;
    public static final int STATUS_REVOKED = 1;
    public static final int STATUS_UNKNOWN = 2;

    /** Last answer per checked URL: {status, time in ms until which the responder vouches for it}. */
    private static final Map<String, long[]> ANSWERS = new ConcurrentHashMap<>();
    private static volatile int timeoutMillis = 10_000;

    private OcspUtil() {
    }

    /** The certificate that a URL serves, its issuer, and the OCSP responder that the certificate names. */
    public static final class Target {
        public final String url;
        public final X509Certificate certificate;
        public final X509Certificate issuer;
        public final String responderUrl;

        Target(String url, X509Certificate certificate, X509Certificate issuer, String responderUrl) {
            this.url = url;
            this.certificate = certificate;
            this.issuer = issuer;
            this.responderUrl = responderUrl;
        }
    }

    /** Nothing to prepare on the Android side: the check uses the platform's TLS and trust settings. */
    public static void init(Context context) {
    }

    /** Connect and read timeout, for the site and for the responder. */
    public static void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    /**
     * @return {@link #STATUS_GOOD}, {@link #STATUS_REVOKED} or {@link #STATUS_UNKNOWN}; with useCache, an
     * earlier answer is given again until its nextUpdate.
     */
    public static int verifyUrl(String url, boolean useCache)
            throws OcspParameterException, OcspRequestException, OcspResponseException {
        long[] answer = useCache ? ANSWERS.get(url) : null;
        if (answer != null && answer[1] > System.currentTimeMillis()) {
            return (int) answer[0];
        }
        Target target = resolve(url);
        return ask(target, composeRequest(target));
    }

    public static Target resolve(String url) throws OcspParameterException, OcspRequestException {
        URLConnection opened;
        try {
            opened = new URL(url).openConnection();
        } catch (MalformedURLException e) {
            throw new OcspParameterException("malformed URL: " + url, e);
        } catch (IOException e) {
            throw new OcspRequestException("cannot open " + url, e);
        }
        if (!(opened instanceof HttpsURLConnection)) {
            throw new OcspParameterException("not an https URL: " + url, null);
        }
        HttpsURLConnection connection = (HttpsURLConnection) opened;
        Certificate[] chain;
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.connect();
            chain = connection.getServerCertificates();
        } catch (IOException e) {
            throw new OcspRequestException("cannot reach " + url, e);
        } finally {
            connection.disconnect();
        }
        if (chain.length < 2) {
            throw new OcspParameterException(url + " serves no issuer certificate", null);
        }
        X509Certificate certificate = (X509Certificate) chain[0];
        String responder;
        try {
            responder = responderUrl(certificate);
        } catch (IOException | IllegalArgumentException e) {
            throw new OcspParameterException("unreadable Authority Information Access at " + url, e);
        }
        if (responder == null) {
            throw new OcspParameterException("the certificate of " + url + " names no OCSP responder", null);
        }
        return new Target(url, certificate, (X509Certificate) chain[1], responder);
    }

    private static String responderUrl(X509Certificate certificate) throws IOException {
        byte[] value = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null) {
            return null;
        }
        AuthorityInformationAccess access =
                AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value));
        for (AccessDescription description : access.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return ASN1IA5String.getInstance(location.getName()).getString();
            }
        }
        return null;
    }

    public static byte[] composeRequest(Target target) throws OcspRequestException {
        try {
            return new OCSPReqBuilder().addRequest(certificateId(target)).build().getEncoded();
        } catch (OCSPException | OperatorCreationException | CertificateException | IOException e) {
            throw new OcspRequestException("cannot compose the OCSP request for " + target.url, e);
        }
    }

    private static CertificateID certificateId(Target target)
            throws OCSPException, OperatorCreationException, CertificateException {
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(target.issuer), target.certificate.getSerialNumber());
    }

    /** Posts the request to the target's responder and reads the status of the target's certificate. */
    public static int ask(Target target, byte[] request) throws OcspRequestException, OcspResponseException {
        byte[] body;
        try {
            URLConnection opened = new URL(target.responderUrl).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new OcspRequestException("not an http OCSP responder: " + target.responderUrl, null);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            try {
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new OcspResponseException("OCSP responder answered HTTP " + connection.getResponseCode(), null);
                }
                body = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new OcspRequestException("cannot reach the OCSP responder " + target.responderUrl, e);
        }
        try {
            OCSPResp response = new OCSPResp(body);
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new OcspResponseException("OCSP responder refused with status " + response.getStatus(), null);
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            if (basic == null || !signedForIssuer(basic, target.issuer)) {
                throw new OcspResponseException("OCSP answer not signed for the issuer", null);
            }
            CertificateID id = certificateId(target);
            for (SingleResp single : basic.getResponses()) {
                if (!single.getCertID().equals(id)) {
                    continue;
                }
                CertificateStatus status = single.getCertStatus();
                int result = status == CertificateStatus.GOOD ? STATUS_GOOD
                        : status instanceof RevokedStatus ? STATUS_REVOKED : STATUS_UNKNOWN;
                Date nextUpdate = single.getNextUpdate();
                ANSWERS.put(target.url, new long[] {result, nextUpdate == null ? 0 : nextUpdate.getTime()});
                return result;
            }
            throw new OcspResponseException("OCSP answer is about another certificate", null);
        } catch (IOException | OCSPException | OperatorCreationException | CertificateException | CertException
                 | IllegalArgumentException | ClassCastException e) {
            throw new OcspResponseException("malformed OCSP answer from " + target.responderUrl, e);
        }
    }

    private static boolean signedForIssuer(BasicOCSPResp basic, X509Certificate issuer)
            throws OperatorCreationException, OCSPException, CertException, CertificateException {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
        if (basic.isSignatureValid(verifiers.build(issuer.getPublicKey()))) {
            return true;
        }
        // A responder that the issuer delegated to signs with its own certificate, issued for OCSP signing.
        for (X509CertificateHolder responder : basic.getCerts()) {
            ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responder.isSignatureValid(verifiers.build(issuer.getPublicKey()))
                    && basic.isSignatureValid(verifiers.build(responder))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
