/*
 * Checks the home screen against the stub server: the latest list's five rows and their format,
 * and the extras a row tap sends. Positions are one-based for the latest list and zero-based for a
 * category after the spinner changes.
 */
package com.solviza.clasificadosfunza.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.listings.ServerQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingActivityTest extends ServerTest {

    @Test
    public void showsLatestAndCategoryListsAndOpensTheirListings() throws Exception {
        ScrollingActivity home = home();
        ListView list = home.findViewById(R.id.lvAvisos);
        assertEquals(5, list.getCount());
        assertEquals("BICICLETA DE RUTA - 800000", list.getItemAtPosition(0));

        // The fifth latest row, index 4, goes out as position 5.
        Intent latest = tapListing(home, 0, 4);
        assertEquals(FichaAviso.class.getName(), latest.getComponent().getClassName());
        assertEquals("ultimos", latest.getStringExtra("origen"));
        assertEquals(5, latest.getIntExtra("position", 0));

        // Spinner position 3 loads category code "2", which has one listing and becomes
        // currentCategory.
        Intent category = tapListing(home, 3, 0);
        assertEquals("2", ServerQueries.currentCategory);
        assertEquals(1, list.getCount());
        assertEquals("MOTO USADA - 3500000", list.getItemAtPosition(0));
        assertEquals("categoria", category.getStringExtra("origen"));
        assertEquals(0, category.getIntExtra("position", -1));
    }
}
