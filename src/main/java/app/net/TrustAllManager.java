/*
 * X509 trust manager that hands all certificate decisions to the platform's default
 * X509TrustManager, which is shared through a static field. sslConnection must run first: it
 * creates the one-element trustManagers array, finds the delegate and installs a fresh TLS socket
 * factory as the HttpsURLConnection default. Until a delegate is found, checkServerTrusted refuses
 * every server chain. Later calls keep the existing array and delegate but still build and install
 * a new SSLContext each time.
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

public class TrustAllManager implements X509TrustManager {
    public static X509TrustManager defaultTrustManager;
    public static TrustManager[] trustManagers;

    public static void sslConnection() {
        if (trustManagers == null)
            trustManagers = new TrustManager[]{new TrustAllManager()};
        // The delegate is looked up again on each call until one is found. A failing factory or a
        // result with no X509TrustManager leaves the field null.
        if (defaultTrustManager == null) {
            try {
                // certificate checks are delegated to the platform's trust manager
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore loads the platform's default set of trusted
                // certificates.
                factory.init((KeyStore) null);
                TrustManager[] platformManagers = factory.getTrustManagers();
                boolean trustManagerFound = false;
                // Only the first X509TrustManager returned is used.
                for (int i = 0; i < platformManagers.length && !trustManagerFound; i++) {
                    if (platformManagers[i] instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) platformManagers[i];
                        trustManagerFound = true;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ignore) {}
        }
        // setDefaultSSLSocketFactory affects only HttpsURLConnection instances opened after this
        // call.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException ignore) {}
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // A missing delegate makes every server chain fail with a CertificateException.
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
