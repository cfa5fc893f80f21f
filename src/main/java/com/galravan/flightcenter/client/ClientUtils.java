/*
 * Builds OkHttp clients and caches them in static state: one client for direct connections and one
 * for each distinct Proxy. Every client is limited to a TLS 1.2 modern spec, with compatible-TLS
 * and cleartext fallbacks. getClient assembles each client and, on Android 7.1 and older, calls
 * trustMe, which parses the PEM certificates embedded in this class with an X.509
 * CertificateFactory and installs them alongside the platform roots. getDeviceId supplies a device
 * identifier, preferring a stored one, then the platform ANDROID_ID, then a random value.
 */
package com.galravan.flightcenter.client;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galravan.flightcenter.Settings;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;

public class ClientUtils {

    public static final int CONNECT_TIMEOUT = 8000;
    private static final String TAG = "ClientUtils";

    /**
     * Media type for JSON request bodies sent through these clients, declaring UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Cached client for direct connections; null until the first getClient(null) call, then reused
     * for the life of the process.
     */
    private static OkHttpClient plainClient = null;
    /**
     * Clients keyed by Proxy; lookups use Proxy.equals, which compares type and address, so two
     * equal Proxy objects share one client.
     */
    private static final Map<Proxy, OkHttpClient> proxyClients = new HashMap<>();

    /**
     * Private constructor: the class is used only through its static members.
     */
    private ClientUtils() {

    }

