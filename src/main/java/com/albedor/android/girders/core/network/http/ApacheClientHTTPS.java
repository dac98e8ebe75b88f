package com.albedor.android.girders.core.network.http;

import android.content.res.AssetManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.keystore.KeyStoreManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * TLS enabled Http client.
 */
public class ApacheClientHTTPS extends ApacheClientHTTP {
    
    /**
     * Creates a new apache client.
     * @param httpConfiguration the http configuration
     */
    public ApacheClientHTTPS(HttpConfiguration httpConfiguration) {
        // The keystore is resolved before delegating, because a constructor must call this(...)
        // first and cannot hold a local; the private overload unpacks the pair.
        this(httpConfiguration, getKeystore(httpConfiguration));
    }
    
    /**
     * Takes the loaded keystore and its password as one value so that both can come from a single
     * static call inside this(...).
     */
    private ApacheClientHTTPS(HttpConfiguration httpConfiguration, KeyStoreAndPassword keystore) {
        // A null pair means client certificates are disabled, so both keystore and password are
        // passed on as null.
        this(httpConfiguration, keystore != null ? keystore.keystore : null, keystore != null ? keystore.password : null);
    }
    
    /**
     * Creates a new apache client.
     * @param httpConfiguration the http configuration
     * @param keystore the keystore instance
     * @param keystorePassword the keystore password
     */
    public ApacheClientHTTPS(HttpConfiguration httpConfiguration, KeyStore keystore, String keystorePassword) {
        // The truststore is built from the configuration here, so callers that supply their own
        // client keystore still get the configured server trust.
        this(httpConfiguration, keystore, keystorePassword, getTruststore(httpConfiguration));
    }
    
    /**
     * Creates a new apache client.
     * @param httpConfiguration the http configuration
     * @param keystore the keystore instance
     * @param keystorePassword the keystore password
     * @param truststore the truststore instance
     */
    public ApacheClientHTTPS(HttpConfiguration httpConfiguration, KeyStore keystore, String keystorePassword, KeyStore truststore) {
        super(httpConfiguration, keystore, keystorePassword, truststore);
    }
    
    /**
     * Returns null when client certificates are disabled; the password is decrypted only in that
     * case. The keystore inside the pair may still be null when no keystore filename is
     * configured.
     */
    private static KeyStoreAndPassword getKeystore(HttpConfiguration httpConfiguration) {
        KeyStoreAndPassword keystoreResult = null;
        if (httpConfiguration.getEnableClientCertificate()) {
            String keystorePassword = httpConfiguration.getDecryptedKeystorePassword();
            // Loading failures surface as a RuntimeException from the constructor, not as a null
            // keystore.
            KeyStore keystore = loadKeystore(httpConfiguration.getKeystoreType(), httpConfiguration.getKeystoreFilename(),
                    keystorePassword);
            keystoreResult = new KeyStoreAndPassword(keystore, keystorePassword);
        }
        return keystoreResult;
    }
    
    /**
     * Returns null unless server trust is enabled and at least one certificate filename is
     * configured. Each filename is an asset that must load, or construction fails.
     */
    private static KeyStore getTruststore(HttpConfiguration httpConfiguration) {
        KeyStore truststore = null;
        if (httpConfiguration.getEnableServerTrust()) {
            String serverCertificatesFilenames = httpConfiguration.getServerCertificates();
            // An empty or null filename list leaves the truststore null, even with server trust
            // enabled.
            if (!TextUtils.isEmpty(serverCertificatesFilenames)) {
                String[] filenames = splitFilenames(serverCertificatesFilenames);
                truststore = loadTrustStore(filenames);
            }
        }
        return truststore;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.albedor.android.girders.core.network.http.ApacheClientHTTP#createSchemeRegistry(
     * com.albedor.android.girders.core.network.http.HttpConfiguration, java.security.KeyStore, java.lang.String,
     * java.security.KeyStore)
     */
    @Override
    protected SchemeRegistry createSchemeRegistry(HttpConfiguration httpConfiguration, KeyStore keystore, String keystorePassword,
            KeyStore truststore) {
        // Replaces the parent's registry: plain HTTP stays on port 80, and HTTPS on port 443 uses
        // the configured key and trust material.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, createSslSocketFactory(httpConfiguration, keystore, keystorePassword, truststore)));
        return registry;
    }
    
