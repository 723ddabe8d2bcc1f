/*
 * Covers the way into the app: the forward from the home screen to login, sign-in with its user
 * agreement, a refused code exchange, checks on the server address, how agreements are stored, and
 * a recreated login screen. Most tests begin the same way: a home screen with nobody signed in
 * starts LoginActivity, then host.signIn returns the login screen that handles the sign-in
 * redirect, whose code exchange leads to the agreement dialog. Dialogs and toasts are read back
 * through Robolectric's shadows.
 */
package com.tellelin.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign-in and user agreement, against the stand-in sign-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final Host host = new Host();

    /**
     * Only the most recent dialog is returned, so the helper is useful only right after the dialog
     * of interest has appeared.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        // Reads the standard message view of the latest AlertDialog.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startWithNobodySignedInForwardsToLoginWithTheSameActionAndExtras() {
        // The action and extras must survive the forward, so that what the launch asked for still
        // reaches the app after sign-in.
        Intent launch = new Intent(Intent.ACTION_VIEW).putExtra("cameraId", 7L);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        // With nobody signed in, the home screen finishes itself at once.
        assertTrue(home.get().isFinishing());
        Intent login = Host.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, login.getAction());
        assertEquals(7L, login.getLongExtra("cameraId", 0));
    }

    @Test
    public void signInThenAcceptingTheAgreementOpensHome() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<LoginActivity> login = Host.launchNext();
        host.signIn(login.get(), host.serverUrl());
        Host.awaitAgreement();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the agreement starts the home screen.
        ActivityController<HomeActivity> home = Host.launchNext();
        assertEquals(HomeActivity.class, home.get().getClass());
        UserManager userManager = UserManager.getInstance(home.get());
        // The user name is filled in after the home screen starts, so the test waits for it
        // instead of reading it at once.
        Host.await(() -> "ada.keller@example.org".equals(userManager.getCurrentUser().getUser()));
        // The stored server is the exact address that was signed in with.
        assertEquals(host.serverUrl(), userManager.getCurrentUser().getServer());
        assertTrue(userManager.isCurrentUserValid());
    }

    @Test
    public void refusingTheAgreementStaysOnLogin() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<LoginActivity> login = Host.launchNext();
        ActivityController<LoginActivity> exchange = host.signIn(login.get(), host.serverUrl());
        Host.awaitAgreement();
        // Refusing shows a second dialog with the must_accept message, and the login screen
        // neither finishes nor starts another screen.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.await(() -> latestDialog().isShowing());
        assertEquals(exchange.get().getString(R.string.must_accept), dialogMessage());
        assertFalse(exchange.get().isFinishing());
        assertNull(Host.nextStartedActivity());
    }

    @Test
    public void aFailedCodeExchangeStaysOnLogin() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<LoginActivity> login = Host.launchNext();
        ActivityController<LoginActivity> exchange = host.signIn(login.get(), host.serverUrl());
        Host.awaitAgreement();
        // The same authorization code a second time: the server refuses it.
        ActivityController<LoginActivity> again = Host.launch(exchange.getIntent());
        // The relaunch sends the used code again, the refusal shows as the login_fail toast, and
        // the screen stays open for another try.
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(again.get().getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void theAddressMustBeHttpsAndTheNetworkUp() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        LoginActivity login = Host.<LoginActivity>launchNext().get();
        EditText server = login.findViewById(R.id.login_server);

        // An empty address is refused when the button is clicked, with an error set on the field.
        server.setText("");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.empty_inputfield_not_allowed), server.getError());

        // A plain http address is refused through the keyboard's done action too, and no screen is
        // started.
        server.setText("http://localhost:8443");
        server.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.bad_protocol), server.getError());
        assertNull(Host.nextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and a valid https address, the button shows a dialog instead of
        // starting the sign-in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.setText(host.serverUrl());
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.no_network_connection), dialogMessage());
        assertNull(Host.nextStartedActivity());
    }

    @Test
    public void theAgreementIsKeptPerUserAndServer() {
        // Agreements are kept per server and per user name, so changing either one makes
        // isAgreementsAccepted false for the new current user.
        UserManager userManager = UserManager.getInstance(RuntimeEnvironment.getApplication());
        UserDTO user = new UserDTO();
        user.setServer("https://one.example");
        userManager.setCurrentUser(user);
        assertFalse(userManager.isAgreementsAccepted());
        userManager.setAgreementsAccepted();
        assertTrue(userManager.isAgreementsAccepted());

        UserDTO otherServer = new UserDTO();
        otherServer.setServer("https://two.example");
        // The same unset user name on another server counts as not accepted.
        userManager.setCurrentUser(otherServer);
        assertFalse(userManager.isAgreementsAccepted());

        UserDTO otherUser = new UserDTO();
        otherUser.setServer("https://one.example");
        otherUser.setUser("someone@example.org");
        // The same server with a user name set is another key, so it is not accepted either.
        userManager.setCurrentUser(otherUser);
        assertFalse(userManager.isAgreementsAccepted());

        // Terms of another version drop the agreements, and only them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A preference outside the agreements is set to false first, to show below that the
        // version change leaves it as it was.
        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_thumbnails_enabled_key), false).commit();
        // A different terms version drops the stored agreements, so the first user, who accepted
        // before, counts as not accepted.
        UserAgreementsManager.getInstance().checkVersionTos(RuntimeEnvironment.getApplication(), "another version");
        userManager.setCurrentUser(user);
        assertFalse(userManager.isAgreementsAccepted());
        assertFalse(prefs.getBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_thumbnails_enabled_key), true));
    }

    @Test
    public void aLoginScreenMadeAgainDoesNotExchangeTheCodeAgain() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<LoginActivity> login = Host.launchNext();
        ActivityController<LoginActivity> exchange = host.signIn(login.get(), host.serverUrl());
        Host.awaitAgreement();
        // The login screen that received the redirect is recreated, and the test checks that it
        // does not send its code again.
        exchange.recreate();
        Host.pass(1000);
        // Exactly one line of Host.serverLog may contain a /token request, and no failure toast
        // may have been shown.
        assertEquals(1, Host.serverLog.stream().filter(line -> line.contains("/token HTTP")).count());
        assertNull(ShadowToast.getLatestToast());
    }
}
