/*
 * Drives the screens beside the map under Robolectric: ship details and photos, search results,
 * and the bookmarks screen with its My Ships and My Views tabs. Tests use clicks, touch events and
 * lifecycle calls, then check what the screens show and which intents they send. Navigation back
 * to the map is caught in setUp by intercepting navigateUpTo and storing the intent in upIntent,
 * which the show-on-map and view-tap tests inspect. setUp also clears static state the screens
 * keep between instances, so no test inherits a vessel, photo list, tab or search adapter.
 * Asynchronous loads are awaited with Host.waitFor, and idle() runs main-looper work that clicks
 * leave queued.
 */
package com.dorvobex.vff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.vff.activities.BookmarksActivity;
import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.activities.SearchResultsActivity;
import com.dorvobex.vff.activities.ShipDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The screens beside the map: ship details and photos, search, bookmarks and the Pro dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * MMSI numbers of the two vessels used here; the tests expect KALEV to have no photos and no
     * IMO, and NORDIC STAR to have three photos.
     */
    private static final long KALEV = 276880008L, NORDIC_STAR = 244660001L;
    /** The last intent handed to Activity.navigateUpTo (the system's part, which Robolectric leaves out). */
    private Intent upIntent;

    @Before
    public void setUp() throws Exception {
        Host.useServer();
        // Static fields outlive an activity in the same JVM, so the cached details and photo lists
        // of the previous test's vessel are dropped here.
        ShipDetailsFragment.data = null;
        ShipPhotosFragment.photo_ids = null;
        ShipPhotosFragment.photo_names = null;
        // Set back to true because a test turns the network off through a connectivity broadcast.
        MainActivity.isNetworkOk = true;
        // Private statics with no user path to reset them: the last tab and the last search results.
        setStatic(BookmarksActivity.class, "activeFragment", null);
        setStatic(SearchResultsActivity.class, "adapter", null);
        setStatic(SearchResultsActivity.class, "clearAdapter", 1);
        // Robolectric records no navigateUpTo: the system side of it is replaced here to note the intent.
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IActivityClientController.class}, (p, m, args) -> {
                    // Every call but navigateUpTo goes unchanged to the captured controller;
                    // navigateUpTo keeps its second argument, the up intent, and reports success
                    // so the activity carries on as if the system had navigated.
                    if (!m.getName().equals("navigateUpTo")) return m.invoke(system, args);
                    upIntent = (Intent) args[1];
                    return true;
                }));
    }

    @After
    public void tearDown() {
        // Removes the proxy installed in setUp so it does not carry over to the next test.
        ActivityClient.setActivityClientController(null);
    }

    @Test
    public void shipDetailsShowEveryFieldAndShowOnMapSelectsTheVessel() {
        // The map over the Skagerrak first, far from KALEV: "Show on map" has to take the map there.
        ActivityController<MainActivity> main = Host.start(57.9f, 10.9f, 8);
        ShipDetailsActivity details = details(KALEV, "KALEV").get();

        // Details is the default tab: its button is selected and ShipDetailsFragment fills the
        // content frame.
        assertTrue(details.findViewById(R.id.btn_details).isSelected());
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ShipDetailsFragment);
        assertEquals("KALEV", text(details, R.id.ship_details_name));
        // This vessel shows N/A for IMO, speed and ETA, and its type reads Unknown next to the
        // build year.
        assertEquals("Unknown, Built 1994", text(details, R.id.ship_details_type_year));
        assertEquals("Estonia", text(details, R.id.ship_details_country));
        assertEquals("N/A", text(details, R.id.ship_details_IMO));
        assertEquals("276880008", text(details, R.id.ship_details_MMSI));
        assertEquals("ESKV", text(details, R.id.ship_details_CallSign));
        // Positions are raw integers divided by 600000: 34830000 gives 58.05 and 13980000 gives
        // 23.3, the same centre the map is checked against below.
        assertEquals(VFApp.Lat2Text(34830000 / 600000.0), text(details, R.id.ship_details_Lat));
        assertEquals(VFApp.Lon2Text(13980000 / 600000.0), text(details, R.id.ship_details_Lon));
        assertEquals("57 x 12 m", text(details, R.id.ship_details_Size));
        assertEquals("450", text(details, R.id.ship_details_GT));
        assertEquals("3.2 m", text(details, R.id.ship_details_Draught));
        assertEquals("600", text(details, R.id.ship_details_DWT));
        assertEquals("N/A", text(details, R.id.ship_details_Speed));
        assertEquals("158.0\u00b0", text(details, R.id.ship_details_Course));
        assertEquals("PARNU", text(details, R.id.ship_details_Dest));
        assertEquals("N/A", text(details, R.id.ship_details_ETA));
        // Only the shape is checked: a capitalised three-letter month, a two-digit day, a
        // four-digit year and hours:minutes.
        assertTrue(text(details, R.id.ship_details_LastReport).matches("[A-Z][a-z]{2} \\d{2}, \\d{4} \\d{2}:\\d{2}"));

        // Show on map goes up to MainActivity instead of starting it; the intercepted intent
        // carries command 2 and the vessel's MMSI.
        details.findViewById(R.id.ship_details_btn_map).performClick();
        assertEquals(MainActivity.class.getName(), upIntent.getComponent().getClassName());
        assertEquals(2, upIntent.getIntExtra("VF_COMMAND", 0));
        assertEquals(KALEV, upIntent.getLongExtra("MMSI", 0));

        // MainActivity is singleTop: the intent arrives through onNewIntent between pause and resume.
        main.pause().newIntent(upIntent).resume();
        // The popup naming KALEV shows the command was handled; the map centre must then sit on
        // the vessel, 58.05 N 23.3 E, within 0.01 degrees.
        Host.waitFor("the popup of KALEV", () -> "KALEV".equals(text(main.get(), R.id.VesselDetailsName)));
        MapView map = (MapView) main.get().getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        assertEquals(58.05, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(23.3, map.getMapCenter().getLongitude(), 0.01);
    }

    @Test
    public void detailsLeftAfterAStateSaveDoNotShowOnTheNextShip() {
        ActivityController<ShipDetailsActivity> ctl = details(NORDIC_STAR, "NORDIC STAR");
        // The app goes to the background and comes back; then BACK leaves the screen.
        ctl.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        ctl.get().onBackPressed();
        ctl.pause().stop().destroy();
        // A fresh KALEV screen must show KALEV's own type line, not what NORDIC STAR left behind
        // across the state save.
        assertEquals("Unknown, Built 1994", text(details(KALEV, "KALEV").get(), R.id.ship_details_type_year));
    }

    @Test
    public void photosTabBrowsesTheVesselsPhotos() {
        ActivityController<ShipDetailsActivity> ctl = details(NORDIC_STAR, "NORDIC STAR");
        ShipDetailsActivity details = ctl.get();
        // The Photos tab loads the list; waiting for both the counter and a photographer means the
        // photo's details have arrived, not only the count.
        details.findViewById(R.id.btn_photos).performClick();
        Host.waitFor("the first photo", () -> "1 / 3".equals(text(details, R.id.ship_photos_count))
                && !text(details, R.id.ship_photos_Photographer).isEmpty());
        assertTrue(details.findViewById(R.id.btn_photos).isSelected());
        assertFalse(details.findViewById(R.id.btn_details).isSelected());
        assertEquals("Jaan Kask", text(details, R.id.ship_photos_Photographer));
        assertEquals("Tallinn, Estonia", text(details, R.id.ship_photos_Place));
        assertEquals("2023-06-14", text(details, R.id.ship_photos_Date));
        ImageSwitcher switcher = details.findViewById(R.id.ship_photos_switcher);
        // A drawable on the current image means the first photo itself was set, not only its text.
        assertNotNull(((ImageView) switcher.getCurrentView()).getDrawable());

        // Next and previous step through the list one photo at a time.
        details.findViewById(R.id.ship_photos_btn_next).performClick();
        waitPhoto(details, "2 / 3", "Liisa Virtanen");
        details.findViewById(R.id.ship_photos_btn_prev).performClick();
        waitPhoto(details, "1 / 3", "Jaan Kask");
        // A fling to the left shows the next photo; the third has no location date, so its upload date shows.
        swipe(switcher, 300, 50);
        waitPhoto(details, "2 / 3", "Liisa Virtanen");
        details.findViewById(R.id.ship_photos_btn_next).performClick();
        waitPhoto(details, "3 / 3", "Erik Holm");
        assertEquals("2021-05-30", text(details, R.id.ship_photos_Date));

        // A double tap goes full screen; BACK leaves full screen first, then the screen.
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each 50 ms long and both at x 100, fall within the platform's
        // double-tap timeout.
        touch(switcher, MotionEvent.ACTION_DOWN, t, t, 100);
        touch(switcher, MotionEvent.ACTION_UP, t, t + 50, 100);
        touch(switcher, MotionEvent.ACTION_DOWN, t + 100, t + 100, 100);
        touch(switcher, MotionEvent.ACTION_UP, t + 100, t + 150, 100);
        // Full screen hides the action bar and the info panel; the first BACK only restores them,
        // so the activity is not finishing yet.
        assertFalse(details.getSupportActionBar().isShowing());
        assertEquals(View.GONE, details.findViewById(R.id.ship_photos_info).getVisibility());
        details.onBackPressed();
        assertTrue(details.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ship_photos_info).getVisibility());
        assertFalse(details.isFinishing());
        details.onBackPressed();
        assertTrue(details.isFinishing());
        ctl.pause().stop().destroy();

        // A vessel without photos: no count, the no_photo image.
        ShipDetailsActivity kalev = details(KALEV, "KALEV").get();
        kalev.findViewById(R.id.btn_photos).performClick();
        // The photos fragment is inflated after the click, so the wait is for the counter view to
        // exist; text() returns null until then.
        Host.waitFor("the photos tab", () -> kalev.findViewById(R.id.ship_photos_count) != null);
        assertEquals("N/A", text(kalev, R.id.ship_photos_count));
        ImageView none = (ImageView) ((ImageSwitcher) kalev.findViewById(R.id.ship_photos_switcher)).getCurrentView();
        // The drawable's shadow tells which resource it was made from, which is how the
        // placeholder is recognised.
        assertEquals(R.drawable.no_photo, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void proDialogFromTheStarClosesWithTheScreen() {
        ActivityController<ShipDetailsActivity> ctl = details(NORDIC_STAR, "NORDIC STAR");
        // Tapping the star shows the Pro dialog, found as the latest AlertDialog Robolectric
        // recorded.
        ctl.get().findViewById(R.id.ship_details_star).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_dialog_message),
                shadowOf(dialog).getMessage().toString());
        // Destroying the screen must dismiss the dialog too.
        ctl.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchSortsHighlightsAndOpensResults() {
        SearchResultsActivity search = search("nordic");
        ListView list = search.findViewById(R.id.lstSearch);
        // Results load asynchronously; the list is ready once it has three rows.
        Host.waitFor("the results", () -> list.getChildCount() == 3);
        // The subtitle is the format string filled with the result count, 3.
        assertEquals(String.format(search.getString(R.string.search_activity_subtitle), 3), search.getSupportActionBar().getSubtitle());
        // Both names that begin with the query come before the one that holds it in the middle.
        String[] names = {"NORDIC STAR", "NORDIC WIND", "BALTIC NORDIC"};
        // Start of the query in each name: 0, 0 and 7 for BALTIC NORDIC; each highlight spans the
        // six letters of nordic, so it ends at 6, 6 and 13.
        int[] at = {0, 0, 7};
        for (int i = 0; i < 3; i++) {
            Spanned name = (Spanned) ((TextView) list.getChildAt(i).findViewById(R.id.vessels_list_item_name)).getText();
            assertEquals(names[i], name.toString());
            ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
            // Exactly one coloured span per name, covering only the match.
            assertEquals(1, spans.length);
            assertEquals(at[i], name.getSpanStart(spans[0]));
            assertEquals(at[i] + 6, name.getSpanEnd(spans[0]));
        }

        // Tapping row 1 opens the details of NORDIC WIND, with its MMSI and name as extras, the
        // same extras details() uses.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ShipDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(257220002L, open.getLongExtra("MMSI", 0));
        assertEquals("NORDIC WIND", open.getStringExtra("VNAME"));

        // A long press offers add to My Ships (Pro), show on map and cancel, each with its icon.
        ListView menu = longPress(list, 2);
        int[] items = {R.string.search_list_cmenu_add_ms, R.string.search_list_cmenu_show_onmap, R.string.search_list_cmenu_cancel};
        int[] icons = {R.drawable.ic_menu_add, R.drawable.ic_menu_goto, R.drawable.ic_menu_close_clear_cancel};
        for (int i = 0; i < 3; i++) {
            // Each row is built straight from the adapter, so its text and left compound drawable
            // can be checked without laying out the dialog.
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu);
            assertEquals(search.getString(items[i]), row.getText().toString());
            assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        // Add to My Ships is the Pro item: choosing it shows the Pro dialog.
        menu.performItemClick(null, 0, 0);
        assertEquals(search.getString(R.string.pro_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second long press, then Show on map, sends the up intent with command 2 and the MMSI
        // of BALTIC NORDIC.
        longPress(list, 2).performItemClick(null, 1, 1);
        assertEquals(2, upIntent.getIntExtra("VF_COMMAND", 0));
        assertEquals(265330003L, upIntent.getLongExtra("MMSI", 0));
    }

    @Test
    public void searchAfterAStateSaveRunsTheNextQuery() {
        ActivityController<SearchResultsActivity> ctl = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nordic")).setup();
        ListView list = ctl.get().findViewById(R.id.lstSearch);
        Host.waitFor("the results", () -> list.getChildCount() == 3);
        // The app goes to the background and comes back; then BACK leaves the screen.
        ctl.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        ctl.get().onBackPressed();
        ctl.pause().stop().destroy();

        // A new search afterwards must run its own query: one row, KALEV, not the three rows from
        // before the state save.
        ListView next = search("kalev").findViewById(R.id.lstSearch);
        Host.waitFor("the new results", () -> next.getChildCount() == 1
                && "KALEV".equals(rowText(next.getChildAt(0), R.id.vessels_list_item_name)));
    }

    @Test
    public void searchOfflineOnlyWarns() {
        ActivityController<MainActivity> main = Host.start();
        // The shadow connectivity manager reports the mobile network as disconnected, and the
        // broadcast announces the change; idle() delivers it.
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Searching now only warns: the no-internet toast appears and the progress bar stays
        // invisible.
        SearchResultsActivity search = search("nordic");
        assertEquals(search.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void myViewsListAndTapMovesTheMap() {
        // With nothing saved, the tab shows its hint and a count of 0.
        BookmarksActivity empty = myViewsTab();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.fav_views_hint).getVisibility());
        assertEquals("views: 0", text(empty, R.id.bookmarks_subtitle_views));

        // The views are saved before a new Bookmarks screen opens, so the tab reads both from the
        // store.
        saveViews();
        BookmarksActivity bookmarks = myViewsTab();
        ListView list = bookmarks.findViewById(R.id.fav_views_lst);
        Host.waitFor("the saved views", () -> list.getChildCount() == 2);
        assertEquals(View.GONE, bookmarks.findViewById(R.id.fav_views_hint).getVisibility());
        assertEquals("views: 2", text(bookmarks, R.id.bookmarks_subtitle_views));
        // Row 1 is Gulf of Riga because Aland sorts before it by name.
        View row = list.getChildAt(1);
        assertEquals("Gulf of Riga", rowText(row, R.id.myviews_list_item_name));
        // Bounds show as degrees, minutes and seconds: 56.75 becomes 56°45´ and 21.5 becomes
        // 21°30´.
        assertEquals("56°45´00.0″ N", rowText(row, R.id.myviews_list_item_south));
        assertEquals("21°30´00.0″ E", rowText(row, R.id.myviews_list_item_west));
        assertEquals("58°15´00.0″ N", rowText(row, R.id.myviews_list_item_north));
        assertEquals("24°30´00.0″ E", rowText(row, R.id.myviews_list_item_east));

        // Tapping a view sends command 1 with the view's centre and zoom: (56.75 + 58.25) / 2 =
        // 57.5, (21.5 + 24.5) / 2 = 23.0, zoom 8.
        list.performItemClick(row, 1, 1);
        assertEquals(MainActivity.class.getName(), upIntent.getComponent().getClassName());
        assertEquals(1, upIntent.getIntExtra("VF_COMMAND", 0));
        assertEquals(57.5, upIntent.getDoubleExtra("CENTER_LAT", 0), 1e-9);
        assertEquals(23.0, upIntent.getDoubleExtra("CENTER_LON", 0), 1e-9);
        assertEquals(8.0, upIntent.getDoubleExtra("NEW_ZOOM", 0), 1e-9);
    }

    @Test
    public void myViewsEditRenamesDeletesAndHelps() throws Exception {
        saveViews();
        // The thumbnail named in the saved view is put on disk so its removal on delete can be
        // checked.
        File thumb = new File(VFApp.VIEWS_THUMBS, "riga.png");
        assertTrue(thumb.createNewFile());
        BookmarksActivity bookmarks = myViewsTab();
        ListView list = bookmarks.findViewById(R.id.fav_views_lst);
        // In edit mode each row shows a delete tick box and a rename button.
        edit(bookmarks, list);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.myviews_list_item_chk_delete).getVisibility());

        list.getChildAt(0).findViewById(R.id.myviews_list_item_btn_rename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Bothnian Sea");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored file holds the new name and no longer the old one.
        assertTrue(savedViews().contains("Bothnian Sea"));
        assertFalse(savedViews().contains("Aland"));

        // Gulf of Riga still sorts second: tick it and delete.
        Host.waitFor("the renamed row", () -> "Bothnian Sea".equals(rowText(list.getChildAt(0), R.id.myviews_list_item_name)));
        list.getChildAt(1).findViewById(R.id.myviews_list_item_chk_delete).performClick();
        // Clicks the action bar item with id -2; the wait and assertions after it show the ticked
        // view removed.
        find(bookmarks.getWindow().getDecorView(), -2).performClick();
        Host.waitFor("the list without the deleted view", () -> list.getChildCount() == 1);
        assertEquals("Bothnian Sea", rowText(list.getChildAt(0), R.id.myviews_list_item_name));
        assertFalse(savedViews().contains("Gulf of Riga"));
        // Deleting the view also removes riga.png and lowers the count to 1.
        assertFalse(thumb.exists());
        assertEquals("views: 1", text(bookmarks, R.id.bookmarks_subtitle_views));

        // Help shows the same hint text as the empty list.
        shadowOf(bookmarks).clickMenuItem(R.id.fav_views_menu_help);
        assertEquals(bookmarks.getString(R.string.fav_views_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void myViewsMarksFollowTheirViewsAndEndWithTheEditMode() {
        saveViews();
        BookmarksActivity bookmarks = myViewsTab();
        ListView list = bookmarks.findViewById(R.id.fav_views_lst);
        // Aland ticked, then the edit mode left with Done: the next edit starts with no tick.
        edit(bookmarks, list);
        list.getChildAt(0).findViewById(R.id.myviews_list_item_chk_delete).performClick();
        // The appcompat close button of the action mode is the Done that ends edit mode.
        bookmarks.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        edit(bookmarks, list);
        // Gulf of Riga ticked, then renamed so that it sorts first: the delete takes it, not Aland.
        list.getChildAt(1).findViewById(R.id.myviews_list_item_chk_delete).performClick();
        list.getChildAt(1).findViewById(R.id.myviews_list_item_btn_rename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Abo Roads");
        // Abo Roads sorts before Aland, so the ticked view moves to row 0, and its tick has to
        // move with it.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        find(bookmarks.getWindow().getDecorView(), -2).performClick();
        Host.waitFor("the list without the deleted view", () -> list.getChildCount() == 1);
        // Only Aland remains, so the tick went with the renamed view and did not stay on row 1.
        assertEquals("Aland", rowText(list.getChildAt(0), R.id.myviews_list_item_name));
    }

    @Test
    public void myShipsTabAndTabSwitching() {
        // With activeFragment cleared in setUp, Bookmarks opens on My Ships.
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        idle();
        Button ships = bookmarks.findViewById(R.id.btn_my_ships), views = bookmarks.findViewById(R.id.btn_my_views);
        assertTrue(ships.isSelected());
        assertTrue(bookmarks.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MyShipsFragment);
        assertEquals(bookmarks.getString(R.string.my_ships_hint), text(bookmarks, R.id.my_ships_hint));
        assertEquals("ships: 0", text(bookmarks, R.id.bookmarks_subtitle_ships));
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmarks_subtitle_ships).getVisibility());
        // The Pro button on the empty My Ships tab shows the Pro dialog.
        bookmarks.findViewById(R.id.my_ships_btn_pro).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Switching to My Views replaces the fragment, selects its button and hides the ships
        // count.
        views.performClick();
        idle();
        assertTrue(views.isSelected());
        assertFalse(ships.isSelected());
        assertTrue(bookmarks.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MyViewsFragment);
        assertEquals(View.INVISIBLE, bookmarks.findViewById(R.id.bookmarks_subtitle_ships).getVisibility());
        assertEquals("views: 0", text(bookmarks, R.id.bookmarks_subtitle_views));

        // Switching back again: the selection and the fragment follow the tab.
        ships.performClick();
        idle();
        assertTrue(ships.isSelected());
        assertFalse(views.isSelected());
        assertTrue(bookmarks.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MyShipsFragment);
    }

    @Test
    public void bookmarksRestoredInANewProcessShowTheSavedTabAlone() throws Exception {
        ActivityController<BookmarksActivity> ctl = Robolectric.buildActivity(BookmarksActivity.class).setup();
        ctl.get().findViewById(R.id.btn_my_views).performClick();
        idle();
        Bundle state = new Bundle();
        // The state is saved into the bundle as it would be before the process is killed.
        ctl.pause().stop().saveInstanceState(state).destroy();
        setStatic(BookmarksActivity.class, "activeFragment", null);  // the process was killed
        BookmarksActivity restored = Robolectric.buildActivity(BookmarksActivity.class).setup(state).get();
        idle();
        assertTrue(restored.findViewById(R.id.btn_my_views).isSelected());
        // One child in the content frame means the restored My Views fragment was not joined by a
        // freshly added one.
        assertEquals(1, ((ViewGroup) restored.findViewById(R.id.content)).getChildCount());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Opens the details of a vessel as a search result does and waits for them. */
    private static ActivityController<ShipDetailsActivity> details(long mmsi, String name) {
        // The same MMSI and VNAME extras a search result puts on its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShipDetailsActivity.class)
                .putExtra("MMSI", mmsi).putExtra("VNAME", name);
        ActivityController<ShipDetailsActivity> ctl = Robolectric.buildActivity(ShipDetailsActivity.class, intent).setup();
        // Done once the name view shows the requested name; while the view is absent, text() gives
        // null and equals treats that as not yet.
        Host.waitFor("the details of " + name, () -> name.equals(text(ctl.get(), R.id.ship_details_name)));
        return ctl;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Null instead of an exception when the view is not in the layout yet, so waits can keep
        // polling.
        return view == null ? null : view.getText().toString();
    }

    private static void waitPhoto(Activity activity, String count, String photographer) {
        // Both must match, so a photographer left from the previous photo does not pass the wait.
        Host.waitFor("photo " + count, () -> count.equals(text(activity, R.id.ship_photos_count))
                && photographer.equals(text(activity, R.id.ship_photos_Photographer)));
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, fromX);
        // Three moves at quarter steps, 10 ms apart; from 300 to 50 they fall at 237.5, 175 and
        // 112.5, with the up at 50 after 40 ms.
        for (int i = 1; i <= 3; i++) touch(view, MotionEvent.ACTION_MOVE, t, t + 10 * i, fromX + (toX - fromX) * i / 4);
        touch(view, MotionEvent.ACTION_UP, t, t + 40, toX);
    }

    private static void touch(View view, int action, long down, long time, float x) {
        // y is fixed at 100 and no meta keys are set; the events of one gesture share the down
        // time.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        // MotionEvent.obtain takes from a pool, so each event goes back after dispatch.
        event.recycle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by a click is done before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Private fields need setAccessible; the null receiver works because the field is static.
        field.setAccessible(true);
        field.set(null, value);
    }

    private static SearchResultsActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // setup() takes the activity through create, start and resume with the search intent.
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    /** Holds a finger on a row until the long press fires; returns the list of the dialog it opens. */
    private static ListView longPress(ListView list, int position) {
        View row = list.getChildAt(position);
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 pixels inside the row's top-left corner.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0);
        list.dispatchTouchEvent(down);
        // A one-element array lets the lambda keep the dialog it found, since lambdas capture only
        // effectively final locals.
        Dialog[] dialog = new Dialog[1];
        // The long-press menu is an appcompat AlertDialog; any other latest dialog does not end
        // the wait.
        Host.waitFor("the long press menu", () -> (dialog[0] = ShadowDialog.getLatestDialog()) instanceof android.support.v7.app.AlertDialog
                && dialog[0].isShowing());
        // Cancel ends the gesture without an up event, so the row does not also receive a click.
        MotionEvent cancel = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, row.getLeft() + 10, row.getTop() + 10, 0);
        list.dispatchTouchEvent(cancel);
        return ((android.support.v7.app.AlertDialog) dialog[0]).getListView();
    }

    /** Two saved views, made by the app's own store. */
    private static void saveViews() {
        // Gulf of Riga is added first, yet sorts after Aland.
        MyViews views = new MyViews(RuntimeEnvironment.getApplication());
        views.addView("Gulf of Riga", "riga.png", 56.75, 21.5, 58.25, 24.5, 8, 0, 0);
        views.addView("Aland", "aland.png", 59.75, 19.25, 60.5, 21.25, 9, 0, 0);
    }

    private static String savedViews() throws Exception {
        // The store's JSON file in the app's files directory, read whole as UTF-8 so tests can
        // look for names in it.
        return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("my_views.json").toPath()),
                StandardCharsets.UTF_8);
    }

    /** Opens Bookmarks and its My Views tab. */
    private static BookmarksActivity myViewsTab() {
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        // idle() runs what the tab click queued on the main looper.
        bookmarks.findViewById(R.id.btn_my_views).performClick();
        idle();
        return bookmarks;
    }

    /** Enters the edit mode of My Views and waits for the rows to show it. */
    private static void edit(BookmarksActivity bookmarks, ListView list) {
        shadowOf(bookmarks).clickMenuItem(R.id.fav_views_menu_edit);
        // Edit mode is visible once the list holds two rows and the first shows its rename button.
        Host.waitFor("the edit mode", () -> list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.myviews_list_item_btn_rename).getVisibility() == View.VISIBLE);
    }

    private static String rowText(View row, int id) {
        // Compared trimmed, so whitespace around the text in the row does not matter.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /** The action bar item view of a menu item. */
    private static View find(View view, int itemId) {
        // Depth-first search of the view tree: the first action menu item view with the wanted
        // item id is returned, or null if there is none.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
