package com.albedor.android.girders.core.network.http;

import android.util.Base64;
import android.util.Log;

import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionConfig;
import com.albedor.android.girders.core.encryption.EncryptionException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Framework configuration object.
 */
public final class HttpConfiguration extends RequestConfiguration {
    
    private static final String LOG_TAG = HttpConfiguration.class.getSimpleName();
    private static final byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
    private final int maxConnectionsPerRoute;
    private final int maxConnectionsTotal;
    private final int connectionTimeout;
    private final int socketTimeout;
    private final boolean supportEncodedStreams;
    private final boolean handleRedirections;
    private final String charset;
    private final String manifestURI;
    private final String bundledResourcesPath;
    private final String localMappingFile;
    private final String diskCacheStorageFileDir;
    private final long diskCacheMaxStorageInBytes;
    private final boolean enableClientCertificate;
    private final String keystoreFilename;
    private final String keystoreType;
    private final String keystorePassword;
    private final boolean enableServerTrust;
    private final String serverCertificates;
    private final boolean enableHttpAuthentication;
    private final List<AuthCredentials> authCredentials = new ArrayList<AuthCredentials>();
    
    /**
     * Every key read here must be present; the defaults from from(...) supply any key the caller's
     * config lacks, and a missing key throws a ConfigException.
     */
    private HttpConfiguration(Config httpConfiguration) {
        maxConnectionsPerRoute = httpConfiguration.getInt("maxConnectionsPerRoute");
        maxConnectionsTotal = httpConfiguration.getInt("maxConnectionsTotal");
        connectionTimeout = httpConfiguration.getInt("connectionTimeout");
        socketTimeout = httpConfiguration.getInt("socketTimeout");
        supportEncodedStreams = httpConfiguration.getBoolean("supportEncodedStreams");
        handleRedirections = httpConfiguration.getBoolean("handleRedirections");
        charset = httpConfiguration.getString("charset");
        
        setHandleHttpErrors(httpConfiguration.getBoolean("handleHttpErrors"));
        setEnableXmlSupport(httpConfiguration.getBoolean("enableXmlSupport"));
        setEnableLocalResourceSupport(httpConfiguration.getBoolean("enableLocalResourceSupport"));
        setEnableJsonSupport(httpConfiguration.getBoolean("enableJsonSupport"));
        setEnableCacheSupport(httpConfiguration.getBoolean("enableCacheSupport"));
        setEnableOfflineResourcesSupport(httpConfiguration.getBoolean("enableOfflineResourcesSupport"));
        // Offline resource settings are read from a nested block, so they must sit under
        // "offlineResources" and not at the top level.
        Config offlineResources = httpConfiguration.getConfig("offlineResources");
        manifestURI = offlineResources.getString("manifestURI");
        bundledResourcesPath = offlineResources.getString("bundledResourcesPath");
        localMappingFile = offlineResources.getString("localMappingFile");
        diskCacheStorageFileDir = offlineResources.getString("diskCacheStorageFileDir");
        diskCacheMaxStorageInBytes = offlineResources.getLong("diskCacheMaxStorageInBytes");
        
        enableClientCertificate = httpConfiguration.getBoolean("enableClientCertificate");
        keystoreFilename = httpConfiguration.getString("keystoreFilename");
        keystoreType = httpConfiguration.getString("keystoreType");
        keystorePassword = httpConfiguration.getString("keystorePassword");
        enableServerTrust = httpConfiguration.getBoolean("enableServerTrust");
        serverCertificates = httpConfiguration.getString("serverCertificates");
        enableHttpAuthentication = httpConfiguration.getBoolean("enableHttpAuthentication");
        // Each entry is read as a map of string values; an unquoted port number is read as a number.
        List<Map<String, String>> authentications =
                (List<Map<String, String>>) (List) httpConfiguration.getAnyRefList("authentications");
        for (Map<String, String> authentication : authentications) {
            String url = authentication.get("url");
            Object portValue = ((Map) authentication).get("port");
            String port = portValue != null ? portValue.toString() : null;
            String username = authentication.get("username");
            // try to get the encrypted password first
            // fallback is a normal clear text password
            String password = null;
            try {
                String passwordObfuscated = authentication.get("passwordObfuscated");
                if (passwordObfuscated != null) {
                    password = decrypt(passwordObfuscated);
                }
            } catch (ConfigException.Missing e) {
                Log.v(LOG_TAG, "Missing configuration.", e);
            }
            // Both keys may be missing, and then the credentials carry a null password.
            if (password == null) {
                password = authentication.get("password");
            }
            AuthCredentials authCredentials = new AuthCredentials(url, port, username, password);
            // Entries keep the order of the "authentications" list, and duplicates are kept as
            // separate entries.
            this.authCredentials.add(authCredentials);
        }
    }
    
    /**
     * Creates a <code>HttpConfiguration</code> from a <code>Config</code> instance. The <code>Config</code> can
     * be <code>null</code> if you want to use the default configuration
     * @param config the configuration to apply or <code>null</code> to use default configuration
     * @return a new <code>HttpConfiguration</code> instance
     */
    public static HttpConfiguration from(Config config) {
        // The caller's config wins key by key; the bundled defaults fill every key it leaves out.
        // A null config means the defaults alone.
        Config baseConfig = ConfigurationFactory.load().getConfig("core.http.default-http-config");
        if (config != null) {
            config = config.withFallback(baseConfig);
        } else {
            config = baseConfig;
        }
        return new HttpConfiguration(config);
    }
    
    /**
     * Gets the max connections per route.
     * @return max connections per route
     */
    public int getMaxConnectionsPerRoute() {
        return maxConnectionsPerRoute;
    }
    
