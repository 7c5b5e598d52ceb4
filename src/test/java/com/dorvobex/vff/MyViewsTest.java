/*
 * Checks the saved-views store end to end. Views added out of name order come back sorted, both in
 * memory and from a fresh instance that rereads the file. Deleting a view removes its thumbnail
 * from VFApp.VIEWS_THUMBS and keeps the shorter list on disk.
 */
package com.dorvobex.vff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** Saved map views: kept sorted by name in their file, and a deleted view takes its thumbnail along. */
@RunWith(RobolectricTestRunner.class)
public class MyViewsTest {

    @Test
    public void viewsSortedByNameAndDeletedWithThumbnail() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File baltic = new File(VFApp.VIEWS_THUMBS, "baltic.png");
        File alps = new File(VFApp.VIEWS_THUMBS, "alps.png");
        assertTrue(baltic.createNewFile() && alps.createNewFile());

        MyViews views = new MyViews(app);
        views.addView("Baltic", "baltic.png", 54, 10, 60, 25, 5, 0, 0);
        views.addView("Alps", "alps.png", 45, 6, 48, 14, 7, 0, 0);
        // Alps was added second but already sorts first in the same instance.
        assertEquals("Alps", views.getItem(0).name);

        // A new instance reads the views back from the file, so the order and the zoom checked
        // here are what was stored.
        MyViews reread = new MyViews(app);
        assertEquals(2, reread.getSize());
        assertEquals("Alps", reread.getItem(0).name);
        assertEquals("Baltic", reread.getItem(1).name);
        assertEquals(7, reread.getItem(0).zoom, 0);

        // Index 0 is Alps, so only alps.png may disappear, and a further reread must list Baltic
        // alone.
        reread.deleteView(0);
        assertFalse(alps.exists());
        assertTrue(baltic.exists());
        MyViews after = new MyViews(app);
        assertEquals(1, after.getSize());
        assertEquals("Baltic", after.getItem(0).name);
    }
}
