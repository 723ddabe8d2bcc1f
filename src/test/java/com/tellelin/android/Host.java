package com.tellelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.login.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plays the device and the world around the app in tests: starts the stand-in server from stubs/,
 * trusts its certificate, reports the network, offers a browser for the sign-in page, and resets
 * the app's singletons between tests.
 */
public class Host extends ExternalResource {
    private static final File STATE_DIR = new File("target/stubs-test");
    private static final String[] SINGLETONS = {
            "com.tellelin.android.login.UserManager", "com.tellelin.android.appauth.AuthStateManager",
            "com.tellelin.android.filters.FilterManager", "com.tellelin.android.network.NetworkImageManager",
            "com.tellelin.android.network.rest.RestClientManager", "com.tellelin.android.push.PushManager",
            "com.tellelin.android.settings.PreferencesManager", "com.tellelin.android.player.managers.DirectAccessManager",
            "com.tellelin.android.player.managers.VPAudioManager", "com.tellelin.android.player.managers.VideoPlayerManager",
            "com.tellelin.android.player.managers.TimerManager", "com.tellelin.android.ptz.PTZManager",
            "com.tellelin.android.player.pushtotalk.PushToTalkManager"};

    /** What the stand-in camera reported, such as "PLAY live/101?fps=10 over tcp". */
    public static final List<String> cameraLog = new CopyOnWriteArrayList<>();

    /** The requests the stand-in server answered, such as "GET /vms-portal/... HTTP/1.1" 200. */
    public static final List<String> serverLog = new CopyOnWriteArrayList<>();

    /** Frames the device's video decoder was given. */
    public static final AtomicInteger decodedFrames = new AtomicInteger();

    private Process server;
    private Process camera;
    private String serverUrl;
    private String[] roles;
    private int port;

    private int chunkSeconds = 60;

    /** Records come in chunks of this length. */
    public Host withChunkSeconds(int chunkSeconds) {
        this.chunkSeconds = chunkSeconds;
        return this;
    }

    /** Serves on this port instead of a free one. */
    public Host onPort(int port) {
        this.port = port;
        return this;
    }

    /** Serves a user with these roles instead of the data file's. */
    public Host withUserRoles(String... roles) {
        this.roles = roles;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        for (String name : SINGLETONS) {
            Class<?> singleton = Class.forName(name);
            for (Field field : singleton.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (field.getType() == singleton || field.getType().getName().endsWith("AsyncTasks"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        String data = "stubs/server/data.json";
        if (roles != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
            json.getJSONObject("user").put("roles", new JSONArray(roles));
            STATE_DIR.mkdirs();
            data = new File(STATE_DIR, "data-" + port + ".json").getPath();
            Files.write(Paths.get(data), json.toString().getBytes(StandardCharsets.UTF_8));
        }
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                "--state-dir", STATE_DIR.getPath(), "--data", data, "--chunk-seconds", String.valueOf(chunkSeconds))
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = output.readLine();
        if (line == null || !line.startsWith("listening")) {
            throw new IllegalStateException("The stand-in server did not start: " + line);
        }
        serverLog.clear();
        new Thread(() -> output.lines().forEach(serverLog::add)).start();
        serverUrl = "https://localhost:" + port;
        camera = new ProcessBuilder("python3", "stubs/camera/camera.py", "--state-dir", STATE_DIR.getPath())
                .redirectErrorStream(true).start();
        BufferedReader cameraOutput = new BufferedReader(new InputStreamReader(camera.getInputStream()));
        line = cameraOutput.readLine();
        if (line == null || !line.startsWith("streaming")) {
            throw new IllegalStateException("The stand-in camera did not start: " + line);
        }
        cameraLog.clear();
        new Thread(() -> cameraOutput.lines().forEach(cameraLog::add)).start();
        trustCertificate();
        registerDecoders();
        connectNetwork();
        installBrowser();
    }

    /** The activities the tests started, closed after each test so that nothing of them runs on. */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @Override
    protected void after() {
        for (ActivityController<?> controller : STARTED) {
            try {
                controller.close();
            } catch (Throwable ignored) {
                // The activity was already gone, or went down with the test.
            }
        }
        STARTED.clear();
        stopServer();
        camera.destroy();
        try {
            camera.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's decoders: they take H.264 and AAC and count the video frames they get. */
    private static void registerDecoders() {
        decodedFrames.set(0);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            if (in.remaining() > 0) {
                decodedFrames.incrementAndGet();
            }
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    /** The device gives each TextureView under root its SurfaceTexture, as when it is drawn. */
    public static void showSurfaces(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (view.getSurfaceTextureListener() != null && !SHOWN.contains(view)) {
                SHOWN.add(view);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                showSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    private static final java.util.Set<View> SHOWN = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** The server goes away, as when it cannot be reached. */
    public void stopServer() {
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The server goes away while the tokens are due for a refresh, so the refresh meets a network error. */
    public void stopServerBeforeATokenRefresh() {
        UserManager.getInstance(RuntimeEnvironment.getApplication()).getAuthState().setNeedsTokenRefresh(true);
        stopServer();
    }

    public String serverUrl() {
        return serverUrl;
    }

    /** The device trusts the stand-ins' self-signed certificate. */
    public static synchronized void trustCertificate() throws Exception {
        File trustStore = new File(STATE_DIR, "truststore.p12");
        if (!trustStore.exists()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            try (FileInputStream cert = new FileInputStream(new File(STATE_DIR, "cert.pem"))) {
                keyStore.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(cert));
            }
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                keyStore.store(out, "changeit".toCharArray());
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The device checks host names as Android does.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    /** The system tells registered receivers about the network, as it does at boot. */
    public static void connectNetwork() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A browser that can open the sign-in page. */
    private static void installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run on for this long. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The activity's fragment of this type. */
    public static <F extends androidx.fragment.app.Fragment> F fragment(androidx.fragment.app.FragmentActivity activity, Class<F> type) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity, and starts it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launchNext() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStartedActivity()) != null);
        return launch(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            STARTED.add(controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Types the server address on the login screen and signs in, playing the browser: opens the
     * sign-in page, follows its redirect to the app, and hands the response back to the app.
     * Returns the LoginActivity that exchanges the code.
     */
    public <T extends Activity> ActivityController<T> signIn(Activity loginActivity, String address) throws Exception {
        ((EditText) loginActivity.findViewById(R.id.login_server)).setText(address);
        loginActivity.findViewById(R.id.login_button).performClick();
        ActivityController<Activity> management = launchNext();
        Intent browser = nextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        Intent toApp = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        toApp.setClassName(loginActivity, "net.openid.appauth.RedirectUriReceiverActivity");
        launch(toApp);
        management.pause().newIntent(nextStartedActivity()).resume();
        return launchNext();
    }

    /** Waits for the user agreement that follows sign-in; the login screen's progress may show before it. */
    public static AlertDialog awaitAgreement() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Starts the app, signs in to the stand-in server and accepts the user agreement; returns the
     * home screen once its tabs are there.
     */
    public ActivityController<HomeActivity> signedInHome() throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ActivityController<Activity> login = launchNext();
        signIn(login.get(), serverUrl);
        awaitAgreement().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityController<HomeActivity> home = launchNext();
        ViewPager pager = home.get().findViewById(R.id.homeViewPager);
        await(() -> pager.getAdapter() != null);
        return home;
    }
}
