/*
 * Signs in a user whose only role is operator and checks that the home pager then offers two tabs,
 * not the three that HomeTest reaches when the alarm zones tab is present.
 */
package com.tellelin.android.home;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.Host;
import com.tellelin.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alarm zones tab is there only for alarm zone users.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRolesTest {
    @Rule
    public final Host host = new Host().withUserRoles("operator");

    @Test
    public void anOperatorWithoutTheAlarmZoneRoleHasNoAlarmZonesTab() throws Exception {
        HomeActivity home = host.signedInHome().get();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.homeViewPager)).getAdapter().getCount());
    }
}
