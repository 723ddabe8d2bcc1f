/*
 * Lets a user enter a server address and sign in with an OpenID Connect authorization-code flow
 * built on AppAuth, with this activity acting as its own redirect target. loginTriggered validates
 * and normalizes the address, derives the endpoints from it, stores it on the current user and
 * launches the authorization request with a PendingIntent that reopens this activity. onCreate
 * then reads the response from its intent, exchanges the code for tokens and calls
 * onLoginSuccessful or onLoginFailure. Success leads to HomeActivity only once the agreements are
 * accepted; otherwise AgreementFragment is shown and its callbacks here decide. Extras from a
 * push-notification launch are kept in AuthStateManager and forwarded to HomeActivity after login.
 */
package com.tellelin.android.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.notifications.FCMHelper;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.ui.OkAlert;
import com.tellelin.android.util.PermissionUtil;

import java.util.Calendar;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

/** The activity that permits the Authentication to the services. */
public class LoginActivity extends AppCompatActivity implements
        UserAgreementsListener, LoginListener {
    public static final String TAG_LOGS = LoginActivity.class.getSimpleName();
    private EditText serverET;
    private UserManager userManager;
    /**
     * Null whenever no spinner is showing; showLoadingIndicator and dismissLoadingIndicator both
     * test and reset it, so at most one dialog exists at a time.
     */
    private ProgressDialog progressDialog;
    private View mLayout;
    /**
     * Shared singleton that holds the AuthState and the pending push data, so both survive the
     * redirect that reopens this activity with a new intent.
     */
    private AuthStateManager mAuthStateManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must provide the views looked up below, such as the toolbar, login_server,
        // login_button and the two labels, because they are used without null checks.
        if (getResources().getBoolean(R.bool.server_url_enabled)) {
            setContentView(R.layout.activity_login);
        } else {
            setContentView(R.layout.activity_launcher_login);
        }
        userManager = UserManager.getInstance(getApplicationContext());
        mAuthStateManager = AuthStateManager.getInstance(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            if (getResources().getBoolean(R.bool.wl_using_full_actionbar_background)) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.actionbar_background));
            } else {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_launcher_bar);
            }
        }

        if (getResources().getBoolean(R.bool.server_url_enabled)) {
            mLayout = findViewById(R.id.login_activity);
        } else {
            // mLayout is only the anchor view for the Snackbars in onRequestPermissionsResult.
            mLayout = findViewById(R.id.login_simple_activity);
        }

        serverET = findViewById(R.id.login_server);
        // The default server is a starting value; initComponents later overwrites it with the
        // server stored on the current user.
        serverET.setText(getString(R.string.default_server));
        TextView serverEditText = null;
        // Only the editable layout wires the keyboard action; in the other layout the field still
        // supplies the address that loginTriggered reads.
        if (getResources().getBoolean(R.bool.server_url_enabled)) {
            serverEditText = serverET;
        }
        if (serverEditText != null) {
            serverEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Either a hardware Enter key event or the keyboard's Done action starts
                    // login; returning false leaves the event unconsumed, so the editor's default
                    // handling still runs.
                    if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        loginTriggered();
                    }
                    return false;
                }
            });
        }
        final Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginTriggered();
            }
        });
// get the VersionName & VersionCode
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ApplicationInfo app = this.getApplicationInfo();
            String appName = getApplicationContext().getString(app.labelRes);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            TextView copyright = findViewById(R.id.label_copyright_login);
            copyright.setText(String.format(getResources().getString(R.string.copyright),
                    appName, year));
            TextView textView = findViewById(R.id.label_version_info_login);
            textView.setText(String.format(getResources()
                            .getString(R.string.app_version),
                    pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This activity is also the redirect target. The PendingIntent built in loginTriggered
        // reopens it, and AppAuth adds the authorization response to that intent. A plain launch
        // carries no response, and only that case reaches the "Failed" log. An activity made again,
        // as on rotation, keeps its intent, but its one-time code was exchanged already.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        // The exception is read from the same intent and recorded with the response, so the stored
        // AuthState reflects an error as well as a success.
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
        if (response != null && savedInstanceState == null) {
            Log.d("AUTH", "Complete");
            // The auth state is updated with the authorization response first, so the token
            // response applied in the callback extends that same state.
            mAuthStateManager.updateAfterAuthorization(response, ex);
            // This token exchange uses the user manager's service, a different object from the
            // AuthorizationService created locally in loginTriggered.
            AuthorizationService authorizationService = userManager.getAuthService();
            authorizationService.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                    // A null token response is treated as failure; the exception passed to the
                    // callback is not inspected beyond that.
                    if (tokenResponse != null) {
                        mAuthStateManager.updateAfterTokenResponse(tokenResponse, ex);
                        onLoginSuccessful();
                    } else {
                        Log.d("TOKEN", "Retrieval failed");
                        onLoginFailure();
                    }
                }
            });
        } else {
            Log.d("AUTH", "Failed");
        }