    /**
     * For API levels below 22, sets a TLS 1.2 context wrapped in Tls12SocketFactory as the
     * builder's socket factory, and sets the same three connection specs that getClient uses; on
     * 22 and up the builder passes through untouched. Any failure is logged and the builder is
     * still returned, keeping whatever settings were applied before the failing step.
     */
    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                Log.i(TAG, "Setting TLS 1.2 for build version " + Build.VERSION.SDK_INT);
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception e) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }

        return builder;
    }

    /**
     * Returns the cached client for this proxy if there is one, otherwise builds, caches and
     * returns a new one; null means a direct connection. Example: two calls with null return the
     * same instance, while a first call with an HTTP proxy builds a second client stored under
     * that proxy.
     */
    public static OkHttpClient getClient(Proxy proxy) {
        if (proxy == null && plainClient != null) {
            return plainClient;
        } else if (proxy != null) {
            if (proxyClients.containsKey(proxy)) {
                return proxyClients.get(proxy);
            }
        }

        // First spec: the modern TLS cipher suites, narrowed to TLS 1.2 only.
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build();

        // OkHttp tries the TLS specs in list order, moving to COMPATIBLE_TLS when a handshake with
        // the first fails; CLEARTEXT must be in the list for plain http URLs to be allowed at all.
        List<ConnectionSpec> specs = new ArrayList<>();
        specs.add(cs);
        specs.add(ConnectionSpec.COMPATIBLE_TLS);
        specs.add(ConnectionSpec.CLEARTEXT);

        // Starts from a fresh OkHttpClient's defaults, so each built client gets its own
        // connection pool and dispatcher.
        OkHttpClient.Builder builder = new OkHttpClient()
                .newBuilder()
    .connectionSpecs(specs);

        if (proxy != null) {
            builder.proxy(proxy);
        }
        // Certificate setup errors are logged, not thrown: the client is still built with the
        // trust it had before trustMe, and callers never see these exceptions.
        try {
            trustMe(builder);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding", e);
        } catch (CertificateException e) {
            Log.e(TAG, "Certificate exception", e);
        }
        // The client is cached even when trustMe failed, so certificate setup is not attempted
        // again for that proxy key during this process.
        OkHttpClient client = builder.build();
        if (proxy == null) {
            plainClient = client;
        } else {
            proxyClients.put(proxy, client);
        }
        return client;
    }

    /**
     * Resolves a device id in three steps: a non-null id from Settings.getDeviceId wins; otherwise
     * ANDROID_ID is used if it has at least 16 characters; otherwise a random 64-bit value in hex.
     * The random value is not stored here, so each such call gives a new one. Long.toHexString
     * drops leading zeros, so the result can be shorter than 16 characters; for example, 255
     * prints as ff.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.getDeviceId(context);
        if (deviceId != null) {
            return deviceId;
        }
        String androidId = android.provider.Settings.Secure
                .getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A null id or one under 16 characters is rejected; exactly 16 characters passes.
        if (androidId == null || androidId.length() < 16) {
            return Long.toHexString(new Random().nextLong());
        }
        return androidId;
    }

    /**
     * Parses the PEM text below into an X.509 certificate that trustMe adds as an extra trusted
     * certificate; throws CertificateException if the text does not parse.
     */
    private static Certificate openStreetMapCert() throws CertificateException {
        String intermediateCABuilder = "-----BEGIN CERTIFICATE-----\n" +
                "MIIEjzCCA3egAwIBAgIQfCoMIT/GVVNFyR8ZH7hO+jANBgkqhkiG9w0BAQsFADBM\n" +
                "MSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEGA1UEChMKR2xv\n" +
                "YmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjAeFw0yMjA0MjAxMjAwMDBaFw0y\n" +
                "NTA0MjAwMDAwMDBaMFgxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9iYWxTaWdu\n" +
                "IG52LXNhMS4wLAYDVQQDEyVHbG9iYWxTaWduIEF0bGFzIFIzIERWIFRMUyBDQSAy\n" +
                "MDIyIFEzMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuKh6ZjxOZpzO\n" +
                "N6VUNU02x5nTqCc28i/G1Rg+6QndBdbXLDQyfAhjSdEQN+V4XRFizm37Lz83lNuP\n" +
                "ezDpXizZVT+y27mgtWA3i6QGMjVQpAmvCkX/qB+bZY7dSuBAoeNjN1iQ3XU7/A4c\n" +
                "gkCYvXCxwUgUFDwES2nd1JwBpukh44IK/uSqvzSgjMvJeW4+XGpSnsTtK8Vp/lA8\n" +
                "k521/y0oqGwGbJ3Fr7JZ+1l3DXR6iISk1B3UuiAGzLUeSE50IRWGdcDMWtEFz1cW\n" +
                "ehMX7MJKrtUecqoiWoycgjLEEOZCbiGGaHyAIzA1072wXgopK/AUsRg32Vklw+c4\n" +
                "2enULTY1ZQIDAQABo4IBXzCCAVswDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQG\n" +
                "CCsGAQUFBwMBBggrBgEFBQcDAjASBgNVHRMBAf8ECDAGAQH/AgEAMB0GA1UdDgQW\n" +
                "BBT6kTljmvutECTlvrW52qvZxEZpqzAfBgNVHSMEGDAWgBSP8Et/qC5FJK5NUPpj\n" +
                "move4t0bvDB7BggrBgEFBQcBAQRvMG0wLgYIKwYBBQUHMAGGImh0dHA6Ly9vY3Nw\n" +
                "Mi5nbG9iYWxzaWduLmNvbS9yb290cjMwOwYIKwYBBQUHMAKGL2h0dHA6Ly9zZWN1\n" +
                "cmUuZ2xvYmFsc2lnbi5jb20vY2FjZXJ0L3Jvb3QtcjMuY3J0MDYGA1UdHwQvMC0w\n" +
                "K6ApoCeGJWh0dHA6Ly9jcmwuZ2xvYmFsc2lnbi5jb20vcm9vdC1yMy5jcmwwIQYD\n" +
                "VR0gBBowGDAIBgZngQwBAgEwDAYKKwYBBAGgMgoBAzANBgkqhkiG9w0BAQsFAAOC\n" +
                "AQEAFDMseeU/gsZwP9pZOKe7onasYRgFaFfZDfuKRrzxqOgMcAIdxi+X7TY+nlKG\n" +
                "L1xi2NVHQ5pz0Sslh59EtBTrJrwhR3QgvZ+kv7OAHU01fc25tdpV8pBQyLIXTg60\n" +
                "YYgpX0RdA39XkYHQ6zCu1SrsgiDOTtKwi5UCYXPYaTT0rWMOXOQgH6l97Y7lHAS7\n" +
                "Ip/HqSLKmT0Cp2foBi36BGu7SdJsmVdjbC3CYXjhILH79r/hgjk5PHvvfRqVSrJy\n" +
                "2lWQru3d4nCQfBrutTJaXc/W+kXyngEMMS+JhP4xYA/97qZbhNXHGOak+UAwKRge\n" +
                "/vxBtbkpBXWLYhpbIi6/5FlssA==\n" +
                "-----END CERTIFICATE-----";
        // PEM text is ASCII, so UTF-8 encoding gives the exact bytes the factory reads; the stream
        // wraps an in-memory array only.
        InputStream intermediateInputStream = new ByteArrayInputStream(intermediateCABuilder.getBytes(StandardCharsets.UTF_8));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(intermediateInputStream);
    }

    /**
     * Same parsing as openStreetMapCert, for a second embedded PEM certificate that trustMe also
     * trusts.
     */
    private static Certificate r3Cert() throws CertificateException {
        String intermediateCABuilder = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFFjCCAv6gAwIBAgIRAJErCErPDBinU/bWLiWnX1owDQYJKoZIhvcNAQELBQAw\n" +
                "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMjAwOTA0MDAwMDAw\n" +
                "WhcNMjUwOTE1MTYwMDAwWjAyMQswCQYDVQQGEwJVUzEWMBQGA1UEChMNTGV0J3Mg\n" +
                "RW5jcnlwdDELMAkGA1UEAxMCUjMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\n" +
                "AoIBAQC7AhUozPaglNMPEuyNVZLD+ILxmaZ6QoinXSaqtSu5xUyxr45r+XXIo9cP\n" +
                "R5QUVTVXjJ6oojkZ9YI8QqlObvU7wy7bjcCwXPNZOOftz2nwWgsbvsCUJCWH+jdx\n" +
                "sxPnHKzhm+/b5DtFUkWWqcFTzjTIUu61ru2P3mBw4qVUq7ZtDpelQDRrK9O8Zutm\n" +
                "NHz6a4uPVymZ+DAXXbpyb/uBxa3Shlg9F8fnCbvxK/eG3MHacV3URuPMrSXBiLxg\n" +
                "Z3Vms/EY96Jc5lP/Ooi2R6X/ExjqmAl3P51T+c8B5fWmcBcUr2Ok/5mzk53cU6cG\n" +
                "/kiFHaFpriV1uxPMUgP17VGhi9sVAgMBAAGjggEIMIIBBDAOBgNVHQ8BAf8EBAMC\n" +
                "AYYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMBMBIGA1UdEwEB/wQIMAYB\n" +
                "Af8CAQAwHQYDVR0OBBYEFBQusxe3WFbLrlAJQOYfr52LFMLGMB8GA1UdIwQYMBaA\n" +
                "FHm0WeZ7tuXkAXOACIjIGlj26ZtuMDIGCCsGAQUFBwEBBCYwJDAiBggrBgEFBQcw\n" +
                "AoYWaHR0cDovL3gxLmkubGVuY3Iub3JnLzAnBgNVHR8EIDAeMBygGqAYhhZodHRw\n" +
                "Oi8veDEuYy5sZW5jci5vcmcvMCIGA1UdIAQbMBkwCAYGZ4EMAQIBMA0GCysGAQQB\n" +
                "gt8TAQEBMA0GCSqGSIb3DQEBCwUAA4ICAQCFyk5HPqP3hUSFvNVneLKYY611TR6W\n" +
                "PTNlclQtgaDqw+34IL9fzLdwALduO/ZelN7kIJ+m74uyA+eitRY8kc607TkC53wl\n" +
                "ikfmZW4/RvTZ8M6UK+5UzhK8jCdLuMGYL6KvzXGRSgi3yLgjewQtCPkIVz6D2QQz\n" +
                "CkcheAmCJ8MqyJu5zlzyZMjAvnnAT45tRAxekrsu94sQ4egdRCnbWSDtY7kh+BIm\n" +
                "lJNXoB1lBMEKIq4QDUOXoRgffuDghje1WrG9ML+Hbisq/yFOGwXD9RiX8F6sw6W4\n" +
                "avAuvDszue5L3sz85K+EC4Y/wFVDNvZo4TYXao6Z0f+lQKc0t8DQYzk1OXVu8rp2\n" +
                "yJMC6alLbBfODALZvYH7n7do1AZls4I9d1P4jnkDrQoxB3UqQ9hVl3LEKQ73xF1O\n" +
                "yK5GhDDX8oVfGKF5u+decIsH4YaTw7mP3GFxJSqv3+0lUFJoi5Lc5da149p90Ids\n" +
                "hCExroL1+7mryIkXPeFM5TgO9r0rvZaBFOvV2z0gp35Z0+L4WPlbuEjN/lxPFin+\n" +
                "HlUjr8gRsI3qfJOQFy/9rKIJR0Y/8Omwt/8oTWgy1mdeHmmjk7j1nYsvC9JSQ6Zv\n" +
                "MldlTTKB3zhThV1+XWYp6rjd5JW1zbVWEkLNxE7GJThEUG3szgBVGP7pSWTUTsqX\n" +
                "nLRbwHOoq7hHwg==\n" +
                "-----END CERTIFICATE-----";
        InputStream intermediateInputStream = new ByteArrayInputStream(intermediateCABuilder.getBytes(StandardCharsets.UTF_8));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(intermediateInputStream);
    }

    // On older Android versions, adds the bundled ISRG Root X1 and intermediate certificates to the platform trust
    private static void trustMe(OkHttpClient.Builder builder) throws UnsupportedEncodingException, CertificateException {
        // Only API 25 and below get the extra certificates; newer devices keep OkHttp's default
        // trust.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            String trustedCertificate = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                    "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                    "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                    "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                    "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                    "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                    "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                    "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                    "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                    "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                    "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                    "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                    "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                    "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                    "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                    "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                    "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                    "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                    "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                    "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                    "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                    "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                    "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                    "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                    "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                    "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                    "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                    "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                    "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                    "-----END CERTIFICATE-----";

            // A malformed PEM makes generateCertificate throw CertificateException, which reaches
            // getClient before the socket factory is changed.
            CertificateFactory cf = null;
            InputStream trustedCertificateIS = new ByteArrayInputStream(trustedCertificate.getBytes(StandardCharsets.UTF_8));
            Certificate x1CA = null;
            cf = CertificateFactory.getInstance("X.509");
            x1CA = cf.generateCertificate(trustedCertificateIS);

            // Trusts the three embedded certificates in addition to the platform's own roots, not
            // instead of them, so chains ending in either set are accepted. The casts hold because
            // an X.509 factory produces X509Certificate objects.
            HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                    .addTrustedCertificate((X509Certificate) x1CA)
                    .addTrustedCertificate((X509Certificate) openStreetMapCert())
                    .addTrustedCertificate((X509Certificate) r3Cert())
                    .addPlatformTrustedCertificates()
                    .build();

            // The socket factory and trust manager come from the same HandshakeCertificates, so
            // OkHttp checks chains against exactly this combined set.
            builder.sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager());
            Log.i(TAG, "Added X1 certificate root");
        }
    }

}
