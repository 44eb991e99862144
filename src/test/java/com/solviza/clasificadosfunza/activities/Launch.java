package com.solviza.clasificadosfunza.activities;

import android.widget.ListView;

import com.solviza.clasificadosfunza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: runs the home screen against the stub server and prints what it shows
@RunWith(RobolectricTestRunner.class)
public class Launch extends ServerTest {

    @Test
    public void start() throws Exception {
        ListView list = home().findViewById(R.id.lvAvisos);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }
}
