package com.ralsatix.coach;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VersionUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a phone for the app running in Robolectric: it starts the server stand-in,
 * grants the manifest's permissions as an install would, launches the launcher activity, runs the
 * main looper in step with real time (so that network replies arrive), starts the activities and
 * services the app asks for, finishes and resumes them as a task's back stack does, and hands
 * results back. Intents for other apps (dialler, camera, gallery, browser...) are kept in
 * {@link #external}. It does nothing of the app's own work.
 */
public class Phone {
    public static final File SERVER_LOG = new File("target/server.log");
    /** The app version the server stand-in announces (COACH_VERSION_FILE): a test may publish another. */
    public static final File VERSION_FILE = new File("target/version.json");

    static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Entry caller;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();

    /** The app's singletons that a new process would not have (Robolectric keeps statics between tests). */
    private static final String[] SINGLETONS = {"ActivitiesContainer", "tools.UploadFileUtils",
            "tools.LocationUtils", "tools.SPUtils", "db.DBHelper", "db.tabutils.DBCacheUtils",
            "db.tabutils.DBCourseTypeUtils", "db.tabutils.DBScheduleUtils",
            "db.tabutils.DBStudentCourseCountsUtils", "db.tabutils.DBStudentCurrentCourseTypeUtil"};

    public Phone() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.ralsatix.coach." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field activities = ActivitiesContainer.class.getDeclaredField("mActivitiesStack");
        activities.setAccessible(true);
        ((List<?>) activities.get(null)).clear();
        startServer();
        systemApps();
        // the phone's own identity, which getDeviceId reads
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        if (info.services != null) {
            for (ServiceInfo s : info.services) {
                bindable(s);
            }
        }
    }

    /** A bound service gets its binder when the app binds it, as the system would give it. */
    @SuppressWarnings("unchecked")
    private void bindable(ServiceInfo s) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.name);
        ComponentName name = new ComponentName(app, cls);
        Service service = Robolectric.buildService(cls).create().get();
        IBinder binder = service.onBind(new Intent().setComponent(name));
        if (binder != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            service.onDestroy();
        }
    }

    public static synchronized void startServer() throws Exception {
        if (listening(443) && listening(80)) {
            return;
        }
        SERVER_LOG.getParentFile().mkdirs();
        Files.copy(new File("stubs/backend/version.json").toPath(), VERSION_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder pb = new ProcessBuilder("python3", "-u", "stubs/backend/server.py");
        pb.environment().put("COACH_VERSION_FILE", VERSION_FILE.getAbsolutePath());
        final Process server = pb.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !(listening(443) && listening(80)); i++) {
            Thread.sleep(50);
        }
    }

    static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last verification code the server stand-in printed for this phone number (waits for it up to 5 s). */
    public static String smsCode(String phone) throws IOException, InterruptedException {
        String code = null;
        for (int i = 0; i < 100 && code == null; i++, Thread.sleep(50)) {
            Matcher m = Pattern.compile("SMS " + phone + " (\\d+)")
                    .matcher(new String(Files.readAllBytes(SERVER_LOG.toPath()), "UTF-8"));
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    private static int coaches;

    /** A new phone number for a coach, so that tests sharing the server stand-in don't meet. */
    public static String newPhoneNumber() {
        return String.format("139%04d%04d", ProcessHandle.current().pid() % 10000, ++coaches);
    }

    /** Posts a form to the server stand-in's API and answers its body; an error answer throws with its body. */
    public static String api(String path, String form, String token) throws IOException {
        return post(path, form, "application/x-www-form-urlencoded", token);
    }

    /** Posts a JSON body to the server stand-in's API, as the app's JSON requests do; the same answers. */
    public static String apiJson(String path, String json, String token) throws IOException {
        return post(path, json, "application/json; charset=utf-8", token);
    }

    private static String post(String path, String body, String type, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_ROOT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(body.getBytes("UTF-8"));
        if (c.getResponseCode() != 200) {
            throw new IOException(new String(c.getErrorStream().readAllBytes(), "UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * A coach who has installed the app before and logged in with this phone, name and city
     * (a city code of the app's list): the app's own parsers and stores keep the login, so the
     * launcher goes to the main screen. Answers the access token.
     */
    public String signIn(String phoneNumber, String realName, String cityCode) throws Exception {
        api("user/phoneVerification", "phone=" + phoneNumber, null);
        ItemLoginInfo login = ItemLoginInfo.parserLoginInfoData(api("user/login",
                "phone=" + phoneNumber + "&verification=" + smsCode(phoneNumber), null));
        if (realName != null) {
            api("user/editinfo", "RealName=" + URLEncoder.encode(realName, "UTF-8") + "&CityCode="
                    + URLEncoder.encode(cityCode, "UTF-8"), login.accessToken);
        }
        SPUtils.getInstance().saveLoginInfo(login);
        SPUtils.getInstance().saveCoachInfo(ItemCoachInfo.parserCoachInfo(
                api("user/userinfo", "id=0", login.accessToken)));
        SPUtils.getInstance().putInt("app_version_value", VersionUtils.getVersionCode(app));
        return login.accessToken;
    }

    /** Taps the app's icon: starts the manifest's launcher activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the phone for this long: the main looper's clock moves 50 ms a step, in step with real time. */
    public void run(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long t = 0; t < millis; t += 50) {
            // a reply on the wire holds the clock (up to 5 s), so a busy machine doesn't reorder what the app sees
            for (int wait = 0; wait < 500 && onTheWire(); wait++) {
                Thread.sleep(10);
                start += 10;
            }
            // the app's timers (java.util.Timer) keep real time
            Thread.sleep(Math.max(1, start + t + 50 - System.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dispatch();
            frame();
        }
    }

    /** Whether a thread of the app is sending a request or waiting for its reply. */
    private static boolean onTheWire() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("sun.net.www.protocol.http.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What a test reads of the phone or the server stand-in while the phone runs. */
    public interface Reading<T> {
        T read() throws Exception;
    }

    /** Runs the phone until the condition holds, for at most this long; returns the condition. */
    public boolean runUntil(Reading<Boolean> condition, long millis) throws Exception {
        for (long t = 0; t < millis && !condition.read(); t += 50) {
            run(50);
        }
        return condition.read();
    }

    /** Runs the phone until the check holds, for at most this long; else fails with the screen as it is then. */
    public void expect(Reading<Boolean> check, long millis) throws Exception {
        if (!runUntil(check, millis)) {
            throw new AssertionError(screen());
        }
    }

    /** Runs the phone until the reading is the expected value, for at most this long; else fails with both. */
    public <T> void expect(T expected, Reading<T> reading, long millis) throws Exception {
        runUntil(() -> expected.equals(reading.read()), millis);
        org.junit.Assert.assertEquals(expected, reading.read());
    }

    /** Presses the back key on the activity on top. */
    public void back() throws InterruptedException {
        top().onBackPressed();
        run(100);
    }

    private void dispatch() {
        ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(started.intent, started.requestCode);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.controller.get().isFinishing() || e.controller.get().isDestroyed()) {
                finish(e, i == stack.size() - 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri == null) {
            return;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean singleTop = ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (caller != null && singleTop && caller.controller.get().getClass() == cls) {
            caller.controller.newIntent(intent);
            return;
        }
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.pause().stop();
        }
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.caller = caller;
        e.controller = Robolectric.buildActivity(cls, intent);
        stack.add(e);
        e.controller.setup();
    }

    private void finish(Entry e, boolean wasTop) {
        stack.remove(e);
        Activity a = e.controller.get();
        if (!a.isDestroyed()) {
            if (wasTop) {
                e.controller.pause();
            }
            e.controller.stop().destroy();
        }
        if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
            shadowOf(e.caller.controller.get()).receiveResult(e.intent,
                    shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Entry next = stack.get(stack.size() - 1);
            if (!next.controller.get().isFinishing()) {
                next.controller.restart().resume();
            }
        }
    }

    /**
     * One thing a user does: {@code swipe} (left, on the screen's pager), {@code tap:NAME} (a view
     * by id name, or showing this text), {@code type:NAME=TEXT}, {@code code:NAME=PHONE} (types the
     * SMS code that phone received), {@code back}, {@code wait:MILLIS}.
     */
    public void act(String step) throws Exception {
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        String[] p = arg.split("=", 2);
        switch (kv[0]) {
            case "swipe":
                page(true);
                break;
            case "tap":
                View v = find(arg);
                if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                break;
            case "type":
                ((TextView) find(p[0])).setText(p[1]);
                break;
            case "code":
                ((TextView) find(p[0])).setText(smsCode(p[1]));
                break;
            case "back":
                back();
                break;
            case "wait":
                run(Long.parseLong(arg));
                return;
            default:
                throw new IllegalArgumentException(step);
        }
        run(500);
    }

    /**
     * A view of the windows showing (popups and dialogs first, then the top activity): by id name, else by its text.
     * The phone runs until it shows (at most 5 s), as a user waits for what a screen loads before touching it.
     */
    public View find(String name) {
        try {
            if (runUntil(() -> showing(name) != null, 5000)) {
                return showing(name);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no view " + name + " on " + screen());
    }

    private View showing(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : windows()) {
            View v = id != 0 ? root.findViewById(id) : withText(root, name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The root views of the windows showing, topmost first: popups, dialogs, the top activity. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            roots.addAll((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Collections.reverse(roots);
        for (Entry e : stack) {
            if (e.controller.get() != top()) {
                roots.remove(e.controller.get().getWindow().getDecorView());
            }
        }
        roots.removeIf(v -> !v.isShown());
        return roots;
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View
                    && !(clickable.getParent() instanceof AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() || clickable.getParent() instanceof AdapterView ? clickable : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: the top activity's name, the visible texts of its windows, and a toast's. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        for (View root : windows()) {
            texts(root, sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The phone's contacts, as its contacts provider answers them: name, number, name, number... Answers the cursors it gives. */
    public List<Cursor> contacts(final String... nameNumber) {
        final List<Cursor> given = new ArrayList<>();
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(
                android.provider.ContactsContract.AUTHORITY, new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                                 String[] args, String order) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
                for (int i = 0; i < nameNumber.length; i += 2) {
                    Object[] row = new Object[projection.length];
                    for (int k = 0; k < projection.length; k++) {
                        row[k] = projection[k].equals(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)
                                ? nameNumber[i + 1] : nameNumber[i];
                    }
                    c.addRow(row);
                }
                given.add(c);
                return c;
            }

            @Override
            public String getType(android.net.Uri uri) {
                return null;
            }

            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return given;
    }

    /** What the app hands to WeChat (sign-in and share requests) from now on; WeChat still answers them. */
    public List<com.tencent.mm.sdk.modelbase.BaseReq> weChat() {
        final List<com.tencent.mm.sdk.modelbase.BaseReq> sent = new ArrayList<>();
        final App a = (App) app;
        final com.tencent.mm.sdk.openapi.IWXAPI wx = a.api;
        a.api = (com.tencent.mm.sdk.openapi.IWXAPI) java.lang.reflect.Proxy.newProxyInstance(
                wx.getClass().getClassLoader(), new Class<?>[]{com.tencent.mm.sdk.openapi.IWXAPI.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendReq")) {
                        sent.add((com.tencent.mm.sdk.modelbase.BaseReq) args[0]);
                    }
                    return m.invoke(wx, args);
                });
        return sent;
    }

    /** The page the WebView was last asked for arrives: its client hears the load start and finish. */
    public void pageLoaded(android.webkit.WebView web) throws InterruptedException {
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        run(100);
    }

    /** A long press on a view (by id name or text): its long-click listener, else its context menu. */
    public void longTap(String name) throws InterruptedException {
        find(name).performLongClick();
        run(500);
    }

    /** A custom message from the push service: the broadcast JPush sends the app for it. */
    public void push(String message, String extras) throws InterruptedException {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, message)
                .putExtra(JPushInterface.EXTRA_EXTRA, extras);
        app.sendBroadcast(intent);
        run(500);
    }

    /** Taps the notification with this id in the notification shade: sends its content intent. */
    public void tapNotification(int id) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(id);
        }
        n.contentIntent.send();
        run(500);
    }

    /** The next activity the app asked for, also when none of its own is open (a notification's tap). */
    private ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(top() != null ? top() : new Activity()).getNextStartedActivityForResult();
    }

    /** A finger moving across the view from one point to another (fractions of its size), then lifted. */
    public void drag(View v, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        // a finger on the screen puts the window in touch mode
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(v.getViewRootImpl(), "ensureTouchModeLocally",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = (fromX + (toX - fromX) * i / 10) * v.getWidth();
            float y = (fromY + (toY - fromY) * i / 10) * v.getHeight();
            MotionEvent e = MotionEvent.obtain(t, t + i * 30, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            run(50);
        }
        run(250);
    }

    // ---- other apps answering the app: camera, gallery, crop ----

    private static int pictures;

    /** The latest intent the app sent to another app with this action. */
    public Intent externalIntent(String action) {
        for (int i = external.size() - 1; i >= 0; i--) {
            if (action.equals(external.get(i).getAction())) {
                return external.get(i);
            }
        }
        throw new IllegalStateException("no intent " + action + " sent; sent: " + external);
    }

    /** The other app finishes: its result goes to the activity on top, which started it. */
    public void answer(Intent request, int resultCode, Intent data) throws InterruptedException {
        shadowOf(top()).receiveResult(request, resultCode, data);
        run(500);
    }

    /** The camera app takes a w x h picture: a JPEG written to the capture intent's EXTRA_OUTPUT. */
    public void takePicture(int w, int h) throws Exception {
        Intent request = externalIntent(MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = output(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(photo(w, h), "jpg", out);
        }
        answer(request, Activity.RESULT_OK, null);
    }

    /** In the gallery app the user picks one of the phone's pictures, w x h: its Uri comes back. */
    public void pickPicture(int w, int h) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "IMG_" + (++pictures) + ".jpg");
        file.getParentFile().mkdirs();
        ImageIO.write(photo(w, h), "jpg", file);
        answer(externalIntent(Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(MediaStore.scanFile(app.getContentResolver(), file)));
    }

    /** The crop app cuts the picture to the asked aspect, scales it to outputX x outputY and writes EXTRA_OUTPUT. */
    public void crop() throws Exception {
        Intent request = externalIntent("com.android.camera.action.CROP");
        BufferedImage src;
        try (InputStream in = app.getContentResolver().openInputStream(request.getData())) {
            src = ImageIO.read(in);
        }
        int ax = request.getIntExtra("aspectX", 1), ay = request.getIntExtra("aspectY", 1);
        int w = Math.min(src.getWidth(), src.getHeight() * ax / ay), h = w * ay / ax;
        BufferedImage out = new BufferedImage(request.getIntExtra("outputX", w), request.getIntExtra("outputY", h),
                BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(src.getSubimage((src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h),
                0, 0, out.getWidth(), out.getHeight(), null);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = output(output)) {
            ImageIO.write(out, "jpg", stream);
        }
        answer(request, Activity.RESULT_OK, new Intent().setData(output));
    }

    /** Where another app writes a picture it was asked for: a file Uri's file, or a content Uri's stream. */
    private OutputStream output(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : app.getContentResolver().openOutputStream(uri);
    }

    /** What the phone itself has: the media store, and a camera/gallery app that also crops pictures. */
    private void systemApps() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ComponentName crop = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    /** A photo as a camera makes one: a w x h colour gradient with the sensor's noise. */
    private static BufferedImage photo(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(w * 31L + h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = noise.nextInt(25);
                image.setRGB(x, y, (x * 230 / w + n) << 16 | (y * 230 / h + n) << 8 | 0x60 + n);
            }
        }
        return image;
    }

    /**
     * The phone's media store (authority "media"): scan_file gives a picture file its content Uri,
     * which reads and writes that file (file Uris in intents of apps that target SDK 29 or lower
     * are turned into these).
     */
    public static class MediaStoreProvider extends ContentProvider {
        private int scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                File file = new File(arg);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++scanned);
                ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
                resolver.registerInputStreamSupplier(uri, () -> {
                    try {
                        return new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
                resolver.registerOutputStreamSupplier(uri, () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
                out.putParcelable(Intent.EXTRA_STREAM, uri);
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's GPS has a fix here, and the geocoder names this locality for it. */
    public void at(double latitude, double longitude, String locality) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Address address = new Address(Locale.CHINA);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        DeviceGeocoder.addresses = Collections.singletonList(address);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * The phone's geocoder service, which every Geocoder asks (Robolectric's ShadowGeocoder answers
     * only through the instance it was set on): it names the locality of the fix set by at().
     * A test class that locates the phone runs with @Config(shadows = Phone.DeviceGeocoder.class).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** A finger touching the view at this point (fractions of its width and height) and lifting. */
    public void touch(View v, float fx, float fy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t + 20, action, fx * v.getWidth(), fy * v.getHeight(), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        run(500);
    }

    /** Types on the keyboard into the field: each character goes in at the cursor, one at a time. */
    public void typeKeys(String name, String text) throws InterruptedException {
        EditText field = (EditText) find(name);
        field.requestFocus();
        text.codePoints().forEach(c -> field.getText().replace(Math.min(field.getSelectionStart(), field.getSelectionEnd()),
                Math.max(field.getSelectionStart(), field.getSelectionEnd()), new String(Character.toChars(c))));
        run(300);
    }

    /** The view with this id name that shows on screen (a pager's other pages hold views with the same id). */
    public View shown(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        all(top().getWindow().getDecorView(), found);
        for (View v : found) {
            if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return v;
            }
        }
        throw new IllegalStateException("no view " + name + " shown on " + screen());
    }

    /** A shown view inside this one that shows this text. */
    public static View shownText(View in, String text) {
        List<View> found = new ArrayList<>();
        all(in, found);
        for (View v : found) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()
                    && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return v;
            }
        }
        return null;
    }

    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The point in the window at these fractions of the view's width and height. */
    public static int[] at(View v, float fx, float fy) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        return new int[]{p[0] + (int) (v.getWidth() * fx), p[1] + (int) (v.getHeight() * fy)};
    }

    /** A finger put down on the window at this point, held for holdMs, then lifted (a tap or a long press). */
    public void press(int[] p, long holdMs) throws InterruptedException {
        drag(p, p, holdMs);
    }

    /** A finger put down at one point of the window, held for holdMs, moved in steps to another point, lifted there. */
    public void drag(int[] from, int[] to, long holdMs) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, from[0], from[1]);
        run(holdMs);
        for (int i = 1; i <= 10 && from != to; i++) {
            touch(t, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10f, from[1] + (to[1] - from[1]) * i / 10f);
            run(50);
        }
        run(from == to ? 0 : 300);
        touch(t, MotionEvent.ACTION_UP, to[0], to[1]);
        run(500);
        settle();
    }

    /** Runs until no view on screen scrolls any more (at most 3 s), as a user waits before the next touch. */
    private void settle() throws InterruptedException {
        String last = null;
        for (int i = 0; i < 30; i++) {
            StringBuilder scrolls = new StringBuilder();
            for (View root : windows()) {
                List<View> views = new ArrayList<>();
                all(root, views);
                for (View v : views) {
                    scrolls.append(v.getScrollX()).append(',').append(v.getScrollY()).append(';');
                }
            }
            if (scrolls.toString().equals(last)) {
                return;
            }
            last = scrolls.toString();
            run(100);
        }
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        View root = windows().get(0);
        if (!root.isInTouchMode()) {
            // a touch puts the window in touch mode, as a phone's input does
            root.getViewRootImpl().touchModeChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger swiping the pager that shows on screen: to the next page (right to left) or back to the one before. */
    public void page(boolean next) throws InterruptedException {
        List<View> found = new ArrayList<>();
        all(top().getWindow().getDecorView(), found);
        for (View v : found) {
            if (v instanceof ViewPager && v.isShown()) {
                int[] a = at(v, 0.95f, 0.5f), b = at(v, 0.05f, 0.5f);
                drag(next ? a : b, next ? b : a, 0);
                run(1000);
                return;
            }
        }
        throw new IllegalStateException("no pager on " + screen());
    }

    private android.graphics.Canvas screenCanvas;

    /** A frame of the screen: the windows that show are drawn, which moves their scrolls and flings on as a phone's frames do. */
    private void frame() {
        if (top() == null) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        if (screenCanvas == null && decor.getWidth() > 0) {
            screenCanvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(),
                    decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        }
        for (View v : windows()) {
            if (screenCanvas != null && v.isAttachedToWindow()) {
                v.draw(screenCanvas);
            }
        }
    }
}
