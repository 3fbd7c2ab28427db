/*
 * Starts the real MainActivity under Robolectric for a manual run, optionally with a TV host
 * already saved. For about eight seconds it prints each new status text and each newly shown
 * dialog, then draws the window into a PNG file and tears the activity down.
 */
package com.belnono.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arranque de la app con Robolectric como anfitrión:
 *
 *     mvn -q test -Dtest=Start [-Dtv=HOST]
 *
 * Crea la MainActivity real (con -Dtv, ese TV queda guardado como al elegirlo),
 * deja correr el hilo principal unos segundos imprimiendo el estado y cada
 * diálogo que se abre, y dibuja la pantalla en target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String tv = System.getProperty("tv");
        if (tv != null) {
            // commit() writes synchronously, so the host and name are saved before the activity is
            // built.
            RuntimeEnvironment.getApplication().getSharedPreferences("gets_remote", Context.MODE_PRIVATE)
                    .edit().putString("host", tv).putString("name", tv).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status_text);
        String shown = null;
        AlertDialog dialog = null;
        // Each of the 80 rounds advances 100 ms of looper time and also sleeps 100 ms of real
        // time, so network threads get about 8 s to answer.
        for (int i = 0; i < 80; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            if (!status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("Estado: " + shown);
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Compares object identity, so a dialog is printed once when it first becomes the
            // latest, even if it shares a title with an earlier one.
            if (latest != null && latest != dialog) {
                dialog = latest;
                CharSequence message = shadowOf(dialog).getMessage();
                System.out.println("Diálogo: " + shadowOf(dialog).getTitle()
                        + (message != null && message.length() > 0 ? " · " + message : ""));
            }
        }

        View window = activity.getWindow().getDecorView();
        // The decor view already has the size given by the Config qualifiers, 400 by 720 dp at
        // xhdpi.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }
}
