package com.solviza.clasificadosfunza.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.solviza.clasificadosfunza.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import server.ConsultasAvisosServer;

// Starts the stub server for each test and points the app at it
public abstract class ServerTest {

    protected ConsultasAvisosServer server;
    protected ActivityController<ScrollingActivity> homeController;

    @Before
    public void startServer() throws Exception {
        server = ConsultasAvisosServer.start();
        ScrollingActivity.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Runs the work posted to the UI thread until the condition holds, at most 10 s
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    protected ScrollingActivity home() throws InterruptedException {
        homeController = Robolectric.buildActivity(ScrollingActivity.class).setup();
        ScrollingActivity home = homeController.get();
        ListView list = home.findViewById(R.id.lvAvisos);
        waitUntil(() -> list.getAdapter() != null);
        return home;
    }

    // Shows the home's list at a spinner position and taps a row: the intent that the home starts
    protected static Intent tapListing(ScrollingActivity home, int spinnerPosition, int row) throws InterruptedException {
        String code = home.getResources().getStringArray(R.array.codigos_categoria)[spinnerPosition];
        ((Spinner) home.findViewById(R.id.spCategoriasHome)).setSelection(spinnerPosition);
        waitUntil(() -> home.shownCode.equals(code));
        ((ListView) home.findViewById(R.id.lvAvisos)).performItemClick(null, row, row);
        return shadowOf(home).getNextStartedActivity();
    }
}
