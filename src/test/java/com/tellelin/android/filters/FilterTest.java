/*
 * Exercises filtering by customer and groups, both through the screens and directly. Two tests
 * drive FilterActivity from a signed-in home screen: its container first shows a customer list,
 * and picking a customer replaces that list with a group list. Saving stores the choice in
 * FilterManager's shared instance, and handing the result back makes the home camera list reload.
 * Another test feeds parsed JSON straight to FilterManager, and the last checks that customer
 * requests which fail during a token refresh still answer their listeners while the user stays
 * valid.
 */
package com.tellelin.android.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Filtering the lists by customer and groups.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void aSuperOperatorPicksACustomerAndGroupsAndTheCameraListReloads() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        // The menu click starts FilterActivity for a result; launchNext builds it, and the home
        // screen is given that result by hand further down.
        shadowOf(home.get()).clickMenuItem(R.id.action_filter);
        ActivityController<FilterActivity> filter = Host.launchNext();
        ViewGroup container = filter.get().findViewById(R.id.filterContainer);

        // The container fills asynchronously, so its first child is read only once it exists.
        Host.await(() -> container.getChildCount() > 0);
        ListView customers = (ListView) container.getChildAt(0);
        // There are three customer rows, and the one at position 1 turns out, after saving, to be
        // customer 20.
        assertEquals(3, customers.getCount());
        assertEquals("Bistro Lumen", customers.getItemAtPosition(1));
        // performItemClick with a null view still calls the item click listener, here for position
        // 1 and id 1.
        customers.performItemClick(null, 1, 1);

        // Choosing a customer swaps the ListView for a RecyclerView in the same container, and the
        // wait also needs all three group rows laid out.
        Host.await(() -> container.getChildAt(0) instanceof RecyclerView
                && ((RecyclerView) container.getChildAt(0)).getChildCount() == 3);
        RecyclerView groups = (RecyclerView) container.getChildAt(0);
        // The row text carries three leading no-break spaces before the name, so the expected
        // string includes them. This third row is the group saved as id 21.
        assertEquals("\u00A0\u00A0\u00A0Kitchen", ((TextView) groups.getChildAt(2)).getText().toString());
        groups.getChildAt(2).performClick();
        // Saving finishes the screen and leaves the selection in the FilterManager instance that
        // getInstance returns.
        shadowOf(filter.get()).clickMenuItem(R.id.action_save);
        assertTrue(filter.get().isFinishing());
        FilterManager filterManager = FilterManager.getInstance(filter.get());
        assertEquals(20, filterManager.getSelectedCustomerId());
        assertEquals(Collections.singletonList(21L), filterManager.getSelectedGroupIds());

        // Robolectric does not deliver activity results on its own, so the home screen gets
        // RESULT_OK for the intent it started, and that makes its camera list reload.
        shadowOf(home.get()).receiveResult(shadowOf(home.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        RecyclerView cameras = ((ViewPager) home.get().findViewById(R.id.homeViewPager)).getChildAt(0)
                .findViewById(R.id.recycler_view);
        // After the reload, only one camera belongs to group 21.
        Host.await(() -> cameras.getAdapter() != null && cameras.getChildCount() == 1);
        assertEquals("Kitchen pass", ((TextView) cameras.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void leavingBeforeACustomersGroupsComeIsNoCrash() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        shadowOf(home.get()).clickMenuItem(R.id.action_filter);
        ActivityController<FilterActivity> filter = Host.launchNext();
        ViewGroup container = filter.get().findViewById(R.id.filterContainer);
        // A customer can be picked only once the customer list is in the container.
        Host.await(() -> container.getChildCount() > 0);
        ((ListView) container.getChildAt(0)).performItemClick(null, 1, 1);
        // The groups screen opens and asks for the customer's groups; the user leaves at once.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is torn down right after the groups were asked for, so their reply arrives
        // after destroy. The 2 s pass gives it time to arrive, and the test passes if nothing
        // throws.
        filter.pause().stop().destroy();
        Host.pass(2000);
    }

    @Test
    public void theCustomerFilterIsTheSearchCriteriaAndGroupsNarrowTheCameras() {
        FilterManager filterManager = FilterManager.getInstance(RuntimeEnvironment.getApplication());
        // Camera 1 is in group 13, camera 2 is in groups 11 and 12, and camera 3 is in no group.
        List<CameraTO> cameras = CameraWSParsers.parseGetCameraListResponse("{\"success\":true,\"data\":["
                + "{\"cameraId\":1,\"groupIds\":[13]},{\"cameraId\":2,\"groupIds\":[11,12]},{\"cameraId\":3}]}");
        // A FilterManager with no customer selected returns the camera list unchanged.
        assertFalse(filterManager.isCustomerFilterEnabled());
        assertEquals(cameras, filterManager.filterBySelectedGroups(cameras));

        List<OrganizationGroupTreeTO> tree = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(
                "{\"success\":true,\"data\":[{\"organizationId\":10,\"name\":\"Alpine\",\"children\":["
                        + "{\"organizationId\":12,\"name\":\"Geneva\"}]}]}");
        // Index 0 of the flattened tree is customer 10 and index 1 is its child group 12, which is
        // how they are used as customer and group below.
        List<OrganizationGroupTreeTO> flat = CustomerHelper.treeViewFlat(tree);
        filterManager.setSelection(flat.get(0), Collections.singletonList(flat.get(1)));
        assertTrue(filterManager.isCustomerFilterEnabled());
        // The customer filter is the JSON search criteria holding only the customer id, and group
        // 12 keeps only camera 2, whose groupIds contain it.
        assertEquals("{\"customerIds\":[10]}", filterManager.getCustomerFilter());
        assertEquals(Collections.singletonList(cameras.get(1)), filterManager.filterBySelectedGroups(cameras));

        // clear drops both the customer and the groups, so the unfiltered results come back.
        filterManager.clear();
        assertFalse(filterManager.isCustomerFilterEnabled());
        assertEquals(cameras, filterManager.filterBySelectedGroups(cameras));
    }

    @Test
    public void aNetworkErrorWhileRefreshingTheTokenFailsCustomerRequestsWithoutLoggingOut() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        UserManager users = UserManager.getInstance(home.get());
        // From here on, the server goes away before a token refresh, so each of the three requests
        // below meets a network error.
        host.stopServerBeforeATokenRefresh();
        // Counts the answers from both listeners: two come from the group tree calls, whatever
        // list they are handed, and one from the scenarios failure.
        AtomicInteger answers = new AtomicInteger();
        CustomerWSAsyncTasks tasks = new CustomerWSAsyncTasks(home.get());
        GetGroupsTreeListener groups = new GetGroupsTreeListener() {
            @Override
            public void handleGetGroupsTree(List<OrganizationGroupTreeTO> groups) {
                answers.incrementAndGet();
            }
            @Override
            public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> groups) {
                answers.incrementAndGet();
            }
        };
        tasks.getGroupsTree(groups);
        tasks.getGroupsTreeForCustomer(30L, groups);
        tasks.getActivableScenarios(30, new GetActivableScenariosWSListener() {
            @Override
            public void onGetActivableScenariosSuccesfully(List<ScenarioTO> scenarios) { }
            @Override
            public void onGetActivableScenariosFailure() {
                answers.incrementAndGet();
            }
        });
        // All three requests must answer, and the user must still be valid afterwards, so a
        // network error during a refresh does not count as a refused session.
        Host.await(() -> answers.get() == 3);
        assertTrue(users.isCurrentUserValid());
    }
}
