package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privoria.china.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** Starts the backend stand-in for each test, and helps drive the app as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    /** The app's Timers (messages, video) run until their screen is destroyed, which most tests leave undone: cancel them as Timer.cancel() would. */
    @After
    public void stopTimers() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name, since TimerThread is not public.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Field queueField = thread.getClass().getDeclaredField("queue");
                Field scheduling = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                queueField.setAccessible(true);
                scheduling.setAccessible(true);
                Object queue = queueField.get(thread);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                // Both changes are made under the queue's lock and then notify is called. The
                // waiting timer thread wakes, finds no tasks and no more to come, and ends.
                synchronized (queue) {
                    scheduling.set(thread, false);
                    clear.invoke(queue);
                    queue.notify();
                }
            }
        }
    }

    /** News articles 100 and on by user 1, text only, newer than the seeded ones. */
    protected void addNews(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            backend.articles.put(100 + i, new JSONObject().put("ID", 100 + i).put("uid", 1).put("type", "news").put("TYPESETTING", 2)
                    .put("title", "快讯 " + i).put("imglink", "").put("CTIME", "2026-12-01 08:00:00").put("content", "<p>快讯</p>"));
        }
    }

    /** As if an earlier Login had stored this seeded user. */
    protected static void signIn(String id) {
        // commit writes synchronously, so the id is stored before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ID", Context.MODE_PRIVATE).edit().putString("ID", id).commit();
    }

    /** Runs the main looper until done, as the app's network answers come in. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds. Each round moves the looper's clock 20 ms and sleeps 20 ms so
        // answers from other threads can arrive.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for answers that should change nothing. */
    protected static void settle(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the list: pulled up at its bottom, or down from its top, then lifted. */
    protected static void pull(ScrollView scroll, boolean up) {
        View.OnTouchListener touch = shadowOf(scroll).getOnTouchListener();
        // Pulling up scrolls exactly to child height minus view height, because the listener tests
        // the bottom by equality.
        scroll.scrollTo(0, up ? scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight() : 0);
        if (!up) {
            // A first move at 100 fixes the start, so the move to 700 is a 600 px drag, past the
            // 500 px threshold. Pulling up has no such move, so its start is 700 and no refresh is
            // marked.
            touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100, 0));
        }
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 700, 0));
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 700, 0));
    }

    /**
     * Pulls a loaded list up for its next page, pulls up and down again while that page loads, lets it come,
     * then taps the list: the first pull alone loads a page, and the tap loads nothing.
     */
    protected static void pagesOnce(ScrollView scroll, IntSupplier page, BooleanSupplier running) throws InterruptedException {
        // The first pull up sets running. The second pull up and the pull down arrive while it is
        // set and are dropped, so the page grows by exactly one.
        settle(100);
        int first = page.getAsInt();
        pull(scroll, true);
        pull(scroll, true);
        pull(scroll, false);
        assertEquals(first + 1, page.getAsInt());
        waitFor(() -> !running.getAsBoolean());
        // A lift with no move before it finds both flags clear.
        shadowOf(scroll).getOnTouchListener().onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(running.getAsBoolean());
        assertEquals(first + 1, page.getAsInt());
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Arguments alternate key and value. An odd count throws on the last key.
     */
    protected static Intent extras(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /** Taps a drawer menu item and lets the screen it picks come up. */
    protected static void pick(NavigationActivity activity, int menuId) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(menuId));
        // Runs the fragment commit now, so the new fragment's views exist when this returns.
        activity.getFragmentManager().executePendingTransactions();
    }

    /** Starts the activity that the app asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // This takes the intent off the started list, so each call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return launch(type, next);
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            // Depth first, with a view's own text before its children's.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view under root that shows this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest clickable parent as a touch would reach it. */
    protected static void tap(View view) {
        // Some ancestor must have a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog was shown or the latest one is closed.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
