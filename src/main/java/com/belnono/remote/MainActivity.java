/*
 * Runs the remote-control screen: touch handlers on the buttons send key codes or links through a
 * TvRemote, which reports back through onState and onPairingNeeded. The chosen TV's host and name
 * live in shared preferences; onStart reconnects to the saved host or opens the device picker, and
 * onStop disconnects unless a pairing is under way. During pairing the TV shows a code, a dialog
 * collects it, and submitCode then connects, reopens the dialog on a retryable error, or shows an
 * error. Each open picker runs its own NSD Discovery, kept in a list so that onStop and onStart
 * can pause and resume it.
 */
package com.belnono.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * La pantalla del mando: botones, estado de la conexión, emparejamiento y
 * selector de dispositivo.
 */
public class MainActivity extends Activity implements TvRemote.Listener {

    /**
     * DNS-SD service type browsed by Discovery; the trailing dot is part of the string given to
     * NsdManager.
     */
    private static final String SERVICE_TYPE = "_androidtvremote2._tcp.";

    /**
     * Main-thread handler used for key repeat, for the delayed picker, and to move NSD callbacks
     * onto the main thread, so Discovery's queue and flags are touched only there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TvRemote remote;
    private SharedPreferences prefs;

    private TextView statusText;
    private View statusDot;

    private AlertDialog pairingDialog;
    /**
     * While this is true, onStart does not connect, onStop does not disconnect, and
     * onPairingNeeded is ignored. It is cleared on success, on a non-retryable error, and on
     * cancel.
     */
    private boolean pairingInProgress;

    // Búsquedas de los buscadores abiertos: se paran en onStop y siguen en onStart.
    private final List<Discovery> discoveries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("gets_remote", MODE_PRIVATE);
        // The activity serves both as the context and as the listener for state and pairing
        // events.
        remote = new TvRemote(this, this);

        statusText = findViewById(R.id.status_text);
        statusDot = findViewById(R.id.status_dot);

        findViewById(R.id.status_pill).setOnClickListener(v -> showDevicePicker());

