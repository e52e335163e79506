/*
 * Launches the home screen under Robolectric and checks its section list: ten titles in order,
 * nine galleries then Audio. It also checks that the action bar reads Mivorio.
 */
package com.mivorio.dev702461.app843920;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheTenSectionsByTitle() {
        // setupActivity takes the activity through create, start and resume, so the list and its
        // adapter exist before they are read.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) home.findViewById(R.id.sections);

        String[] titles = {"Gallery 1", "Gallery 2", "Gallery 3", "Gallery 4", "Gallery 5",
                "Gallery 6", "Gallery 7", "Gallery 8", "Gallery 9", "Audio"};
        assertEquals(titles.length, sections.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], sections.getAdapter().getItem(i));
        }
        assertEquals("Mivorio", home.getSupportActionBar().getTitle());
    }
}