    /**
     * Gets the max total connections.
     * @return total connections
     */
    public int getMaxConnectionsTotal() {
        return maxConnectionsTotal;
    }
    
    /**
     * Gets the max connection timeout.
     * @return the connection timeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
    
    /**
     * Gets the max socket timeout.
     * @return the socket timeout
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }
    
    /**
     * Whether to support or not compressed streams.
     * @return <code>true</code> if you want support for compressed streams
     */
    public boolean getSupportEncodedStreams() {
        return supportEncodedStreams;
    }
    
    /**
     * Use Custom redirect handler
     * @return <code>true</code> if you want to use a Custom redirect
     */
    public boolean getHandleRedirections() {
        return handleRedirections;
    }
    
    /**
     * Gets the charset used for read / write any text data.
     * @return the charset to use
     */
    public String getCharset() {
        return charset;
    }
    
    /**
     * Gets the location of the manifestURI asset file which should be used for offline/online communication.
     * @return the manifest URI
     */
    public String getManifestURI() {
        return manifestURI;
    }
    
    /**
     * Gets the location of the bundledResourcesPath asset file which should be used for offline communication.
     * @return the resource path
     */
    public String getBundledResourcesPath() {
        return bundledResourcesPath;
    }
    
    /**
     * Gets the location of the localMappingFile asset file which should be used for special rest entry mappings.
     * @return the local mapping files
     */
    public String getLocalMappingFile() {
        return localMappingFile;
    }
    
    /**
     * Gets the path where to store disk cache files.
     * @return the path for disk cache files
     */
    public String getDiskCacheStorageFileDir() {
        return diskCacheStorageFileDir;
    }
    
    /**
     * Gets the maximum storage space to be used.
     * @return the maximum disk cache storage space in bytes
     */
    public long getDiskCacheMaxStorageInBytes() {
        return diskCacheMaxStorageInBytes;
    }
    
    /**
     * Whether to use client certificates or not.
     * @return true if client certificates should be used, false otherwise.
     */
    public boolean getEnableClientCertificate() {
        return enableClientCertificate;
    }
    
    /**
     * Gets the filename of the keystore which contains the client certificate to be used.
     * @return the filename of the keystore.
     */
    public String getKeystoreFilename() {
        return keystoreFilename;
    }
    
    /**
     * Gets the type of the keystore to be used.
     * @return the keystore type.
     */
    public String getKeystoreType() {
        return keystoreType;
    }
    
    /**
     * Gets the password for the keystore.
     * @return the keystore password
     */
    public String getKeystorePassword() {
        // This is the stored, still-encoded value; use getDecryptedKeystorePassword() for the
        // clear text.
        return keystorePassword;
    }
    
    /**
     * Gets the password for the keystore in clear text.
     * @return the decrypted keystore password
     */
    public String getDecryptedKeystorePassword() {
        // Throws a RuntimeException if the stored value is not valid Base64 or will not decrypt; a
        // null stored password is not handled here.
        String keystorePassword = getKeystorePassword();
        return decrypt(keystorePassword);
    }
    
    /**
     * Whether to enable server trust.
     * @return <code>true</code> if server trust should be enabled
     */
    public boolean getEnableServerTrust() {
        return enableServerTrust;
    }
    
    /**
     * Gets the asset filenames of the server certificates used for server trust, separated by ';'.
     * @return the server certificate filenames for server trust
     */
    public String getServerCertificates() {
        return serverCertificates;
    }
    
    /**
     * Whether enable http authentication.
     * @return <code>true</code> if http authentication should be enabled
     */
    public boolean getEnableHttpAuthentication() {
        return enableHttpAuthentication;
    }
    
    /**
     * Gets a list of authentications to be used for specific URLs.
     * @return a list with {@link AuthCredentials} instances
     */
    public List<AuthCredentials> getAuthCredentials() {
        // Returns the live internal list, so changes made by a caller change this configuration.
        return authCredentials;
    }
    
    /**
     * Expects Base64 without line breaks, then decrypts it with AES using the built-in key and
     * reads the result as UTF-8.
     */
    private static String decrypt(String encryptedKeystorePassword) {
        byte[] encyrpted = Base64.decode(encryptedKeystorePassword, Base64.NO_WRAP);
        Encryption encryption = new Encryption(EncryptionConfig.getDefault().withCipher("AES"));
        try {
            byte[] decrypted = encryption.decrypt(encyrpted, KEY);
            return new String(decrypted, Charset.forName("UTF-8"));
        } catch (EncryptionException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A class to hold necessary credentials.
     */
    public static class AuthCredentials implements Serializable {
        /**
         * Fixed so that serialized credentials stay readable after the class changes.
         */
        private static final long serialVersionUID = 8787758200407167872L;
        private final String url;
        /**
         * The port is kept as the configured string and is not parsed or validated here.
         */
        private final String port;
        private final String username;
        private final String password;
        
        /**
         * Constructor.
         * @param url the URL for which authentication should be applied
         * @param port the port
         * @param username the username
         * @param password the password
         */
        public AuthCredentials(String url, String port, String username, String password) {
            this.url = url;
            this.port = port;
            this.username = username;
            this.password = password;
        }
        
        /**
         * Gets the the URL for which authentication should be applied.
         * @return the URL
         */
        public String getUrl() {
            return url;
        }
        
        /**
         * Returns the port number for which authentication should be applied.
         * @return the port number
         */
        public String getPort() {
            return port;
        }
        
        /**
         * Gets the username.
         * @return username	 the username
         */
        public String getUsername() {
            return username;
        }
        
        /**
         * Gets the password.
         * @return password  the password
         */
        public String getPassword() {
            return password;
        }
    }
}