//        Keep the Push Notification Intent Action and Bundle for processing after login
        Bundle extras = getIntent().getExtras();
        // The values are kept in the shared manager because the redirect launch built in
        // loginTriggered is a plain intent with no extras, so this activity instance cannot carry
        // them to the point of login success; -1 is only the logging default for missing keys.
        if (extras != null && extras.getBoolean("isPushNotification")) {
            Log.d("AUTH", "Set Push Notification Bundle for processing after login");
            Log.d("AUTH", String.format("Pending Notification with cameraId : %s and date : %s",
                    extras.getLong("cameraId", -1),
                    extras.getLong("eventDateMillis", -1)));

            mAuthStateManager.setPushNotificationBundle(extras);
            mAuthStateManager.setPushNotificationIntentAction(getIntent().getAction());
        }
    }

    /**
     * Dismisses the loading indicator when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the activity, for example when the browser opens for authorization, removes the
        // spinner, and setting the field back to null lets a later login show a new one.
        dismissLoadingIndicator();
    }

    /**
     * Dismiss login data progress indicator if not already dismissed.
     */
    private void dismissLoadingIndicator() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The user agreements are displayed in an AlertDialog.
     */
    private void displayUserAgreement() {
        DialogFragment agreementFragment = new AgreementFragment();
        // Not cancelable, so back or an outside tap cannot close it; the dialog ends only through
        // the accept or refuse callback below.
        agreementFragment.setCancelable(false);
        // The framework fragment manager is used because AgreementFragment extends
        // android.app.DialogFragment.
        agreementFragment.show(getFragmentManager(), "AGREEMENT_FRAGMENT");
    }

    /**
     * Enable Push per user if allowed for push and not already enabled.
     */
    private void enablePushIfNeeded() {
        // The user info is loaded asynchronously; registration happens only when the user's roles
        // allow push and push is not already enabled, and a load failure shows a long toast
        // instead.
        if (getApplication().getResources().getBoolean(R.bool.enable_push_on_login)) {
            userManager.retrieveCurrentUser(new UserChangedListener() {
                @Override
                public void onUserInfoUpdated() {
                    Log.d(TAG_LOGS, "LoginActivity was notified that the current user is loaded");
                    if (PushManager.isAllowedForPush(userManager.getRoles())
                            && !PushManager.getInstance(getApplication()).isPushEnabled()) {
                        FCMHelper.registerToBackendInBackground(null);
                    }
                }

                @Override
                public void onUserInfoUnavailable(@StringRes int reason) {
                    Log.d(TAG_LOGS, "LoginActivity can't retrieve the info of the user, push will not be enabled");
                    Toast.makeText(LoginActivity.this, R.string.register_for_pn_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void initComponents() {
        // Restores the server field after failure, refusal or unsaved credentials; a stored empty
        // server falls back to the default, and a null user leaves the field untouched. Since
        // loginTriggered stores the normalized address on the current user, that normalized form
        // is what reappears.
        UserDTO userDTO = userManager.getCurrentUser();

        if (userDTO != null) {
            if (!userDTO.getServer().isEmpty()) {
                serverET.setText(userDTO.getServer());
            } else {
                serverET.setText(getResources().getString(R.string.default_server));
            }
        }

    }

    private void loginTriggered() {
        serverET.setError(null);

        boolean cancel = false;
        // All spaces are removed and the text is lowercased before validation, so an entry typed
        // with capital letters and stray spaces becomes a lowercase address with no spaces.
        String server = serverET.getText().toString().replace(" ", "").toLowerCase();

        if (TextUtils.isEmpty(server)) {
            serverET.setError(getString(R.string.empty_inputfield_not_allowed));
            cancel = true;
        } else if (!server.startsWith("https://")) {
            serverET.setError(getString(R.string.bad_protocol));
            cancel = true;
        }
//        get the server config
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(server + "/auth/realms/PortalRealm/protocol/openid-connect/auth") /* auth endpoint */,
                Uri.parse(server + "/auth/realms/PortalRealm/protocol/openid-connect/token") /* token endpoint */,
                Uri.parse(server + "/auth/realms/master/clients-registrations/openid-connect")
        );

//        clear previous auth state
        mAuthStateManager.replace(new AuthState());

        // The previous auth state has already been replaced above before this check, so a rejected
        // entry also discards it; past this point a rejection only leaves the field error showing.
        if (!cancel) {
            // When offline, no spinner is shown and only the alert appears.
            if (NetworkConnectivityManager.isOnline(getApplicationContext())) {
                showLoadingIndicator();
                // The server is stored on the current user before the browser opens, so later
                // lookups after the redirect and initComponents can use it.
                UserDTO userDTO = new UserDTO();
                userDTO.setServer(server);
                userManager.setCurrentUser(userDTO);
                // Requests an authorization code; offline_access asks for a refresh token, and the
                // consent prompt makes the server show its consent screen each time.
                AuthorizationRequest authRequest = new AuthorizationRequest
                        .Builder(
                        serviceConfiguration,
                        "morphean-android",
                        ResponseTypeValues.CODE,
                        Uri.parse("com.softcom.tellelin://redirect"))
                        .setScope("offline_access")
                        .setPrompt("consent")
                        .build();

                AuthorizationService authService = new AuthorizationService(LoginActivity.this);

                // From Android 12 a PendingIntent must declare its mutability; it is marked
                // mutable so AppAuth can add the authorization response to the intent, while older
                // versions use no flags.
                int intentFlags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intentFlags = PendingIntent.FLAG_MUTABLE;
                }
                // Completion reopens this activity through the PendingIntent, and the response is
                // then handled in onCreate rather than in a callback here.
                authService.performAuthorizationRequest(
                        authRequest,
                        PendingIntent.getActivity(
                                LoginActivity.this, 0,
                                new Intent(LoginActivity.this, LoginActivity.class), intentFlags));
            } else {
                Log.w(TAG_LOGS, "no internet connection!");
                showOkAlert(R.string.no_network_connection);
            }
        }
    }

    private void showLoadingIndicator() {
        if (progressDialog == null) {
            // The spinner is indeterminate and cancelable, so the back key can dismiss it while
            // the request continues.
            progressDialog = ProgressDialog.show(LoginActivity.this, null, getResources().getString(R.string.login_process_title), true, true);
        }
    }

    @Override
    public void onCredentialsNotSaved() {
        // Only hides the spinner and restores the server field; no error is shown to the user.
        dismissLoadingIndicator();
        initComponents();
    }

    @Override
    public void onLoginFailure() {
        dismissLoadingIndicator();
        // Shows a long toast, then restores the field so the user can retry.
        toaster(R.string.login_fail, true);
        initComponents();
    }

    @Override
    public void onLoginSuccessful() {
        dismissLoadingIndicator();
        // Home is reached only after the agreements are accepted; otherwise the agreement dialog
        // takes over and its callbacks finish the flow.
        if (userManager.isAgreementsAccepted()) {
            enablePushIfNeeded();
            if (mAuthStateManager.getPushNotificationBundle() != null) {
                Log.d("AUTH", "Start HomeActivity with notification bundle");
                // Logging only; the data forwarded below is not affected by this block.
                try {
                    Log.d("AUTH", String.format("Pending Notification with cameraId : %s and date : %s",
                            mAuthStateManager.getPushNotificationBundle().getLong("cameraId", -1),
                            mAuthStateManager.getPushNotificationBundle().getLong("eventDateMillis", -1)));
                } catch (NumberFormatException e) {
//                    PUSH_NOTIFICATION_BUNDLE is not well formatted and not processed
                }
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // The action and extras saved from the original push launch are copied so
                // HomeActivity receives the notification as if it had been opened directly.
                intent.setAction(mAuthStateManager.getPushNotificationIntentAction());
                intent.putExtras(mAuthStateManager.getPushNotificationBundle());
                startActivity(intent);
            } else {
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            }
            // Finishing removes login from the back stack, so back from HomeActivity does not
            // return here.
            finish();
        } else {
            displayUserAgreement();
        }
    }

    @Override
    public void onAgreementAccepted(DialogFragment dialog) {
        Log.d(TAG_LOGS, "Agreements accepted!");
        dialog.dismiss();
        // The acceptance is persisted before leaving; unlike onLoginSuccessful, this path starts
        // HomeActivity without the stored push action and extras.
        userManager.setAgreementsAccepted();
        enablePushIfNeeded();
        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
        finish();
    }

    @Override
    public void onAgreementRefused(DialogFragment dialog) {
        Log.d(TAG_LOGS, "Agreements refused!");
        dialog.dismiss();
        // The user stays on the login screen with the server field restored and must log in again
        // to be offered the agreement once more.
        new OkAlert(this, R.string.must_accept, false);
        initComponents();
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only request code 0 is handled here; its result is shown as a Snackbar on mLayout, and
        // every other code goes to the superclass.
        if (requestCode == 0) {
            // Request for contacts permission.
            Log.i(TAG_LOGS, "Received response for contact permissions request.");

            // Check if the only required permission has been granted
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Contacts permissions have been granted.
                Snackbar.make(mLayout, R.string.permision_available_contacts, Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                Log.i(TAG_LOGS, "Contacts permissions were NOT granted.");
                Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showOkAlert(int errorMessage) {
        // Used for the offline case in loginTriggered; the false argument is passed to OkAlert
        // unchanged.
        new OkAlert(this, errorMessage, false);
    }

    private void toaster(int id, boolean isLongMessage) {
        // The application context is used, so the toast does not depend on this activity staying
        // alive; the flag chooses the long or short duration.
        Toast.makeText(getApplicationContext(), id, isLongMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                .show();
    }
}
