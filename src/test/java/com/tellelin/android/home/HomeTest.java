/*
 * Checks what the home screen's three tabs show once signed in: cameras, records and alarm zones,
 * all filled by the rule's server. Rows are compared by their text and thumbnails by the colour of
 * their centre pixel, which needs real drawing, hence the native graphics mode. pullToRefresh
 * starts a refresh the way the swipe gesture does, and assertImageOfColour waits for a loaded
 * bitmap; both are static so other tests can use them. The last test shows the lists loading only
 * once connectivity returns.
 */
package com.tellelin.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.filters.CustomerHelper;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.home.alarm.AlarmSitesFragment;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;
import com.tellelin.android.player.PlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's lists, as the stand-in server fills them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    @Rule
    public final Host host = new Host();

    /** Pulls the list down, as a finger would. */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        // setRefreshing(true) alone does not call the listener, so the private mListener field is
        // read by reflection and called, as a gesture would. The helper then waits until the
        // fragment turns refreshing off.
        layout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        Host.await(() -> !layout.isRefreshing());
    }

    /** The image shown, once loaded, has the colour the server gives the camera. */
    static void assertImageOfColour(ImageView image, int colour) {
        Host.await(() -> {
            // Until the image has loaded, the drawable may be of another type, so the condition
            // stays false.
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // Only the centre pixel is checked, and each channel may differ by up to 8. For
            // example, a red of 0x1f (31) passes for values from 23 to 39.
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            return Math.abs(Color.red(pixel) - Color.red(colour)) < 9
                    && Math.abs(Color.green(pixel) - Color.green(colour)) < 9
                    && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 9;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraListShowsThumbnailsRefreshesAndOpensACamera() throws Exception {
        ActivityController<HomeActivity> controller = host.signedInHome();
        // The system makes the screen again, as on rotation; its list still refreshes.
        controller.recreate();
        // The controller holds the new instance after recreate, so the activity is taken from it
        // only now.
        HomeActivity home = controller.get();
        View view = Host.fragment(home, CameraListFragment.class).getView();
        pullToRefresh(view.findViewById(R.id.camera_swipe_refresh_layout));
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // With no filter set, the server gives four cameras, and the first row is checked for its
        // name, site and thumbnail colour.
        Host.await(() -> list.getAdapter() != null && list.getChildCount() == 4);
        assertEquals("Entrance", text(list.getChildAt(0), R.id.name));
        assertEquals("Zurich store", text(list.getChildAt(0), R.id.location));
        assertImageOfColour(list.getChildAt(0).findViewById(R.id.thumbnail), 0x1f6fb2);

        // A refresh shows what the server sends now: the first customer's three cameras.
        FilterManager.getInstance(home).setSelection(CustomerHelper.treeViewFlat(CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(
                "{\"success\":true,\"data\":[{\"organizationId\":10,\"name\":\"Alpine Retail\"}]}")).get(0), null);
        // The refresh is started by hand, not through pullToRefresh, so the adapter can be checked
        // before any reply arrives.
        SwipeRefreshLayout refresh = view.findViewById(R.id.camera_swipe_refresh_layout);
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The adapter is cleared as soon as the refresh begins.
        assertNull(list.getAdapter());
        // The refresh is done when a new adapter is set, refreshing has stopped and the selected
        // customer's three rows show.
        Host.await(() -> list.getAdapter() != null && !refresh.isRefreshing() && list.getChildCount() == 3);

        // Row 1 is camera 102, and the click starts PlayerActivity with the camera and media type
        // as serializable extras.
        list.getChildAt(1).performClick();
        Intent player = Host.nextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(102, ((CameraTO) player.getSerializableExtra(PlayerActivity.BUNDLE_TAG_CAMERA)).getCameraId());
        assertEquals(Csts.MediaType.CAMERA, player.getSerializableExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE));
    }

    @Test
    public void recordListShowsSnapshotsAndOpensARecord() throws Exception {
        HomeActivity home = host.signedInHome().get();
        ((ViewPager) home.findViewById(R.id.homeViewPager)).setCurrentItem(1);
        // Tab 1 holds the record list, a ListView found under android.R.id.list.
        ListView list = Host.fragment(home, RecordListFragment.class).getView().findViewById(android.R.id.list);
        Host.await(() -> list.getAdapter() != null && list.getChildCount() == 4);
        assertEquals("Entrance", text(list.getChildAt(0), R.id.name));
        // Rows 0 and 2 expect different snapshot colours, so images bound to the wrong row would
        // fail.
        assertImageOfColour(list.getChildAt(0).findViewById(R.id.thumbnail), 0x1f6fb2);
        assertImageOfColour(list.getChildAt(2).findViewById(R.id.thumbnail), 0x8e44ad);

        // Clicking row 0 opens record 501 as a RECORD media type.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent player = Host.nextStartedActivity();
        assertEquals(501, ((RecordTO) player.getSerializableExtra(PlayerActivity.BUNDLE_TAG_RECORDDTO)).getRecordId());
        assertEquals(Csts.MediaType.RECORD, player.getSerializableExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE));
    }

    @Test
    public void alarmZonesAreArmedDisarmedAndScheduledAtTheServer() throws Exception {
        HomeActivity home = host.signedInHome().get();
        ((ViewPager) home.findViewById(R.id.homeViewPager)).setCurrentItem(2);
        // Tab 2 lists the alarm sites, and clicking a site fills a second recycler view in the
        // same fragment with its zones.
        View view = Host.fragment(home, AlarmSitesFragment.class).getView();
        RecyclerView sites = view.findViewById(R.id.recycler_view);
        Host.await(() -> sites.getChildCount() == 2);
        assertEquals("Zurich store", ((TextView) sites.getChildAt(0)).getText().toString());
        sites.getChildAt(0).performClick();
        RecyclerView zones = view.findViewById(R.id.zone_recycler_view);
        Host.await(() -> zones.getChildCount() == 2);

        // Zone 0 is disarmed and zone 1 armed, then a refresh reloads the zones, so the states
        // checked are the ones the server returns.
        zones.getChildAt(0).findViewById(R.id.btn_disarm).performClick();
        zones.getChildAt(1).findViewById(R.id.btn_arm).performClick();
        pullToRefresh(view.findViewById(R.id.zone_swipe_refresh_layout));
        // The rows are read again after the refresh, because the list may have bound new views.
        View shopFloor = zones.getChildAt(0);
        View office = zones.getChildAt(1);
        // A disarmed zone shows an activated disarm button, and an armed zone shows a selected arm
        // button.
        assertTrue(shopFloor.findViewById(R.id.btn_disarm).isActivated());
        assertFalse(shopFloor.findViewById(R.id.btn_arm).isSelected());
        assertTrue(office.findViewById(R.id.btn_arm).isSelected());
        assertFalse(office.findViewById(R.id.btn_arm).isActivated());

        // After scheduling and a refresh, the office zone's arm button is no longer selected and
        // its schedule button is.
        office.findViewById(R.id.btn_schedule).performClick();
        pullToRefresh(view.findViewById(R.id.zone_swipe_refresh_layout));
        office = zones.getChildAt(1);
        assertFalse(office.findViewById(R.id.btn_arm).isSelected());
        assertTrue(office.findViewById(R.id.btn_schedule).isSelected());
    }

    @Test
    public void listsLoadWhenTheNetworkComesBack() throws Exception {
        host.signedInHome();
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.connectNetwork();

        // A new HomeActivity is built, not the signed-in one reused, so that its start sees no
        // active network: it shows the no_network_connection toast and leaves the pager without an
        // adapter.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.homeViewPager);
        assertEquals(home.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertNull(pager.getAdapter());

        // Restoring the saved network info is enough for the pager to get its adapter and for the
        // camera list to show its four rows.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.connectNetwork();
        Host.await(() -> pager.getAdapter() != null);
        RecyclerView list = Host.fragment(home, CameraListFragment.class).getView().findViewById(R.id.recycler_view);
        Host.await(() -> list.getChildCount() == 4);
    }
}
