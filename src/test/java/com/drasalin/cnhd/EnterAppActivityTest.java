/*
 * Robolectric tests that drive EnterAppActivity against a BackendStub started fresh for each test
 * with two users, while each test adds the editions it needs. The start helper builds the activity
 * with permissions granted, then wraps WholeKind.wx_api in a reflective proxy that logs each
 * call's method name and first argument to wxCalls before forwarding it. Network work runs on
 * background threads, so tests advance the main looper clock for the start-up check and then poll
 * with await until the screen changes or a start request is queued. A default uncaught-exception
 * handler gathers crashes from those threads so a test can assert none occurred.
 */
package com.drasalin.cnhd;

import static android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalin.cnhd.app.CustomApplication;
import com.drasalin.cnhd.config.WholeKind;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EnterAppActivityTest {

    /**
     * Used by the helpers to grant permissions, set the clipboard and read the activity starts
     * Robolectric has queued.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the proxy that start installs, in call order; entry 0 is the method name and
     * entry 1 its first argument.
     */
    private final List<Object[]> wxCalls = new ArrayList<>();
    /**
     * Written from whatever thread throws, through the default handler, so it needs a list that is
     * safe to add to concurrently.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        // These are the only names login2 accepts; demo_user is the account the edition-0 WeChat
        // path logs in.
        backend = new BackendStub().user("alice", "secret").user("demo_user", "YOUR_PASSWORD_HASH").start();
        // Without this, exceptions on the activity's background threads would never reach JUnit,
        // and withoutTheBackend... could not see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopBackend() {
        // Cleared so the handler, which holds this test's list, does not catch crashes for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Frees port 443 so the next test's stub can bind it.
        backend.stop();
    }

    /** Waits, within a bound, for what the activity's background threads post to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, roughly 10 s, and each round runs whatever the background
        // threads posted to the main looper meanwhile.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once the bound is used up.
        assertTrue(done.getAsBoolean());
    }

    private EnterAppActivity start() {
        // Granted before the activity is built so its permission check passes;
        // withoutThePermissionAsksAndToasts builds it without this.
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO,
                MOUNT_UNMOUNT_FILESYSTEMS);
        EnterAppActivity activity = Robolectric.buildActivity(EnterAppActivity.class).setup().get();
        // The handle is read after setup, so the proxy forwards to the one the activity made, and
        // any calls made during setup are never recorded.
        IWXAPI real = WholeKind.wx_api;
        WholeKind.wx_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    wxCalls.add(new Object[]{method.getName(), args[0]});
                    return method.invoke(real, args);
                });
        return activity;
    }

    /** Runs the 1 s start-up check and waits until it has changed the screen or opened Main2Activity. */
    private EnterAppActivity startAndCheck(String clipboard) throws InterruptedException {
        if (clipboard != null) {
            ((ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("", clipboard));
        }
        EnterAppActivity activity = start();
        // Moves the main looper clock forward so the delayed check runs; its network part then
        // finishes on another thread, which the next line waits for.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peek leaves the queued start in place, so callers can still take it with
        // getNextStartedActivity.
        await(() -> activity.findViewById(R.id.loginbtn).getVisibility() == View.GONE
                || shadowOf(application).peekNextStartedActivity() != null);
        return activity;
    }

    private static File logFile() {
        // The activity reads its stored user from here; storeUser writes just a name, while the
        // demo login writes the name, CRLF, then the edition.
        return new File(Environment.getExternalStorageDirectory(), "cnhd/log.txt");
    }

    private static void storeUser(String name) throws Exception {
        // Creates the cnhd folder first, as Files.write does not create missing parents.
        logFile().getParentFile().mkdirs();
        Files.write(logFile().toPath(), name.getBytes(StandardCharsets.UTF_8));
    }

    private void assertAuthRequestSent() {
        // Checks only the most recent recorded call.
        Object[] call = wxCalls.get(wxCalls.size() - 1);
        assertEquals("sendReq", call[0]);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) call[1]).scope);
    }

    private static String text(EnterAppActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithThePermission() {
        EnterAppActivity activity = start();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbtn).getVisibility());
        for (int id : new int[]{R.id.tiptext, R.id.wechatlogin}) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
            // Both views sit three fifths down the screen, with integer division: a 1001 px height
            // gives 3003 / 5 = 600 px.
            assertEquals(metrics.heightPixels * 3 / 5, params.topMargin);
        }
        // Set during onCreate, since start installs the proxy only afterwards.
        assertNotNull(WholeKind.wx_api);
    }

    @Test
    public void withoutThePermissionAsksAndToasts() {
        // No permissions are granted here, so the activity has to request them.
        EnterAppActivity activity = Robolectric.buildActivity(EnterAppActivity.class).setup().get();
        // Robolectric records a permission request as a started activity whose extra lists the
        // names asked for; here only write access is asked.
        Intent request = shadowOf(application).getNextStartedActivity();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertEquals("权限被禁用", ShadowToast.getTextOfLatestToast());

        // A result with one denied entry adds a second toast to the one shown at start.
        activity.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void loginButtonWithoutStoredUserSendsAuthRequest() {
        EnterAppActivity activity = start();
        // With no stored user the button falls through to a WeChat auth request.
        activity.findViewById(R.id.loginbtn).performClick();
        assertAuthRequestSent();
    }

    @Test
    public void loginButtonWithStoredUserOpensMain2() throws Exception {
        storeUser("alice");
        EnterAppActivity activity = start();
        activity.findViewById(R.id.loginbtn).performClick();
        // Taken from the activity's own shadow, which sees the start it made directly on click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("showdata"));
        // Feeds the same intent to Main2Activity to check that the extra reaches its screen.
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class, started).setup().get();
        assertEquals("alice", ((TextView) main2.findViewById(R.id.showdata)).getText().toString());
    }

    @Test
    public void firstBackPressToastsAndIsEaten() {
        EnterAppActivity activity = start();
        // The first press returns false yet leaves the activity running, only showing the exit
        // hint.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshBroadcastRegistersWithWeChatAgain() {
        start();
        // The idle below delivers the broadcast; the receiver then registers the app id again
        // through the proxy.
        application.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(getMainLooper()).idle();
        // Index 0 works because calls made during setup were never recorded.
        assertEquals("registerApp", wxCalls.get(0)[0]);
        assertEquals("YOUR_WECHAT_APP_ID", wxCalls.get(0)[1]);
    }

    @Test
    public void startUpCheckWithEmptyClipboardShowsWeChatLogin() throws Exception {
        // Two editions of one type keep the larger, 3, so this exercises the non-zero path with no
        // clipboard text.
        backend.edition("test", 1).edition("test", 3);
        EnterAppActivity activity = startAndCheck(null);
        assertEquals(application.getString(R.string.wechatkogin), text(activity, R.id.tiptext));
        assertEquals(application.getString(R.string.qrcode_wxlogin), text(activity, R.id.wechatlogin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wechatlogin).getVisibility());
    }

    @Test
    public void startUpCheckWithEditionZeroOffersToEnter() throws Exception {
        // With edition 0 both views switch to the same entry text instead of the WeChat prompt.
        backend.edition("test", 0);
        EnterAppActivity activity = startAndCheck(null);
        assertEquals("进入寸行", text(activity, R.id.tiptext));
        assertEquals("进入寸行", text(activity, R.id.wechatlogin));
    }

    @Test
    public void startUpCheckWithShortOrUnprefixedClipboardShowsWeChatLogin() throws Exception {
        backend.edition("test", 3);
        // "chine" is the prefix with no name after it and "hello alice" lacks the prefix; a new
        // activity is built for each.
        for (String clipboard : new String[]{"chine", "hello alice"}) {
            EnterAppActivity activity = startAndCheck(clipboard);
            assertEquals(application.getString(R.string.qrcode_wxlogin), text(activity, R.id.wechatlogin));
        }
    }

    @Test
    public void startUpCheckWithClipboardUserThatIsStoredOpensMain2() throws Exception {
        backend.edition("test", 3);
        // alice is known to the stub and stored locally, so "chinealice" leads straight to
        // Main2Activity.
        storeUser("alice");
        startAndCheck("chinealice");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("showdata"));
    }

    @Test
    public void startUpCheckWithClipboardUserUnknownToBackendShowsWeChatLogin() throws Exception {
        backend.edition("test", 3);
        // The stub answers checkUser for an unknown name with "chine", so no start is queued.
        EnterAppActivity activity = startAndCheck("chinebob");
        assertEquals(application.getString(R.string.wechatkogin), text(activity, R.id.tiptext));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void startUpCheckWhenCheckUserFailsShowsWeChatLogin() throws Exception {
        backend.edition("test", 3);
        // Without this context the stub answers 404, so the client read fails and the screen falls
        // back to WeChat login.
        backend.server.removeContext("/server/checkUser/");
        EnterAppActivity activity = startAndCheck("chinealice");
        assertEquals(application.getString(R.string.qrcode_wxlogin), text(activity, R.id.wechatlogin));
    }

    @Test
    public void withoutTheBackendStartUpCheckAndWeChatLoginDoNotCrash() throws Exception {
        // Stopped before the activity starts, so every request in the check and the login fails to
        // connect.
        backend.stop();
        EnterAppActivity activity = start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.wechatlogin).performClick();
        // Gives the background threads up to about 1 s to crash before checking.
        for (int i = 0; i < 100 && crashes.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // List equality ignores the list type, so this passes only when nothing was caught.
        assertEquals(List.of(), crashes);
        // The failed check leaves the start screen as it was, login button still shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbtn).getVisibility());
    }

    @Test
    public void weChatLoginWithEditionZeroLogsInDemoUser() throws Exception {
        // With edition 0 the WeChat button logs in demo_user through login2 instead of asking
        // WeChat.
        backend.edition("test", 0);
        EnterAppActivity activity = start();
        activity.findViewById(R.id.wechatlogin).performClick();
        await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo_user", started.getStringExtra("showdata"));
        // The session id the stub issued on login2 is passed on as an extra.
        assertEquals(backend.sessions.get(0), started.getStringExtra("sessionid"));
        assertTrue(started.getBooleanExtra("needUpdate", false));
        assertEquals("demo_user", ((CustomApplication) application).getUsername());
        // The log file now holds the name and the edition, separated by CRLF.
        assertEquals("demo_user\r\n0", new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8));

        // Now that a user is stored, the login button opens Main2Activity directly.
        activity.findViewById(R.id.loginbtn).performClick();
        assertEquals("demo_user", shadowOf(application).getNextStartedActivity().getStringExtra("showdata"));
    }

    @Test
    public void weChatLoginWithOtherEditionSendsAuthRequest() throws Exception {
        backend.edition("test", 3);
        EnterAppActivity activity = start();
        activity.findViewById(R.id.wechatlogin).performClick();
        // The request is sent from a background thread, so the recorded call appears only later.
        await(() -> !wxCalls.isEmpty());
        assertAuthRequestSent();
    }
}
