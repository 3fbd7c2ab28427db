/*
 * Sustituto del TV: el TV es un dispositivo y no se reconstruye aquí. Este
 * programa, solo con el JDK, habla en esta máquina el protocolo de mando
 * remoto v2 (../shared/protocol.md) para que la app y sus pruebas tengan con
 * quién hablar. Se arranca con
 *
 *     java stubs/tv/StandInTv.java [dirección]
 *
 * y escucha en 127.0.0.1 (o en la dirección dada), puertos 6467
 * (emparejamiento) y 6466 (mando). Imprime el código que un TV mostraría en
 * pantalla y cada tecla o enlace que recibe.
 */
package tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StandInTv {

    /** El código que el TV muestra en pantalla durante el emparejamiento. */
    public volatile String code;
    /** Lo recibido en la sesión de mando: "key CÓDIGO DIRECCIÓN" o "app ENLACE". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final String address;
    private final SecureRandom random = new SecureRandom();
    /**
     * Paired certificates are kept only in memory, and start() makes a new key pair each time, so
     * every pairing is lost when the program ends, unlike a TV that keeps its paired remotes and
     * its own certificate.
     */
    private final Set<Certificate> paired = ConcurrentHashMap.newKeySet();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private KeyManager[] keyManagers;
    private X509Certificate own;

    public static void main(String[] args) throws Exception {
        new StandInTv(args.length > 0 ? args[0] : "127.0.0.1").start();
    }

    public StandInTv(String address) {
        this.address = address;
    }

    public void start() throws Exception {
        // Clave RSA y certificado autofirmado propios, con keytool, en un PKCS12 temporal.
        File store = File.createTempFile("standin-tv", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "tv",
                "-dname", "CN=tv", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool falló");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        store.delete();
        own = (X509Certificate) keys.getCertificate("tv");
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        keyManagers = factory.getKeyManagers();

        listen(6467, false);
        listen(6466, true);
        System.out.println("TV: escuchando en " + address + ", puertos 6467 y 6466");
    }

    /** Cierra los puertos y las conexiones abiertas, como un TV que se apaga. */
    public void stop() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void listen(int port, boolean session) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, new TrustManager[]{new Trust(session)}, random);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 10, InetAddress.getByName(address));
        server.setNeedClientAuth(true);
        open.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    open.add(socket);
                    new Thread(() -> serve(socket, session)).start();
                } catch (IOException ignored) {
                    // Puerto cerrado con stop().
                }
            }
        }).start();
    }

    private void serve(SSLSocket socket, boolean session) {
        try {
            if (session) {
                remote(socket);
            } else {
                pair(socket);
            }
        } catch (Exception e) {
            System.out.println("TV: conexión terminada: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            open.remove(socket);
        }
    }

    /** Cualquiera puede emparejarse; a la sesión de mando solo entran los emparejados. */
    private final class Trust implements X509TrustManager {
        private final boolean pairedOnly;

        Trust(boolean pairedOnly) {
            this.pairedOnly = pairedOnly;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (pairedOnly && !paired.contains(chain[0])) {
                throw new CertificateException("cliente no emparejado");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    // ---------------------------------------------------------------------
    // Emparejamiento (puerto 6467)
    // ---------------------------------------------------------------------

    private void pair(SSLSocket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] encoding = concat(num(1, 3), num(2, 6)); // hexadecimal, 6 símbolos
        expect(in, out, 10);
        answer(out, 200, msg(11, text(1, "TV sustituto")));
        expect(in, out, 20);
        answer(out, 200, msg(20, msg(1, encoding), num(3, 1)));
        expect(in, out, 30);

        byte[] nonce = new byte[2];
        random.nextBytes(nonce);
        Certificate client = socket.getSession().getPeerCertificates()[0];
        byte[] hash = hash((RSAPublicKey) client.getPublicKey(), (RSAPublicKey) own.getPublicKey(), nonce);
        // Where a TV would show the code on its screen, this prints it and exposes it in the
        // public code field so that tests can type it.
        code = String.format("%02X%02X%02X", hash[0], nonce[0], nonce[1]);
        System.out.println("TV: código en pantalla " + code);
        answer(out, 200, msg(31));

        Object secret = field((byte[]) expect(in, out, 40), 1);
        if (!(secret instanceof byte[]) || !Arrays.equals((byte[]) secret, hash)) {
            System.out.println("TV: secreto incorrecto");
            answer(out, 402, new byte[0]);
            return;
        }
        paired.add(client);
        answer(out, 200, msg(41, msg(1, hash)));
        System.out.println("TV: cliente emparejado");
    }

    /** Lee un mensaje de emparejamiento; si no trae la versión 2 y el campo pedido, responde 400. */
    private static Object expect(InputStream in, OutputStream out, int number) throws IOException {
        byte[] message = read(in);
        Object value = field(message, number);
        if (!Long.valueOf(2).equals(field(message, 1)) || value == null) {
            answer(out, 400, new byte[0]);
            throw new ProtocolException("se esperaba el campo " + number);
        }
        return value;
    }

    private static void answer(OutputStream out, int status, byte[] message) throws IOException {
        write(out, concat(num(1, 2), num(2, status), message));
    }

    private static byte[] hash(RSAPublicKey client, RSAPublicKey tv, byte[] nonce) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (BigInteger number : new BigInteger[]{
                client.getModulus(), client.getPublicExponent(), tv.getModulus(), tv.getPublicExponent()}) {
            byte[] bytes = number.toByteArray();
            sha.update(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
        }
        sha.update(nonce);
        return sha.digest();
    }

    // ---------------------------------------------------------------------
    // Sesión de mando (puerto 6466)
    // ---------------------------------------------------------------------

    private void remote(SSLSocket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        socket.startHandshake(); // aquí se rechaza a un cliente sin emparejar
        write(out, msg(1, num(1, 622)));
        require(read(in), 1, "configure");
        write(out, msg(2, num(1, 622)));
        require(read(in), 2, "set_active");
        long ping = random.nextInt(1 << 20);
        write(out, msg(40, num(1, 1))); // start: la app lo lee y lo ignora
        write(out, msg(8, num(1, ping)));
        System.out.println("TV: mando conectado");
        while (true) {
            byte[] message = read(in);
            Object pong = field(message, 9);
            Object key = field(message, 10);
            Object app = field(message, 90);
            if (pong != null && !Long.valueOf(ping).equals(field((byte[]) pong, 1))) {
                throw new ProtocolException("ping_response sin el valor pedido");
            }
            String event = key != null ? "key " + field((byte[]) key, 1) + " " + field((byte[]) key, 2)
                    : app != null ? "app " + new String((byte[]) field((byte[]) app, 1), StandardCharsets.UTF_8)
                    : null;
            if (event != null) {
                received.add(event);
                System.out.println("TV: " + event);
            }
        }
    }

    private static void require(byte[] message, int number, String name) throws IOException {
        if (field(message, number) == null) {
            throw new ProtocolException("se esperaba " + name);
        }
    }

    // ---------------------------------------------------------------------
    // Protobuf a mano
    // ---------------------------------------------------------------------

    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; (value & ~0x7FL) != 0; value >>>= 7) {
            out.write((int) (value & 0x7F) | 0x80);
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static long readVarint(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0, b = 0x80; b >= 0x80; shift += 7) {
            b = in.read();
            if (b < 0) {
                throw new IOException("conexión cerrada");
            }
            value |= (long) (b & 0x7F) << shift;
        }
        return value;
    }

    private static byte[] num(int number, long value) {
        return concat(varint(number << 3), varint(value));
    }

    private static byte[] msg(int number, byte[]... parts) {
        byte[] value = concat(parts);
        return concat(varint(number << 3 | 2), varint(value.length), value);
    }

    private static byte[] text(int number, String value) {
        return msg(number, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Primer campo con ese número: Long si es varint, byte[] si va con longitud, o null. */
    private static Object field(byte[] message, int number) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        while (in.available() > 0) {
            long key = readVarint(in);
            int type = (int) key & 7;
            Object value;
            if (type == 0) {
                value = readVarint(in);
            } else {
                byte[] bytes = new byte[type == 2 ? (int) readVarint(in) : type == 1 ? 8 : 4];
                in.readFully(bytes);
                value = bytes;
            }
            if (key >>> 3 == number) {
                return value;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        byte[] message = new byte[(int) readVarint(in)];
        new DataInputStream(in).readFully(message);
        return message;
    }

    private static void write(OutputStream out, byte[] message) throws IOException {
        out.write(concat(varint(message.length), message));
        out.flush();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
