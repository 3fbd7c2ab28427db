/*
 * Builds and keeps a client TLS identity: a 2048-bit RSA key and a self-signed X.509 certificate
 * encoded by hand in DER, stored as two files in the app's files directory and reloaded on later
 * runs. get() first returns the cached instance, then tries to load both files, and otherwise
 * generates a key pair, signs a certificate through selfSigned(), and writes both files.
 * sslContext() wraps the key and certificate in a key manager that offers them for every client
 * alias query, and caches the context per instance. The DER helpers nest: selfSigned uses name(),
 * time() and seq(), and each of these ends in tlv().
 */
package com.belnono.remote;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Identidad TLS del cliente: una clave RSA y su certificado X.509 autofirmado,
 * generados la primera vez y persistidos en el almacenamiento interno.
 *
 * El certificado se construye a mano (DER) con SHA256withRSA. No lleva extensiones.
 */
final class Identity {

    // sha256WithRSAEncryption 1.2.840.113549.1.1.11 y el atributo
    // commonName 2.5.4.3, en DER.
    private static final byte[] OID_SHA256_RSA = {
            0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B
    };
    private static final byte[] OID_CN = {0x55, 0x04, 0x03};

    /**
     * Process-wide cache filled by get(); it is guarded by the class lock because get is static
     * synchronized.
     */
    private static Identity instance;

    final PrivateKey key;
    final X509Certificate cert;
    /**
     * Built lazily by sslContext() and reused afterwards; it is guarded by the instance lock.
     */
    private SSLContext ssl;

    private Identity(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    /** Obtiene (o crea) la identidad, reutilizada entre llamadas. */
    static synchronized Identity get(Context context) throws Exception {
        if (instance != null) {
            return instance;
        }
        File keyFile = new File(context.getFilesDir(), "client.key");
        File certFile = new File(context.getFilesDir(), "client.crt");
        // Both files must exist; if only one does, a fresh identity is generated and both files
        // are overwritten.
        if (keyFile.exists() && certFile.exists()) {
            try {
                // The key file holds the PKCS#8 bytes that getEncoded() returns for an RSA private
                // key, so they parse back with this spec.
                PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(read(keyFile)));
                X509Certificate cert = (X509Certificate) CertificateFactory
                        .getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(read(certFile)));
                return instance = new Identity(key, cert);
            } catch (Exception ignored) {
                // Identidad corrupta: se regenera.
            }
        }

        // Reached on the first run, or when parsing either stored file threw.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();

        // Parsing the freshly built DER before anything is written means an encoding error throws
        // here and leaves the files on disk untouched.
        byte[] certDer = selfSigned(pair);
        X509Certificate cert = (X509Certificate) CertificateFactory
                .getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certDer));

        // The instance is cached only after both writes succeed; an IOException reaches the caller
        // with instance still null, so the next call starts over.
        write(keyFile, pair.getPrivate().getEncoded());
        write(certFile, certDer);
        return instance = new Identity(pair.getPrivate(), cert);
    }

    private static byte[] read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies 4 KB at a time until read() reports end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Contexto TLS con esta identidad de cliente y sin validación de servidor. */
    synchronized SSLContext sslContext() throws Exception {
        if (ssl != null) {
            return ssl;
        }
        // The chain holds only the self-signed certificate, because there is no issuer above it.
        final X509Certificate[] chain = new X509Certificate[]{cert};
        // One fixed alias: every alias query returns it, and the chain and key lookups ignore the
        // alias they are given, so the server always receives this certificate whatever issuers it
        // lists.
        final String alias = "c";

        X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            @Override
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return alias;
            }

            @Override
            public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
                return alias;
            }

            @Override
            public X509Certificate[] getCertificateChain(String requestedAlias) {
                return chain;
            }

            @Override
            public PrivateKey getPrivateKey(String requestedAlias) {
                return key;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null; // nunca somos servidor
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }
        };

        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager}, new SecureRandom());
        // Stored only after init succeeds, so a failed init is attempted again on the next call.
        ssl = context;
        return context;
    }

    // ---------------------------------------------------------------------
    // Construcción del certificado X.509 autofirmado, en DER.
    // ---------------------------------------------------------------------

    private static byte[] selfSigned(KeyPair pair) throws Exception {
        // AlgorithmIdentifier: the signature OID followed by an explicit DER NULL (05 00) as its
        // parameters. The same bytes go inside the signed part and after it, and X.509 requires
        // these two copies to match.
        byte[] algorithm = seq(tlv(0x06, OID_SHA256_RSA), new byte[]{0x05, 0x00});
        // Issuer and subject are the same name, which is what makes the certificate self-signed.
        byte[] name = name("atvremote");

        // Validity starts one day back, so a peer whose clock lags by up to a day already sees the
        // certificate as valid. The end is a fixed literal parsed in UTC.
        byte[] validity = seq(time(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)),
                time(new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US) {{
                    setTimeZone(TimeZone.getTimeZone("UTC"));
                }}.parse("491231235959Z")));

        // 63 random bits give 0 to 2^63-1, and adding one makes the value positive and nonzero. At
        // the maximum of 2^63, toByteArray() gives 9 bytes with a leading 00, so the DER INTEGER
        // still reads as positive.
        BigInteger serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);

        // Context tag [0] explicitly wraps an INTEGER that stores the version minus one.
        byte[] version = tlv(0xA0, tlv(0x02, new byte[]{0x02})); // v3
        // TBSCertificate fields follow the order fixed by X.509: version, serial, signature
        // algorithm, issuer, validity, subject, and public key info. getEncoded() on an RSA public
        // key already yields a SubjectPublicKeyInfo SEQUENCE, so it is appended unchanged.
        byte[] tbs = seq(version, tlv(0x02, serial.toByteArray()), algorithm,
                name /* emisor */, validity, name /* sujeto */, pair.getPublic().getEncoded());

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pair.getPrivate());
        sig.update(tbs);
        byte[] signature = sig.sign();

        // The first byte stays zero from array initialisation, and the signature follows it. A
        // 2048-bit key signs to 256 bytes, so the BIT STRING holds 257 bytes and tlv() writes the
        // length as 82 01 01.
        byte[] signatureBits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, signatureBits, 1, signature.length); // 0 bits sin usar
        return seq(tbs, algorithm, tlv(0x03, signatureBits));
    }

    private static byte[] name(String commonName) throws Exception {
        // A Name is a SEQUENCE holding one RDN SET (tag 0x31), which holds one attribute: the
        // commonName OID and a UTF8String (tag 0x0C) value.
        return seq(tlv(0x31, seq(tlv(0x06, OID_CN), tlv(0x0C, commonName.getBytes("UTF-8")))));
    }

    private static byte[] time(Date date) throws Exception {
        // UTCTime (tag 0x17) in the form YYMMDDhhmmssZ. The formatter is forced to UTC so that the
        // trailing Z is accurate.
        return tlv(0x17, new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(date).getBytes("US-ASCII"));
    }

    /**
     * Each part must already be a complete TLV; they are concatenated and wrapped in a SEQUENCE
     * (tag 0x30).
     */
    private static byte[] seq(byte[]... parts) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            inner.write(part, 0, part.length);
        }
        return tlv(0x30, inner.toByteArray());
    }

    /**
     * DER definite length: short form below 128, 0x81 plus one byte below 256, otherwise 0x82 plus
     * two big-endian bytes, so values must stay under 65536 bytes. For example, 300 bytes are
     * encoded as 82 01 2C.
     */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
