package com.belnono.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tv.StandInTv;

/** Cada trabajo de la app por la MainActivity real, contra el TV sustituto en 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Serves both as the address the TV binds to and as the saved host, so the expected status
     * texts embed it.
     */
    private static final String TV = "127.0.0.1";

    private StandInTv tv;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // A test that has already paused and stopped the activity sets controller to null, so the
        // lifecycle is not driven a second time here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void firstStartAsksToFindTheTv() {
        launch(null);
        assertEquals("Toca para buscar tu TV", status());
        assertEquals(activity.getColor(R.color.off), dotColor());
        // Advances the main looper clock by 300 ms so delayed posts run before the device picker
        // is awaited.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        awaitDialog("Elige tu TV");
    }

    @Test
    public void pairsWithTheCodeShownOnTheTv() throws Exception {
        startTv();
        launch(TV);
        // "Z" is not a hex digit, so the format check in finishPairing fails with retry set, and
        // the pairing dialog comes back with that message.
        enterCode("12345Z");
        assertTrue(message(awaitDialog("Vincular con el TV")).startsWith("El código tiene 6 caracteres"));
        // StandInTv builds the code as hash[0] followed by the two nonce bytes, so the first two
        // hex digits are the byte that TvRemote compares with its own hash.
        int first = Integer.parseInt(tv.code.substring(0, 2), 16);
        // Flipping the low bit of that byte gives a well-formed code whose first byte no longer
        // matches. For example, "A1B2C3" becomes "A0B2C3": the hash over nonce B2C3 still starts
        // with A1, so the app rejects it before anything is sent to the TV.
        enterCode(String.format("%02X", first ^ 1) + tv.code.substring(2));
        assertTrue(message(awaitDialog("Vincular con el TV")).startsWith("El código no es correcto"));
        enterCode(tv.code);
        // A correct code pairs the phone, and the session connection that follows ends with this
        // text.
        until(() -> status().equals("Conectado · " + TV));
        assertEquals("¡Vinculado!", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getColor(R.color.ok), dotColor());
    }

    @Test
    public void keysReachTheTv() throws Exception {
        pairAndConnect();
        tap(R.id.btn_up);
        tap(R.id.btn_ok);
        tap(R.id.btn_home);
        // Each tap should produce exactly one short-press event. key() builds the same "key CODE
        // 3" string that StandInTv records.
        expectReceived(key(KeyEvent.KEYCODE_DPAD_UP), key(KeyEvent.KEYCODE_DPAD_CENTER),
                key(KeyEvent.KEYCODE_HOME));

        tv.received.clear();
        View volumeUp = activity.findViewById(R.id.btn_vol_up);
        touch(volumeUp, MotionEvent.ACTION_DOWN);
        // Holding for 450 ms of looper time covers one repeat after the initial press, so the
        // expected total is exactly two volume-up events.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS); // la espera antes de repetir
        touch(volumeUp, MotionEvent.ACTION_UP);
        expectReceived(key(KeyEvent.KEYCODE_VOLUME_UP), key(KeyEvent.KEYCODE_VOLUME_UP));

        // El TV se apaga: la sesión cae y una pulsación reconecta sin enviar nada.
        tv.stop();
        // The reader thread had already received the TV's configure, so the failure is reported
        // through describe() as a lost connection, not as a pairing request.
        until(() -> status().equals("Se perdió la conexión con el TV"));
        tv.received.clear();
        tap(R.id.btn_up);
        assertEquals("Reconectando…", ShadowToast.getTextOfLatestToast());
        assertEquals("Conectando a " + TV + "…", status());
        // While the state is not connected, TvRemote.send drops the message, so the tap only
        // triggers the reconnect.
        assertTrue(tv.received.isEmpty());
    }

    @Test
    public void appsOpenOnTheTv() throws Exception {
        pairAndConnect();
        activity.findViewById(R.id.app_youtube).performClick();
        activity.findViewById(R.id.app_netflix).performClick();
        expectReceived("app https://www.youtube.com", "app https://www.netflix.com/title");
    }

    @Test
    public void phoneVolumeKeysControlTheTvOnlyWhileConnected() throws Exception {
        pairAndConnect();
        // A true result means the activity consumed the key instead of letting the phone change
        // its own volume.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        expectReceived(key(KeyEvent.KEYCODE_VOLUME_UP));

        controller.pause().stop(); // desconecta
        // After stop the session is closed, so the key is no longer consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Prevents tearDown from pausing and stopping this activity again.
        controller = null;
    }

    @Test
    public void findsTheTvOnTheNetwork() throws Exception {
        launch(null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AlertDialog picker = awaitDialog("Elige tu TV");

        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        ShadowWifiManager wifi = shadowOf(activity.getSystemService(WifiManager.class));
        // Backgrounding must release both the NSD discovery listener and the Wi-Fi lock, and
        // resuming must take them again.
        controller.pause().stop(); // con el buscador abierto, la app pasa a segundo plano
        assertNull(nsd.getDiscoveryListeners("_androidtvremote2._tcp."));
        assertEquals(0, wifi.getActiveLockCount());
        controller.start().resume(); // y vuelve: la búsqueda sigue
        assertEquals(1, wifi.getActiveLockCount());
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Salón");
        found.setServiceType("_androidtvremote2._tcp.");
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Salón");
        resolved.setHost(InetAddress.getByName(TV));
        // Each onServiceFound starts a new resolve, so the i-th resolve listener answers the i-th
        // announcement.
        for (int i = 0; i < 2; i++) { // la red lo anuncia dos veces
            nsd.getDiscoveryListeners("_androidtvremote2._tcp.").get(0).onServiceFound(found);
            ShadowLooper.idleMainLooper();
            nsd.getResolveListeners(found).get(i).onServiceResolved(resolved);
            ShadowLooper.idleMainLooper();
        }
        ListView list = picker.getListView();
        // Row 0 is the header, so a count of 2 proves the second announcement of the same TV was
        // merged.
        assertEquals(2, list.getCount()); // la cabecera y el TV, una sola vez

        // Position 1 is the resolved TV row; picking it saves both host and name and starts a
        // connection.
        list.performItemClick(null, 1, 0);
        assertEquals(TV, prefs().getString("host", null));
        assertEquals("Salón", prefs().getString("name", null));
        assertEquals("Conectando a Salón…", status());
    }

    @Test
    public void typingTheIpConnectsToIt() {
        launch(null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The empty entry goes first: nothing may be saved, and the picker is reopened from the
        // status pill so that the second pass can type the real address.
        for (String typed : new String[]{"", TV}) {
            awaitDialog("Elige tu TV").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AlertDialog ip = awaitDialog("IP del TV");
            input(ip).setText(typed);
            ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (typed.isEmpty()) {
                assertFalse(prefs().contains("host"));
                activity.findViewById(R.id.status_pill).performClick();
            }
        }
        assertEquals(TV, prefs().getString("host", null));
        until(() -> status().equals(TV + " rechaza la conexión")); // intentó conectar a esa IP
    }

    @Test
    public void unreachableTvShowsWhy() {
        launch(TV);
        // Without startTv nothing listens on the port, so the failure text names the host and the
        // dot stays at the off colour.
        until(() -> status().equals(TV + " rechaza la conexión"));
        assertEquals(activity.getColor(R.color.off), dotColor());
    }

    @Test
    public void pairingCanBeCancelledOrBroken() throws Exception {
        startTv();
        launch(TV);
        // The negative button closes the pairing dialog, leaving the activity disconnected.
        awaitDialog("Vincular con el TV").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Desconectado · toca para conectar", status());

        tap(R.id.btn_ok); // reconecta y el TV vuelve a pedir el código
        awaitDialog("Vincular con el TV");
        // The TV closes its sockets before the code is sent. The local hash check still passes
        // because it uses the certificates of the already-open session, so the failure comes from
        // the exchange on the closed socket and is not retryable.
        tv.stop();
        enterCode(tv.code);
        awaitDialog("No se pudo vincular");
    }

    @Test
    public void identitySurvivesRestartAndRenewsWhenCorrupt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the static instance forces Identity.get to load again from the app's files;
        // equal certificates show that the identity was stored and reread.
        forgetIdentity();
        Identity first = Identity.get(context);
        forgetIdentity();
        assertEquals(first.cert, Identity.get(context).cert);

        // Three bytes cannot be a valid key, so the next load must create a new identity with a
        // different certificate.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "client.key"))) {
            out.write(new byte[]{1, 2, 3});
        }
        forgetIdentity();
        assertNotEquals(first.cert, Identity.get(context).cert);
    }

    // ---------------------------------------------------------------------

    private void startTv() throws Exception {
        tv = new StandInTv(TV);
        tv.start();
    }

    private void launch(String host) {
        if (host != null) {
            // apply() updates the in-memory preferences at once, so the activity created on the
            // next line already sees the host.
            prefs().edit().putString("host", host).apply();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void pairAndConnect() throws Exception {
        startTv();
        launch(TV);
        awaitDialog("Vincular con el TV");
        enterCode(tv.code);
        until(() -> status().startsWith("Conectado"));
    }

    private void enterCode(String code) {
        AlertDialog dialog = awaitDialog("Vincular con el TV");
        input(dialog).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText input(AlertDialog dialog) {
        // Relies on the dialog's custom view being a FrameLayout whose first child is the
        // EditText.
        return (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Espera a que se muestre un diálogo con ese título y lo devuelve. */
    private static AlertDialog awaitDialog(String title) {
        until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing counts, so a dismissed dialog with the same
            // title is not matched.
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void tap(int viewId) {
        View view = activity.findViewById(viewId);
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    private static void touch(View view, int action) {
        // Down and event times, position and meta state are all 0; only the action matters to the
        // views under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static String key(int keyCode) {
        return "key " + keyCode + " 3"; // dirección: pulsación corta
    }

    private void expectReceived(String... events) {
        // Waits until at least as many events have arrived, then compares the whole list, so any
        // extra or reordered event fails the assertion.
        until(() -> tv.received.size() >= events.length);
        assertEquals(Arrays.asList(events), tv.received);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private int dotColor() {
        return ((GradientDrawable) activity.findViewById(R.id.status_dot).getBackground())
                .getColor().getDefaultColor();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gets_remote", Context.MODE_PRIVATE);
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición, 10 s como mucho. */
    private static void until(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time. Each round runs the main looper, then sleeps 20 ms so
        // the socket threads can make progress.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no llegó a cumplirse la condición");
    }

    private static void forgetIdentity() throws Exception {
        // Identity keeps its singleton in a private static field named instance; setting it to
        // null discards the cached identity.
        Field instance = Identity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
