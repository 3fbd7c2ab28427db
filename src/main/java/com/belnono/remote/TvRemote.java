package com.belnono.remote;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

/**
 * Conexión con el TV por el protocolo de mando remoto v2: emparejamiento por
 * código en el puerto 6467 y sesión de mando en el 6466, ambos por TLS con la
 * identidad de {@link Identity}.
 *
 * Cada mensaje es un protobuf precedido de su longitud en varint. Los mensajes
 * se construyen y se leen a mano, solo con los campos que se usan.
 */
final class TvRemote {

    interface Listener {
        /** 0 desconectado, 1 conectando, 2 conectado; {@code detail} explica una desconexión. */
        void onState(int state, String detail);

        /** El TV no conoce este teléfono: hay que vincularlo. */
        void onPairingNeeded(String host);
    }

    interface PairingCallback {
        void onCodeShown();

        void onPaired();

        /** {@code retry}: el código se puede volver a escribir en la misma conexión. */
        void onError(String message, boolean retry);
    }

    private static final int PAIRING_PORT = 6467;
    private static final int REMOTE_PORT = 6466;
    private static final int FEATURES = 622;
    private static final int DIRECTION_SHORT = 3;

    // Código hexadecimal (3) de 6 símbolos; rol de entrada (1).
    private static final byte[] ENCODING = concat(num(1, 3), num(2, 6));
    private static final int ROLE_INPUT = 1;

    // Escrituras y emparejamiento, en orden y fuera del hilo principal; uno
    // para toda la app, no uno por pantalla creada.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Solo se cambian en el hilo principal. Los identificadores descartan lo
    // que llega de conexiones ya sustituidas o canceladas.
    private int state;
    private int sessionId;
    private int pairingId;

    private Socket session;
    private SSLSocket pairing;

