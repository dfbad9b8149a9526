/*
 * Builds an SSLParams pair from platform defaults: the default SSL socket factory and the first
 * trust manager of a TrustManagerFactory fed the system trust store; security errors are rethrown
 * unchecked.
 */
package com.velrotor.toc.tools;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors.
            factory.init((KeyStore) null);
            SSLParams sslParams = new SSLParams();
            sslParams.trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            sslParams.sSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            return sslParams;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
