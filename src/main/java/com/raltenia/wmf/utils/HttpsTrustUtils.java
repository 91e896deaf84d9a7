/*
 * Replaces the process-wide HttpsURLConnection defaults. trustAll installs a socket factory whose
 * SSLContext holds a single trust manager that delegates every check to the platform's default
 * X509TrustManager. It also installs a hostname verifier that prints the requested and peer host,
 * then defers to the verifier that was the default before the call. Only HttpsURLConnection
 * defaults change, and nothing is returned to callers.
 */
package com.raltenia.wmf.utils;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsTrustUtils {
    
    public static void trustAll() throws KeyManagementException, NoSuchAlgorithmException {
 
        // 创建一个HostnameVerifier：按系统默认规则进行主机名验证
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // defaultVerifier is captured before setDefaultHostnameVerifier runs, so this verifier
        // wraps the previous one rather than itself. A second trustAll call would wrap the first
        // wrapper and print twice.
        HostnameVerifier allowAll = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                // 交由系统默认的主机名校验决定是否通过
                System.out.println("Warning: URL Host: " + s + " vs. " + sslSession.getPeerHost());
                return defaultVerifier.verify(s, sslSession);
            }
        };
        // If this throws, the method exits before the verifier is replaced, leaving the default
        // verifier unchanged.
        installTrustManager();
        HttpsURLConnection.setDefaultHostnameVerifier(allowAll);
    }

    /**
     * Checks certificates against the platform's default trust store
     */
    static class TrustAllManager implements TrustManager, X509TrustManager {
        /**
         * Resolved when the manager is constructed. platformTrustManager throws
         * IllegalStateException if no X509TrustManager exists, and that exception propagates out
         * of installTrustManager.
         */
        private final X509TrustManager delegate = platformTrustManager();

        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            delegate.checkServerTrusted(certs, authType);
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            delegate.checkClientTrusted(certs, authType);
        }
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store, and the
            // first X509TrustManager found is returned.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Install a trust manager that checks server certificates against the platform's trust store
     */
    private static void installTrustManager() throws KeyManagementException, NoSuchAlgorithmException {
        final TrustManager[] trustAllCerts = new TrustManager[]{ new TrustAllManager() };
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        // Only trust managers are supplied; key managers and the random source use the defaults.
        sslContext.init(null, trustAllCerts, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

}