    TvRemote(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    int state() {
        return state;
    }

    // ---------------------------------------------------------------------
    // Sesión de mando (puerto 6466)
    // ---------------------------------------------------------------------

    void connect(String host) {
        int id;
        synchronized (this) {
            id = ++sessionId;
            close(session);
            session = null;
        }
        setState(1, null);
        new Thread(() -> run(host, id), "tv-remote").start();
    }

    void disconnect() {
        synchronized (this) {
            sessionId++;
            close(session);
            session = null;
        }
        if (state != 0) {
            setState(0, null);
        }
    }

    void sendKey(int keyCode) {
        send(msg(10, num(1, keyCode), num(2, DIRECTION_SHORT)));
    }

    void openApp(String url) {
        send(msg(90, text(1, url)));
    }

    private void send(byte[] message) {
        if (state != 2) {
            return;
        }
        Socket socket = session;
        WORKER.execute(() -> {
            try {
                write(socket.getOutputStream(), message);
            } catch (IOException e) {
                close(socket); // el hilo lector informa de la caída
            }
        });
    }

    private void run(String host, int id) {
        Socket socket = null;
        boolean greeted = false; // el TV ya envió su configure
        try {
            socket = open(host, REMOTE_PORT);
            synchronized (this) {
                if (id != sessionId) {
                    close(socket);
                    return;
                }
                session = socket;
            }
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] message = read(in);
                greeted = true;
                Object ping;
                if (field(message, 1) != null) {
                    write(out, msg(1, num(1, FEATURES), msg(2,
                            text(1, Build.MODEL), text(2, Build.MANUFACTURER), num(3, 1),
                            text(4, "1"), text(5, context.getPackageName()), text(6, "1"))));
                } else if (field(message, 2) != null) {
                    write(out, msg(2, num(1, FEATURES)));
                    report(id, 2, null, null);
                } else if ((ping = field(message, 8)) != null) {
                    Object value = field((byte[]) ping, 1);
                    write(out, msg(9, num(1, value != null ? (Long) value : 0)));
                }
                // Lo demás se lee y se ignora.
            }
        } catch (Exception e) {
            close(socket);
            if (socket != null && !greeted) {
                // Rechazado en el saludo TLS: el TV no conoce nuestro certificado.
                report(id, 0, null, host);
            } else {
                report(id, 0, describe(e, host), null);
            }
        }
    }

    private void setState(int newState, String detail) {
        state = newState;
        listener.onState(newState, detail);
    }

    /** Lleva un cambio de estado al hilo principal si la sesión sigue siendo la actual. */
    private void report(int id, int newState, String detail, String pairingHost) {
        handler.post(() -> {
            if (id == sessionId) {
                setState(newState, detail);
                if (pairingHost != null) {
                    listener.onPairingNeeded(pairingHost);
                }
            }
        });
    }

    // ---------------------------------------------------------------------
    // Emparejamiento (puerto 6467)
    // ---------------------------------------------------------------------

    void startPairing(String host, PairingCallback callback) {
        cancelPairing();
        int id = pairingId;
        WORKER.execute(() -> {
            SSLSocket socket = null;
            try {
                socket = open(host, PAIRING_PORT);
                synchronized (this) {
                    if (id != pairingId) {
                        close(socket);
                        return;
                    }
                    pairing = socket;
                }
                exchange(socket, msg(10, text(1, "atvremote"), text(2, Build.MODEL)), 11);
                exchange(socket, msg(20, msg(1, ENCODING), num(3, ROLE_INPUT)), 20);
                exchange(socket, msg(30, msg(1, ENCODING), num(2, ROLE_INPUT)), 31);
                post(id, callback::onCodeShown);
            } catch (Exception e) {
                close(socket);
                post(id, () -> callback.onError(describe(e, host), false));
            }
        });
    }

    void finishPairing(String code, PairingCallback callback) {
        int id = pairingId;
        WORKER.execute(() -> {
            SSLSocket socket;
            synchronized (this) {
                socket = pairing;
            }
            try {
                if (!code.matches("[0-9A-Fa-f]{6}")) {
                    post(id, () -> callback.onError(
                            "El código tiene 6 caracteres: cifras y letras de la A a la F.", true));
                    return;
                }
                int value = Integer.parseInt(code, 16);
                RSAPublicKey client = (RSAPublicKey) Identity.get(context).cert.getPublicKey();
                RSAPublicKey tv = (RSAPublicKey) socket.getSession()
                        .getPeerCertificates()[0].getPublicKey();
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(unsigned(client.getModulus()));
                sha.update(unsigned(client.getPublicExponent()));
                sha.update(unsigned(tv.getModulus()));
                sha.update(unsigned(tv.getPublicExponent()));
                sha.update(new byte[]{(byte) (value >> 8), (byte) value});
                byte[] hash = sha.digest();
                if (hash[0] != (byte) (value >> 16)) {
                    // El primer byte no cuadra: el código está mal escrito. El TV no se entera.
                    post(id, () -> callback.onError("El código no es correcto. Revísalo.", true));
                    return;
                }
                exchange(socket, msg(40, msg(1, hash)), 41);
                close(socket);
                post(id, callback::onPaired);
            } catch (Exception e) {
                close(socket);
                post(id, () -> callback.onError(describe(e, null), false));
            }
        });
    }

    void cancelPairing() {
        synchronized (this) {
            pairingId++;
            close(pairing);
            pairing = null;
        }
    }

    /** Envía un mensaje de emparejamiento y espera la respuesta con el campo {@code answer}. */
    private static void exchange(Socket socket, byte[] message, int answer) throws Exception {
        write(socket.getOutputStream(), concat(num(1, 2), num(2, 200), message));
        byte[] reply = read(socket.getInputStream());
        Object status = field(reply, 2);
        if (!Long.valueOf(200).equals(status)) {
            throw new ProtocolException(Long.valueOf(402).equals(status)
                    ? "El TV no aceptó el código." : "El TV rechazó la vinculación (" + status + ").");
        }
        if (field(reply, answer) == null) {
            throw new ProtocolException("Respuesta inesperada del TV.");
        }
    }

    private void post(int id, Runnable callback) {
        handler.post(() -> {
            if (id == pairingId) {
                callback.run();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Red
    // ---------------------------------------------------------------------

    private SSLSocket open(String host, int port) throws Exception {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), 5000);
        return (SSLSocket) Identity.get(context).sslContext().getSocketFactory()
                .createSocket(plain, host, port, true);
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Texto breve para el usuario según el fallo. */
    private static String describe(Exception e, String host) {
        if (e instanceof UnknownHostException) {
            return "No se encuentra " + host;
        }
        if (e instanceof SocketTimeoutException) {
            return host + " no responde";
        }
        if (e instanceof ConnectException) {
            return host + " rechaza la conexión";
        }
        if (e instanceof ProtocolException) {
            return e.getMessage();
        }
        return "Se perdió la conexión con el TV";
    }

    // ---------------------------------------------------------------------
    // Protobuf a mano: varint, campos y marcos con longitud
    // ---------------------------------------------------------------------

    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static long readVarint(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("fin de los datos");
            }
            value |= (long) (b & 0x7F) << shift;
            if (b < 0x80) {
                return value;
            }
        }
    }

    private static byte[] readBytes(InputStream in, long length) throws IOException {
        byte[] data = new byte[(int) length];
        new DataInputStream(in).readFully(data);
        return data;
    }

    /** Campo varint (tipo 0). */
    private static byte[] num(int number, long value) {
        return concat(varint(number << 3), varint(value));
    }

    /** Campo con longitud (tipo 2): bytes o mensaje anidado hecho de sus campos. */
    private static byte[] msg(int number, byte[]... parts) {
        byte[] value = concat(parts);
        return concat(varint(number << 3 | 2), varint(value.length), value);
    }

    private static byte[] text(int number, String value) {
        return msg(number, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Primer campo {@code number}: Long si es varint, byte[] si va con longitud, o null. */
    private static Object field(byte[] message, int number) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(message);
        while (in.available() > 0) {
            long key = readVarint(in);
            int type = (int) (key & 7);
            Object value = type == 0 ? (Object) readVarint(in)
                    : readBytes(in, type == 2 ? readVarint(in) : type == 1 ? 8 : 4);
            if (key >>> 3 == number) {
                return value;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        return readBytes(in, readVarint(in));
    }

    private static void write(OutputStream out, byte[] message) throws IOException {
        synchronized (out) {
            out.write(concat(varint(message.length), message));
            out.flush();
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Número RSA sin signo, big-endian y sin ceros a la izquierda. */
    private static byte[] unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
