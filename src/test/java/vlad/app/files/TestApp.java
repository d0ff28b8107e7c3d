package vlad.app.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import vkapi.VkApiServer;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.API.VK;
import vlad.app.files.Player.MediaController;

/**
 * Test helper: the VK stand-in on a free port, the app pointed at it and started as the launcher
 * does, and the steps a user takes (log in, tap a row, wait for the background threads).
 */
public class TestApp {
    static final String PLUGIN = "vlad.app.files.plugin";
    static final String VK_APP = "com.vkontakte.android";

    final VkApiServer server;
    BaseActivity activity;
    ActivityController<BaseActivity> controller;

    /** Starts the stand-in and points the app's settings at it; installs the given packages. */
    TestApp(String... packages) throws Exception {
        this(Paths.get("stubs/vkapi/sample-data.json"), packages);
    }

    /** The same with the stand-in serving another data file. */
    TestApp(java.nio.file.Path data, String... packages) throws Exception {
        // Singletons outlive a test in Robolectric's sandbox: each test starts without them.
        reset(VK.class, "Instance", null);
        reset(MediaController.class, "Instance", null);
        reset(AppSettings.class, "folder", null);
        MediaController.isDownloading = false;
        ApplicationLoader.allSize = 0;
        server = VkApiServer.start(0, data);
        context().getSharedPreferences("vk", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", server.baseUrl()).putString("authUrl", server.authUrl()).commit();
        for (String name : packages) install(name);
        // Every audio URL plays for three minutes on Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // ApplicationLoader reads the saved pages and downloads on a thread of its own.
        settle(ApplicationLoader.class);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    public static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts BaseActivity from the manifest's launcher intent. */
    BaseActivity start() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        controller = Robolectric.buildActivity(BaseActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app and logs in. */
    BaseActivity loggedIn() throws Exception {
        start();
        login();
        return activity;
    }

    /** The fragment on top of the screen. */
    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** Picks an item of the top page's toolbar menu. */
    void menu(int id) {
        ((Toolbar) visible(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Shows the main screen's tab at this position. */
    void tab(int position) {
        ((ViewPager) visible(R.id.pager)).setCurrentItem(position, false);
        idle();
    }

    /** The rows of the top page's audio list, once it has some. */
    ArrayList items() {
        return ((AudioAdapter) list().getAdapter()).getItems();
    }

    /** Taps the row at this position of the top page's list. */
    void tap(int position) {
        row(list(), position).performClick();
        idle();
    }

    /** Taps the download button of the row at this position and waits until the track is saved. */
    void download(int position) {
        AudioModel audio = (AudioModel) items().get(position);
        row(list(), position).findViewById(R.id.download).performClick();
        waitUntil(() -> ApplicationLoader.isCache(audio.itemId));
    }

    /** Logs in as a user does: the list's login button, VKActivity and the stand-in's sign-in page. */
    void login() throws Exception {
        waitUntil(() -> visible(R.id.login_vk) != null);
        visible(R.id.login_vk).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity vk = finishVKActivity(request.intent);
        shadowOf(activity).receiveResult(request.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        idle();
    }

    /** Runs VKActivity and hands its WebView the redirect that the sign-in page answers. */
    static Activity finishVKActivity(Intent intent) throws Exception {
        ActivityController<VKActivity> controller = Robolectric.buildActivity(VKActivity.class, intent).setup();
        WebView web = (WebView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, redirect);
        return controller.get();
    }

    /** The shown view with this id in the top page, or null. */
    View visible(int id) {
        View found = null;
        View top = page() != null && page().getView() != null ? page().getView() : activity.getWindow().getDecorView();
        for (View v : shown(top, id, new java.util.ArrayList<>())) found = v;
        return found;
    }

    private static java.util.List<View> shown(View v, int id, java.util.List<View> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return out;
        if (v.getId() == id) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                shown(((android.view.ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    /** The shown list of the top page once it has rows. */
    RecyclerView list() {
        waitUntil(() -> visible(R.id.list) != null && ((RecyclerView) visible(R.id.list)).getAdapter() != null
                && ((RecyclerView) visible(R.id.list)).getAdapter().getItemCount() > 0);
        return (RecyclerView) visible(R.id.list);
    }

    /** The row at this adapter position, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pulls the top page's list down to refresh it, as a finger does, and waits for its rows. */
    void refresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) visible(R.id.swipe);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
    }

    /** Scrolls the list down as far as it goes, as a finger does. */
    static void scroll(RecyclerView list) {
        list.scrollBy(0, 100000);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no unnamed thread runs code of the inner classes of type or is about to start. */
    public static void settle(Class<?> type) {
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getName().startsWith("Thread-")
                && Arrays.stream(e.getValue()).allMatch(f -> f.getClassName().equals(Thread.class.getName()))
                || Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(type.getName() + "$"))));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void stop() {
        if (MediaController.getInstance().getActiveAudio() != null) MediaController.getInstance().finish();
        server.stop();
    }
}