    /**
     * Creates SSLSocketFactory instance.
     * @param httpConfiguration the http configuration
     * @param keystore the keystore instance
     * @param keystorePassword the keystore password
     * @param truststore the truststore truststore instance
     * @see SSLSocketFactory#SSLSocketFactory(String, KeyStore, String, KeyStore, java.security.SecureRandom, TrustStrategy,
     *      javax.net.ssl.X509HostnameVerifier)
     * @return a new SSLSocketFactory instance
     */
    protected SSLSocketFactory createSslSocketFactory(HttpConfiguration httpConfiguration, KeyStore keystore, String keystorePassword,
            KeyStore truststore) {
        // A null trust strategy leaves certificate acceptance to the truststore alone.
        return createSslSocketFactory(httpConfiguration, keystore, keystorePassword, truststore, null);
    }
    
    /**
     * Creates SSLSocketFactory instance.
     * @param httpConfiguration the http configuration
     * @param keystore the keystore instance
     * @param keystorePassword the keystore password
     * @param truststore the truststore instance
     * @param trustStrategy the trustStrategy instance
     * @see SSLSocketFactory#SSLSocketFactory(String, KeyStore, String, KeyStore, java.security.SecureRandom, TrustStrategy,
     *      javax.net.ssl.X509HostnameVerifier)
     * @return a new SSLSocketFactory instance
     */
    protected SSLSocketFactory createSslSocketFactory(HttpConfiguration httpConfiguration, KeyStore keystore, String keystorePassword,
            KeyStore truststore, TrustStrategy trustStrategy) {
        // Any checked failure from building the SSL context is rethrown unchecked, so a bad
        // keystore or password fails when the client is created.
        try {
            // A null algorithm and a null SecureRandom let the library pick its defaults.
            return new SSLSocketFactory((String) null, // Use default algorithm
                    keystore, keystorePassword, truststore, (SecureRandom) null, trustStrategy, createHostnameVerifier(httpConfiguration));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Creates a X509HostnameVerifier instance.
     * @param httpConfiguration the http configuration
     * @return a hostname verifier
     */
    protected X509HostnameVerifier createHostnameVerifier(HttpConfiguration httpConfiguration) {
        // Subclasses can override this to change hostname checking; the default is the library's
        // browser-compatible verifier.
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    }
    
    /**
     * Loads a keystore given the keystore type, the keystore name and the password for the keystore.
     * @param keystoreType the keystore type
     * @param keystoreFileName the keystore filename
     * @param keystorePassword the keystore password
     * @return the loaded <link>KeyStore</link> object
     */
    private static KeyStore loadKeystore(String keystoreType, String keystoreFileName, String keystorePassword) {
        // No filename means no client keystore, even when client certificates are enabled.
        if (TextUtils.isEmpty(keystoreFileName)) {
            return null;
        }
        try {
            AssetManager assetsManager = GirdersApp.getInstance().getAssets();
            // The keystore is read from the application's assets, so the filename is relative to
            // the assets folder.
            InputStream is = assetsManager.open(keystoreFileName);
            KeyStoreManager keystoreManager = new KeyStoreManager(keystoreType);
            return keystoreManager.readKeystore(is, keystorePassword);
        } catch (Exception e) {
            throw new RuntimeException("Error loading keystore", e);
        }
    }
    
    /**
     * Builds a keystore of the default type holding every listed certificate, in the given order.
     * One missing or unparsable file aborts the whole load.
     */
    private static KeyStore loadTrustStore(String[] certificateFilenames) {
        AssetManager assetsManager = GirdersApp.getInstance().getAssets();
        // Sized to the number of filenames, since each file must yield exactly one certificate.
        List<Certificate> certificates = new ArrayList<Certificate>(certificateFilenames.length);
        for (String certificateFilename : certificateFilenames) {
            try {
                // ACCESS_BUFFER asks the asset manager to make the whole file available at once,
                // which suits a short, complete parse.
                InputStream is = assetsManager.open(certificateFilename, AssetManager.ACCESS_BUFFER);
                Certificate certificate = KeyStoreManager.loadX509Certificate(is);
                certificates.add(certificate);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Certificate[] certificatesArray = certificates.toArray(new Certificate[certificates.size()]);
        try {
            KeyStoreManager keyStoreManager = new KeyStoreManager(KeyStore.getDefaultType());
            return keyStoreManager.generateKeystore(certificatesArray);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Splits on ';'. For example "a.cer;b.cer" gives two names. Without a ';' the whole string is
     * one name. Names are not trimmed, so "a.cer; b.cer" yields " b.cer".
     */
    private static String[] splitFilenames(String serverCertificatesFilenames) {
        if (serverCertificatesFilenames.contains(";")) {
            return serverCertificatesFilenames.split(";");
        }
        return new String[] { serverCertificatesFilenames };
    }
    
    /**
     * Lets one static call return both the keystore and the password used to open it.
     */
    private static final class KeyStoreAndPassword {
        
        private final KeyStore keystore;
        private final String password;
        
        public KeyStoreAndPassword(KeyStore keystore, String password) {
            this.keystore = keystore;
            this.password = password;
        }
    }
}
