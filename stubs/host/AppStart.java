/*
 * Host for the README's start command; it stands in for an Android device and is not part of the
 * app. It starts the VK API stand-in (stubs/vkapi) with its sample data, points the app's
 * base-URL settings at it, starts the app under Robolectric from the manifest's launcher intent,
 * prints what the screen shows and writes a PNG of the screen to target/screen.png.
 * It installs no plugin app and signs in no one, as for a new user.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vkapi.VkApiServer;
import vlad.app.files.BaseActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        VkApiServer server = VkApiServer.start(0, Paths.get("stubs/vkapi/sample-data.json"));
        System.out.println("VK API stand-in on " + server.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("vk", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", server.baseUrl()).putString("authUrl", server.authUrl()).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(BaseActivity.class, launch).setup().get();
        // The lists load on the app's own threads; give them a moment.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("== Screen ==");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") ==");
        server.stop();
    }

    /** Prints the texts, tabs and lists that are on screen, in screen order. */
    private static void print(View v, String indent) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            System.out.println(indent + "Tabs: " + tabs.getTabCount() + ", selected " + tabs.getSelectedTabPosition());
        } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            System.out.println(indent + "List: " + ((RecyclerView) v).getAdapter().getItemCount() + " rows");
        }
        if (v instanceof ViewGroup && !(v instanceof TabLayout)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
