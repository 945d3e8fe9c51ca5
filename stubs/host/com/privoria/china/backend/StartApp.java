// The start command's host part (see README), not a test: starts the backend stand-in, launches
// NavigationActivity in Robolectric as Android's launcher does, waits for the network answers, prints
// the toolbar title, the drawer's header and menu and the texts on the screen, and saves a screenshot
// of the window to target/start-screen.png. Run only by `mvn test -Dtest=StartApp`.
package com.privoria.china.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.china.NavigationActivity;
import com.privoria.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        long until = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        out.append("toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        out.append("drawer header: ").append(((TextView) navigation.getHeaderView(0).findViewById(R.id.header_textView_nick)).getText()).append('\n');
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            out.append("drawer menu: ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "  (open)" : "").append('\n');
        }
        texts(activity.findViewById(R.id.content_navigation), out);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
        try (OutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("screenshot: ").append(png.getPath()).append('\n');
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("screen: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
