/*
 * X509 trust manager whose server checks, client checks and accepted issuers all delegate to the
 * platform's default X509TrustManager. sslConnection lazily creates the one-element trustManagers
 * array and looks up the delegate. It then builds a fresh TLS SSLContext and installs its socket
 * factory as the process-wide default for HttpsURLConnection. Both fields are static, so every
 * instance shares one delegate. Until sslConnection has found a delegate, checkServerTrusted
 * rejects every chain.
 */
package app.net;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllLambdaManager implements X509TrustManager {
    public static X509TrustManager defaultTrustManager;
    public static TrustManager[] trustManagers;

    public static void sslConnection() {
        if (trustManagers == null)
            trustManagers = new TrustManager[]{new TrustAllLambdaManager()};
        // The lookup repeats on each call until it succeeds. If the factory throws or returns no
        // X509TrustManager, defaultTrustManager stays null.
        if (defaultTrustManager == null) {
            try {
                // certificate checks are delegated to the platform's trust manager
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                TrustManager[] platformManagers = factory.getTrustManagers();
                boolean trustManagerFound = false;
                // The loop stops at the first X509TrustManager in the returned array.
                for (int i = 0; i < platformManagers.length && !trustManagerFound; i++) {
                    if (platformManagers[i] instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) platformManagers[i];
                        trustManagerFound = true;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ignore) {}
        }
        // A new context is created on every call, and the new default factory applies only to
        // HttpsURLConnection instances created afterwards.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException ignore) {}
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // With no delegate, every server chain is refused with a CertificateException.
        if (defaultTrustManager == null)
            throw new CertificateException("No trust manager available");
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
