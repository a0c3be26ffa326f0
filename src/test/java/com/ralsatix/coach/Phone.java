package com.ralsatix.coach;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VersionUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        final Process server = new ProcessBuilder("python3", "-u", "stubs/backend/server.py")
                .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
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

    /** The last verification code the server stand-in printed for this phone number. */
    public static String smsCode(String phone) throws IOException {
        Matcher m = Pattern.compile("SMS " + phone + " (\\d+)")
                .matcher(new String(Files.readAllBytes(SERVER_LOG.toPath()), "UTF-8"));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static int coaches;

    /** A new phone number for a coach, so that tests sharing the server stand-in don't meet. */
    public static String newPhoneNumber() {
        return String.format("139%04d%04d", ProcessHandle.current().pid() % 10000, ++coaches);
    }

    /** Posts a form to the server stand-in's API and answers its body; an error answer throws. */
    public static String api(String path, String form, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_ROOT + path).openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(form.getBytes("UTF-8"));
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

    /** Runs the phone for this long: the main looper's clock moves with real time. */
    public void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dispatch();
            frame();
        }
    }

    /** Runs the phone until the condition holds, for at most this long; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** Presses the back key on the activity on top. */
    public void back() throws InterruptedException {
        top().onBackPressed();
        run(100);
    }

    private void dispatch() {
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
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
                swipe(find(top().getWindow().getDecorView(), ViewPager.class));
                break;
            case "tap":
                View v = find(arg);
                if (v.getParent() instanceof AdapterView) {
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

    /** A view of the dialog on top, else of the top activity: by id name, else by its text. */
    public View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        for (View root : new View[]{popup(), d != null && d.isShowing() ? d.getWindow().getDecorView() : null,
                top().getWindow().getDecorView()}) {
            View v = root == null ? null : id != 0 ? root.findViewById(id) : withText(root, name);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalStateException("no view " + name + " on " + screen());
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

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger moving from right to left across the view. */
    private static void swipe(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float[] xs = {0.9f, 0.75f, 0.6f, 0.45f, 0.3f, 0.15f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xs[i] * v.getWidth(), y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** What the screen shows: the top activity's name, its visible texts, and a dialog's or toast's. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        if (popup() != null) {
            sb.append("[popup]\n");
            texts(popup(), sb);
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

    /** Posts a JSON body to the server stand-in's API, as the app's JSON requests do; answers its body. */
    public static String apiJson(String path, String json, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_ROOT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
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
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        View root = popup() != null ? popup().getRootView() : d != null && d.isShowing() ? d.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        if (!root.isInTouchMode()) {
            // a touch puts the window in touch mode, as a phone's input does
            root.getViewRootImpl().touchModeChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The content of the popup window showing over the screen (a menu, a context menu), or null. */
    public View popup() {
        android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView() : null;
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
        Dialog d = ShadowDialog.getLatestDialog();
        for (View v : new View[]{decor, d != null && d.isShowing() ? d.getWindow().getDecorView() : null,
                popup() != null ? popup().getRootView() : null}) {
            if (v != null && screenCanvas != null && v.isAttachedToWindow()) {
                v.draw(screenCanvas);
            }
        }
    }
}
