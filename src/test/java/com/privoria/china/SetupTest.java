/*
 * Robolectric tests of the settings item of NavigationActivity and of NickActivity, run against
 * the shared `backend` as user "2". settings() signs in, waits for the profile, opens the settings
 * item and empties the queue of started activities. Each test then taps rows or picks an icon and
 * checks three things: the intents started, the "ID" preferences and backend.users. Icon and nick
 * saves finish asynchronously, so the tests poll with waitFor before asserting.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

/** Settings (nick, icon, favourites, version) and the nick screen. */
public class SetupTest extends AppTestBase {

    /**
     * Waits until the "ID" preferences hold a non-empty NICK before switching to the settings
     * item, so the nick row checked later already has a value to show.
     */
    private static NavigationActivity settings() throws Exception {
        signIn("2");
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        waitFor(() -> !activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("NICK", "").isEmpty());
        pick(activity, R.id.menu_setup);
        // Drops every activity queued during sign-in and navigation, so getNextStartedActivity in
        // a test returns only what its own taps started.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void showsTheSettingsAndOpensNickAndFavourites() throws Exception {
        NavigationActivity activity = settings();
        View items = activity.findViewById(R.id.list_f_items);
        // The rows flatten to label/value texts: the nick row with the nick, the icon row with no
        // text value, favourites with ">" and the version with "1.0", seven strings in all.
        assertEquals(java.util.Arrays.asList("昵称", "小明", "头像", "收藏", ">", "版本", "1.0"), texts(items));

        tap(withText(items, "昵称"));
        // getNextStartedActivity takes intents off the queue in order, so each tap is checked
        // right after it.
        assertEquals(NickActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(withText(items, "收藏"));
        Intent favs = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), favs.getComponent().getClassName());
        // Favourites reuse ListActivity, told which list to show by the "action" extra "Favs".
        assertEquals("Favs", favs.getStringExtra("action"));
    }

    /** Taps the icon row and answers the picker with a picture. */
    private void pickIcon(NavigationActivity activity) {
        tap(withText(activity.findViewById(R.id.list_f_items), "头像"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());

        // The bytes of seed/u2.png are registered under this uri before the result is delivered,
        // so they are in place whenever the screen opens the uri.
        Uri picture = Uri.parse("content://media/external/images/media/2");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(backend.files.get("seed/u2.png")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void pickedIconIsUploadedSetAndStored() throws Exception {
        NavigationActivity activity = settings();
        pickIcon(activity);
        // The upload and the profile change run in the background; the test polls until the stored
        // icon takes its final form, a ".jpg" name with "!160" appended.
        waitFor(() -> activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ICON", "").endsWith(".jpg!160"));

        // The expected value is the file url of the last upload's save-key plus "!160"; for a
        // save-key "k.jpg" it ends in "/files/k.jpg!160". Preferences and backend user 2 must both
        // hold exactly this string.
        String icon = "http://127.0.0.1:18917/files/" + backend.lastUpload.get("save-key") + "!160";
        assertEquals(icon, activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ICON", ""));
        assertEquals(icon, backend.users.get(2).getString("ICON"));
        assertTrue(backend.files.containsKey(backend.lastUpload.get("save-key")));
        // The upload's "apps" field must contain the Imgaudit.action call for userid 2.
        assertTrue(backend.lastUpload.get("apps").contains("Imgaudit.action?userid=2"));
        // Changing the icon leaves the row texts as they were before.
        assertEquals(java.util.Arrays.asList("昵称", "小明", "头像", "收藏", ">", "版本", "1.0"), texts(activity.findViewById(R.id.list_f_items)));
    }

    @Test
    public void iconPickedAndLeftBeforeItIsSetIsStillStored() throws Exception {
        NavigationActivity activity = settings();
        pickIcon(activity);
        // Leaves settings for the news item while the upload is still running; the icon must still
        // reach both stores.
        pick(activity, R.id.menu_news);
        waitFor(() -> activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ICON", "").endsWith(".jpg!160"));
        assertEquals(activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ICON", ""), backend.users.get(2).getString("ICON"));
    }

    @Test
    public void nickIsSavedStoredAndTheScreenCloses() throws Exception {
        signIn("2");
        // NickActivity is launched on its own, without going through settings.
        NickActivity nick = launch(NickActivity.class, new Intent());
        ((EditText) nick.findViewById(R.id.nick_editText)).setText("小明同学");
        nick.findViewById(R.id.nick_button).performClick();
        // Saving is asynchronous and the screen finishes only after it, so finishing is the signal
        // that both stores are written.
        waitFor(nick::isFinishing);

        assertEquals("小明同学", backend.users.get(2).getString("NICK"));
        assertEquals("小明同学", nick.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("NICK", ""));
    }
}
