/*
 * Drives NetworkConnectivity through one connectivity broadcast and checks what its listener
 * hears. After construction the test expects a live looper thread named
 * NetworkConnectivity.LOG_TAG and runs that looper's pending work. It then adds a listener,
 * registers with the application, makes Wi-Fi the active network, and sends the connectivity
 * broadcast. The main looper is idled so the broadcast is delivered, and the handler looper is
 * moved on by DELAY_MS before the heard values are compared.
 */
package com.syviria.framework.utils.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityTest {

    /**
     * Scans every looper Robolectric knows for one whose thread is alive and named LOG_TAG,
     * skipping dead threads. The test fails with an AssertionError when none matches.
     */
    private static ShadowLooper handlerLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && NetworkConnectivity.LOG_TAG.equals(looper.getThread().getName())) {
                return shadowOf(looper);
            }
        }
        throw new AssertionError("no handler thread");
    }

    @Test
    public void listenerHearsTheNewNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkConnectivity connectivity = new NetworkConnectivity(app);
        ShadowLooper looper = handlerLooper();
        looper.idle();
        final AtomicReference<String> heard = new AtomicReference<String>();
        connectivity.addListenerNotifying(new ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected, int networkType, boolean reconnected) {
                heard.set(connected + " " + networkType + " " + reconnected);
            }
        }, false);
        connectivity.register(app);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        looper.idleFor(Duration.ofMillis(NetworkConnectivity.DELAY_MS));

        assertEquals("true " + ConnectivityManager.TYPE_WIFI + " false", heard.get());
    }
}