        // El último argumento indica si la tecla se repite al mantenerla pulsada.
        bindKey(R.id.btn_power, KeyEvent.KEYCODE_POWER, false);
        bindKey(R.id.btn_up, KeyEvent.KEYCODE_DPAD_UP, true);
        bindKey(R.id.btn_down, KeyEvent.KEYCODE_DPAD_DOWN, true);
        bindKey(R.id.btn_left, KeyEvent.KEYCODE_DPAD_LEFT, true);
        bindKey(R.id.btn_right, KeyEvent.KEYCODE_DPAD_RIGHT, true);
        bindKey(R.id.btn_ok, KeyEvent.KEYCODE_DPAD_CENTER, false);
        bindKey(R.id.btn_back, KeyEvent.KEYCODE_BACK, false);
        bindKey(R.id.btn_home, KeyEvent.KEYCODE_HOME, false);
        bindKey(R.id.btn_menu, KeyEvent.KEYCODE_MENU, false);
        bindKey(R.id.btn_rewind, KeyEvent.KEYCODE_MEDIA_REWIND, true);
        bindKey(R.id.btn_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        bindKey(R.id.btn_forward, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, true);
        bindKey(R.id.btn_vol_down, KeyEvent.KEYCODE_VOLUME_DOWN, true);
        bindKey(R.id.btn_mute, KeyEvent.KEYCODE_VOLUME_MUTE, false);
        bindKey(R.id.btn_vol_up, KeyEvent.KEYCODE_VOLUME_UP, true);

        // Each shortcut hands its link to remote.openApp once a connection exists.
        bindApp(R.id.app_youtube, "https://www.youtube.com");
        bindApp(R.id.app_netflix, "https://www.netflix.com/title");
        bindApp(R.id.app_prime, "https://app.primevideo.com");

        // Draws the disconnected state before any callback arrives; with no saved host, the text
        // prompts the user to search.
        onState(0, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the discoveries of picker dialogs that were still open when the activity
        // stopped; otherwise the list is empty.
        for (Discovery discovery : discoveries) {
            discovery.start();
        }
        String host = prefs.getString("host", null);
        if (host == null) {
            // Sin TV guardado: se abre el buscador.
            handler.postDelayed(this::showDevicePicker, 300);
        } else if (!pairingInProgress) {
            // Skipped while pairing, because startPairing dropped the normal connection on purpose
            // and reconnecting would run alongside the pairing session.
            remote.connect(host);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Discovery discovery : discoveries) {
            discovery.stop();
        }
        // Skipped while pairing so that leaving the screen, for example to read the code, does not
        // end the session.
        if (!pairingInProgress) {
            remote.disconnect();
        }
    }

    private void bindKey(int viewId, int keyCode, boolean repeat) {
        View view = findViewById(viewId);
        // A one-element array lets the lambda refer to itself: each run sends one key, then
        // schedules itself again 110 ms later until removeCallbacks stops it.
        Runnable[] repeater = new Runnable[1];
        repeater[0] = () -> {
            remote.sendKey(keyCode);
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            handler.postDelayed(repeater[0], 110);
        };
        // For a repeating key held for one second: one key on touch down, then repeats at 450,
        // 560, 670, 780 and 890 ms, which makes six keys in all.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    // When not connected, the touch is still consumed and the button still shows
                    // as pressed, but no key is sent and no repeat is scheduled. ensureConnected
                    // may start a reconnect or open the picker.
                    if (!ensureConnected()) {
                        return true;
                    }
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    remote.sendKey(keyCode);
                    if (repeat) {
                        handler.postDelayed(repeater[0], 450); // espera antes de repetir
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    // The repeat is removed on both UP and CANCEL, so it also stops when a parent
                    // takes over the gesture. performClick runs only on UP, so a cancelled touch
                    // never counts as a click.
                    handler.removeCallbacks(repeater[0]);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return true;
                default:
                    return false;
            }
        });
        // Setting any click listener marks the view clickable, so the performClick call in the
        // touch handler has a listener to run.
        view.setOnClickListener(v -> { /* la acción está en onTouch */ });
    }

    private void bindApp(int viewId, String url) {
        findViewById(viewId).setOnClickListener(v -> {
            if (!ensureConnected()) {
                return;
            }
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            remote.openApp(url);
        });
    }

    /**
     * Devuelve si hay conexión; si está desconectado, reconecta al TV guardado
     * o abre el buscador.
     */
    private boolean ensureConnected() {
        // State codes match onState: 2 means connected, 1 connecting, 0 disconnected. While
        // connecting, this returns false without starting another connect.
        if (remote.state() == 2) {
            return true;
        }
        if (remote.state() == 0) {
            String host = prefs.getString("host", null);
            if (host != null) {
                remote.connect(host);
                Toast.makeText(this, "Reconectando…", Toast.LENGTH_SHORT).show();
            } else {
                showDevicePicker();
            }
        }
        return false;
    }

    /** Los botones de volumen del teléfono controlan el TV mientras hay conexión. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are taken over only while connected; in every other state, and for other
        // keys, the default handling runs and the phone's own volume changes.
        if (remote.state() == 2) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                remote.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                remote.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---------------------------------------------------------------------
    // Estado bajo el nombre del TV
    // ---------------------------------------------------------------------

    @Override
    public void onState(int state, String detail) {
        // The name falls back to the host when no name is stored, and to an empty string when
        // neither is stored.
        String name = prefs.getString("name", prefs.getString("host", ""));
        int color;
        String text;
        switch (state) {
            case 2: // conectado
                color = getColor(R.color.ok);
                text = "Conectado · " + name;
                break;
            case 1: // conectando
                color = getColor(R.color.warn);
                text = "Conectando a " + name + "…";
                break;
            default:
                color = getColor(R.color.off);
                // A detail from TvRemote replaces the default text; otherwise the wording depends
                // on whether a host is saved.
                text = detail != null ? detail
                        : (prefs.contains("host") ? "Desconectado · toca para conectar"
                                                  : "Toca para buscar tu TV");
                break;
        }
        statusText.setText(text);
        // A new oval drawable is made on every call, and only its colour varies.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        statusDot.setBackground(dot);
    }

    // ---------------------------------------------------------------------
    // Emparejamiento en diálogo
    // ---------------------------------------------------------------------

    @Override
    public void onPairingNeeded(String host) {
        // Requests that arrive while a pairing is running are dropped, so sessions never run in
        // parallel and code dialogs never stack.
        if (isFinishing() || pairingInProgress) {
            return;
        }
        startPairing(host);
    }

    private void startPairing(String host) {
        pairingInProgress = true;
        remote.disconnect();
        statusText.setText("Vinculando… mira la pantalla del TV");
        remote.startPairing(host, new TvRemote.PairingCallback() {
            @Override
            public void onCodeShown() {
                // The code dialog opens only once the TV reports that the code is on screen.
                // Success is handled by the callback given to finishPairing, not here.
                showCodeDialog(host, null);
            }

            @Override
            public void onPaired() {
            }

            @Override
            public void onError(String message, boolean retry) {
                pairingInProgress = false;
                showError(message);
            }
        });
    }

    /**
     * problem is shown above the instructions when the dialog is reopened after a retryable error;
     * on the first showing it is null.
     */
    private void showCodeDialog(String host, String problem) {
        if (isFinishing()) {
            return;
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The length filter caps the input at six characters, and AllCaps upper-cases letters as
        // they are typed.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6),
                new InputFilter.AllCaps()});
        input.setGravity(Gravity.CENTER);
        input.setTextSize(28);
        input.setLetterSpacing(0.3f);
        input.setHint("A1B2C3");

        FrameLayout frame = new FrameLayout(this);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(input);

        String message = (problem != null ? problem + "\n\n" : "")
                + "Escribe el código de 6 caracteres que aparece en el TV.";
        // Back presses and outside taps do not close the dialog, so it ends only through a button:
        // Vincular submits the text, and Cancelar ends the pairing and resets the status.
        pairingDialog = new AlertDialog.Builder(this)
                .setTitle("Vincular con el TV")
                .setMessage(message)
                .setView(frame)
                .setCancelable(false)
                .setPositiveButton("Vincular", (d, w) ->
                        submitCode(host, input.getText().toString()))
                .setNegativeButton("Cancelar", (d, w) -> {
                    remote.cancelPairing();
                    pairingInProgress = false;
                    onState(0, null);
                })
                .show();
        input.requestFocus();
    }

    private void submitCode(String host, String code) {
        statusText.setText("Verificando código…");
        remote.finishPairing(code, new TvRemote.PairingCallback() {
            @Override
            public void onCodeShown() {
            }

            @Override
            public void onPaired() {
                // The flag is cleared before connecting so that later lifecycle calls manage the
                // connection as usual.
                pairingInProgress = false;
                Toast.makeText(MainActivity.this, "¡Vinculado!", Toast.LENGTH_SHORT).show();
                // Connects to the host that was paired, which is the one first passed to
                // startPairing.
                remote.connect(host);
            }

            @Override
            public void onError(String message, boolean retry) {
                // A retryable error keeps pairingInProgress set and opens a new code dialog for
                // the same host.
                if (retry) {
                    showCodeDialog(host, message); // se puede volver a escribir el código
                } else {
                    pairingInProgress = false;
                    showError(message);
                }
            }
        });
    }

    private void showError(String message) {
        if (isFinishing()) {
            return;
        }
        // Resets the status line first, because it still shows pairing text.
        onState(0, null);
        new AlertDialog.Builder(this)
                .setTitle("No se pudo vincular")
                .setMessage(message)
                .setPositiveButton("Reintentar", (d, w) -> {
                    // Retry pairs with the saved host and does nothing when no host is saved.
                    String host = prefs.getString("host", null);
                    if (host != null) {
                        startPairing(host);
                    }
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    // ---------------------------------------------------------------------
    // Búsqueda del TV en la red Wi-Fi
    // ---------------------------------------------------------------------

    private void showDevicePicker() {
        if (isFinishing()) {
            return;
        }
        // found backs the adapter; the discovery callback changes it only on the main thread,
        // followed by notifyDataSetChanged.
        List<Device> found = new ArrayList<>();
        ArrayAdapter<Device> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, found);

        Discovery discovery = new Discovery(device -> {
            // Entries are deduplicated by host address, so a TV that resolves twice, or is
            // announced under two names at one address, is listed once.
            for (Device d : found) {
                if (d.host.equals(device.host)) {
                    return; // ya listado
                }
            }
            found.add(device);
            adapter.notifyDataSetChanged();
        });

        TextView hint = new TextView(this);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        hint.setPadding(pad, pad / 3, pad, pad / 3);
        hint.setTextColor(getColor(R.color.muted));
        hint.setText("Buscando en tu red Wi-Fi…\nEl teléfono y la Mi Box deben estar en la misma red.");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Elige tu TV")
                .setAdapter(adapter, (d, which) -> selectDevice(found.get(which)))
                .setNeutralButton("Escribir IP", (d, w) -> showManualIp())
                .setNegativeButton("Cancelar", null)
                .create();
        // A header that cannot be selected shifts item positions by one, and the click listener
        // below undoes that shift.
        dialog.getListView().addHeaderView(hint, null, false);
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            // Position 1 maps to found[0]; the bounds check also rejects the header at position 0.
            int index = position - 1; // por la cabecera
            if (index >= 0 && index < found.size()) {
                selectDevice(found.get(index));
                dialog.dismiss();
            }
        });
        // However the dialog closes, its discovery stops and leaves the list, so onStart will not
        // restart it.
        dialog.setOnDismissListener(d -> {
            discovery.stop();
            discoveries.remove(discovery);
        });
        dialog.show();
        discovery.start();
        // Kept in the list while the dialog is open so that onStop and onStart can pause and
        // resume it.
        discoveries.add(discovery);
    }

    private void showManualIp() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("192.168.1.50");
        input.setText(prefs.getString("host", ""));

        FrameLayout frame = new FrameLayout(this);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(input);

        new AlertDialog.Builder(this)
                .setTitle("IP del TV")
                .setMessage("En la Mi Box: Ajustes → Red e Internet → tu Wi-Fi → "
                        + "Dirección IP.")
                .setView(frame)
                .setPositiveButton("Conectar", (d, w) -> {
                    // Beyond trimming, the text is not checked: any non-empty entry is saved and
                    // used as both the name and the host.
                    String host = input.getText().toString().trim();
                    if (!host.isEmpty()) {
                        selectDevice(new Device(host, host));
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void selectDevice(Device device) {
        // apply() updates the in-memory preferences at once, so onState reads the new name when
        // connect reports progress.
        prefs.edit()
                .putString("host", device.host)
                .putString("name", device.name)
                .apply();
        remote.connect(device.host);
    }

    private static final class Device {
        final String name;
        final String host;

        Device(String name, String host) {
            this.name = name;
            this.host = host;
        }

        @Override
        public String toString() {
            // This is the text each row of the picker list shows: the name above the host.
            return name + "\n" + host;
        }
    }

    private interface FoundCallback {
        void onFound(Device device);
    }

    /**
     * Descubrimiento de _androidtvremote2._tcp. Un único servicio resolviéndose
     * a la vez; el resto espera su turno en una cola.
     */
    private final class Discovery {
        private final FoundCallback callback;
        private final NsdManager nsd;
        /**
         * Services found but not yet resolved; resolveNext takes them one at a time.
         */
        private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
        private WifiManager.MulticastLock lock;
        private boolean running;
        /**
         * True while one resolveService call is outstanding.
         */
        private boolean resolving;

        Discovery(FoundCallback callback) {
            this.callback = callback;
            this.nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
        }

        void start() {
            WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                // A new lock is created on each start. It is not reference-counted, so the single
                // release in stop frees it however often acquire ran.
                lock = wifi.createMulticastLock("gets-remote");
                lock.setReferenceCounted(false);
                lock.acquire();
            }
            try {
                nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
                // Set only if the call did not throw; onStartDiscoveryFailed clears it if the
                // system rejects the request later.
                running = true;
            } catch (Exception ignored) {
                // Sin red o NSD no disponible: quedará la IP manual.
            }
        }

        void stop() {
            // The listener is unregistered only when discovery was started, and errors from
            // stopping are ignored.
            if (running) {
                try {
                    nsd.stopServiceDiscovery(listener);
                } catch (Exception ignored) {
                }
                running = false;
            }
            // Services still queued are dropped, and with running now false, the result of any
            // resolve still in flight is discarded.
            pending.clear();
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        private final NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String type, int error) {
                running = false;
            }

            @Override
            public void onStopDiscoveryFailed(String type, int error) {
            }

            @Override
            public void onDiscoveryStarted(String type) {
            }

            @Override
            public void onDiscoveryStopped(String type) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // Posted to the main thread so that the queue and flags are never shared with the
                // NSD callback thread.
                handler.post(() -> {
                    pending.add(info);
                    resolveNext();
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
            }
        };

        private void resolveNext() {
            // Resolution is serial: this returns while a resolve is outstanding, when nothing is
            // queued, or after stop.
            if (resolving || pending.isEmpty() || !running) {
                return;
            }
            resolving = true;
            nsd.resolveService(pending.poll(), new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int error) {
                    // A failed resolve moves straight on to the next queued service.
                    handler.post(() -> {
                        resolving = false;
                        resolveNext();
                    });
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    handler.post(() -> {
                        resolving = false;
                        // Results that arrive after stop, or without a host address, add no entry.
                        if (info.getHost() != null && running) {
                            callback.onFound(new Device(info.getServiceName(),
                                    info.getHost().getHostAddress()));
                        }
                        // Each finished resolve starts the next, so the queue drains one service
                        // at a time until it is empty.
                        resolveNext();
                    });
                }
            });
        }
    }
}
