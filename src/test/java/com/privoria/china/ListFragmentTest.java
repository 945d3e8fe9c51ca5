/*
 * Opens list screens from NavigationActivity's drawer and inspects the ListFragment they show.
 * items() gathers article views and skips the empty split-line views, and typesetting() infers
 * each item's layout number from the view types it built, so tests can compare layouts as lists of
 * numbers. The tests cover paging up and reloading down, switching away from screens still
 * loading, how the typesetting is chosen, video playback controls, returning to a video cover, and
 * setting a wallpaper from a picture preview, including the failure path.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.privoria.china.utils.ImageViewSuper;
import com.privoria.china.utils.VideoViews;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The article list of the drawer's list items, its typesettings, paging and taps. */
public class ListFragmentTest extends AppTestBase {

    /**
     * Picks the menu item and waits until at least one article view is drawn, so callers start
     * with a loaded list.
     */
    private NavigationActivity open(int menuId) throws Exception {
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        pick(activity, menuId);
        waitFor(() -> items(activity).size() > 0);
        return activity;
    }

    /** The list's article views, split lines left out. */
    private static List<ViewGroup> items(NavigationActivity activity) {
        List<ViewGroup> items = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.list_f_items);
        // The null check lets items() return an empty list while the fragment's view does not
        // exist yet, which the waits in open() rely on.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Split lines have no children and article views have at least one, so the child count
            // alone tells them apart.
            if (((ViewGroup) list.getChildAt(i)).getChildCount() > 0) {
                items.add((ViewGroup) list.getChildAt(i));
            }
        }
        return items;
    }

    /** Which Typesetting drew the item, told by the views it builds. */
    private static int typesetting(ViewGroup item) {
        View first = item.getChildAt(0);
        // A FrameLayout whose first child is a TextView is 3, any other FrameLayout is 1, and a
        // bare ImageView as first child is 0.
        if (item instanceof FrameLayout) {
            return first instanceof TextView ? 3 : 1;
        }
        if (first instanceof ImageView) {
            return 0;
        }
        // Otherwise the first child is a container whose own first child decides: an
        // ImageViewSuper means 52, a TextView means 2, and anything else, such as the plain
        // ImageView of a video cover, means 51.
        View inner = ((ViewGroup) first).getChildAt(0);
        return inner instanceof ImageViewSuper ? 52 : inner instanceof TextView ? 2 : 51;
    }

    private static List<Integer> typesettings(NavigationActivity activity) {
        List<Integer> kinds = new ArrayList<>();
        for (ViewGroup item : items(activity)) {
            kinds.add(typesetting(item));
        }
        return kinds;
    }

    /** Volley's network threads alive now: the app's one request queue keeps the same few. */
    private static long networkThreads() {
        // Counts every live thread that is a Volley NetworkDispatcher; the test compares this
        // count before and after a pull-down reload.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void loadsPagesOnPullUpReloadsOnPullDownAndOpensTheTappedArticle() throws Exception {
        addNews(25);
        NavigationActivity activity = open(R.id.menu_news);
        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.content_navigation);
        // The 25 added news plus the four already there make 29 articles; the first page shows 20,
        // newest first.
        assertEquals(20, items(activity).size());
        assertEquals("快讯 24", texts(items(activity).get(0)).get(0));
        long threads = networkThreads();

        ScrollView scroll = activity.findViewById(R.id.list_f_lists);
        pagesOnce(scroll, () -> list.npc, () -> list.running);
        // One page-up adds the remaining 9 (20 + 9 = 29), ending with the oldest article at index
        // 28.
        assertEquals(29, items(activity).size());
        assertEquals("长江经济带新观察", texts(items(activity).get(28)).get(0));

        // Pulling down reloads from the first page, so the list drops back to 20 items with no
        // more Volley threads than before.
        pull(scroll, false);
        waitFor(() -> items(activity).size() == 20);
        assertEquals(threads, networkThreads());

        items(activity).get(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        // Item 1, the second newest of the added articles, carries id 123.
        assertEquals("123", article.getStringExtra("id"));
    }

    @Test
    public void leavingTheHomePageAndAListBeforeTheyLoadBreaksNothingAndDropsTheListsReceiver() throws Exception {
        NavigationActivity activity;
        synchronized (backend) { // nothing is answered while the home page starts
            activity = launch(NavigationActivity.class, new Intent());
        }
        Thread.sleep(1000); // the answers come, and wait for the main looper, while the screen is left
        // Switching to news and then to video while earlier answers are still due must not fail,
        // and only one Refresh receiver is left registered, not one for each list opened.
        pick(activity, R.id.menu_news);
        Thread.sleep(1000);
        pick(activity, R.id.menu_video);
        waitFor(() -> items(activity).size() == 1);
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("Refresh")).size());
    }

    @Test
    public void typesettingComesFromTheArticleUnlessAVideoForcesOneOrTheMenuOverrides() throws Exception {
        // news, newest first: 6 (52), 4 (3), 2 (0, but it has a vvideo), 1 (0)
        assertEquals(java.util.Arrays.asList(52, 3, 1, 0), typesettings(open(R.id.menu_news)));
        // the follow item forces typesetting 0 and lists only the articles of whom user 2 follows (user 1)
        signIn("2");
        NavigationActivity follow = open(R.id.menu_follow);
        assertEquals(java.util.Arrays.asList(0, 0, 0, 0, 0), typesettings(follow));
        // the video item forces 51
        assertEquals(java.util.Arrays.asList(51), typesettings(open(R.id.menu_video)));
    }

    @Test
    public void videoPlaysPausesMutesAndReplays() throws Exception {
        NavigationActivity activity = open(R.id.menu_video);
        // The video item's first child holds the cover ImageView at index 0 and the video
        // container at index 1.
        ViewGroup photoLayout = (ViewGroup) items(activity).get(0).getChildAt(0);
        ImageView photo = (ImageView) photoLayout.getChildAt(0);
        ViewGroup videoLayout = (ViewGroup) photoLayout.getChildAt(1);

        // The first cover tap moves the activity's single VideoViews into this item's container,
        // points it at the article's video URL and starts it.
        photo.performClick();
        VideoViews video = activity.videoView;
        assertEquals(videoLayout, video.getParent());
        assertEquals("http://127.0.0.1:18917/files/seed/v5.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        LinearLayout tools = (LinearLayout) videoLayout.getChildAt(2);
        // A second tap on the cover shows the tools, and their first button then reads 播放.
        photo.performClick();
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals("播放", ((Button) tools.getChildAt(0)).getText().toString());

        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume is set to 5 first so the mute tap has a nonzero level to drop to 0; the mute
        // button's label switches to 取消静音.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tools.getChildAt(1).performClick();
        assertEquals("取消静音", ((Button) tools.getChildAt(1)).getText().toString());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The third tool button hides the tools and leaves the video playing.
        tools.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, tools.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aVideoCoverTappedAfterAnotherVideoPlayedOpensItsOwnVideoAgain() throws Exception {
        // Article 200 has the newest CTIME, so it sorts first in the video list, ahead of the
        // video already there.
        backend.articles.put(200, new JSONObject().put("ID", 200).put("uid", 1).put("type", "video").put("TYPESETTING", 51)
                .put("title", "航拍：长城").put("imglink", "").put("CTIME", "2026-12-01 08:00:00")
                .put("vvideo", "http://127.0.0.1:18917/files/seed/v200.mp4").put("vvideo_photo", "http://127.0.0.1:18917/files/seed/bg.png"));
        NavigationActivity activity = open(R.id.menu_video);
        waitFor(() -> items(activity).size() == 2);
        ViewGroup first = (ViewGroup) items(activity).get(0).getChildAt(0);
        ViewGroup second = (ViewGroup) items(activity).get(1).getChildAt(0);

        // Tapping the first cover, then the second, then the first again checks that the shared
        // video view moves back to the first item and loads that item's video, not the one last
        // played.
        first.getChildAt(0).performClick();
        second.getChildAt(0).performClick();
        first.getChildAt(0).performClick();
        assertEquals(first.getChildAt(1), activity.videoView.getParent());
        assertEquals("http://127.0.0.1:18917/files/seed/v200.mp4", shadowOf(activity.videoView).getVideoURIString());
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void picturePreviewSetsTheWallpaper() throws Exception {
        NavigationActivity activity = open(R.id.menu_news);
        ImageViewSuper picture = (ImageViewSuper) ((ViewGroup) items(activity).get(0).getChildAt(0)).getChildAt(0);
        // The test waits until the picture has a click listener before tapping it.
        waitFor(picture::hasOnClickListeners);

        picture.performClick();
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> withText(decor, "设为壁纸") != null);
        // With the shadow made to throw, setting the wallpaper fails: the button becomes enabled
        // again and no toast is shown.
        ShadowWallpaperManagerFix.failure = new IOException("no room");
        withText(decor, "设为壁纸").performClick();
        waitFor(() -> withText(decor, "设为壁纸") != null && withText(decor, "设为壁纸").isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Clearing the failure lets the next attempt store a bitmap, show 设置成功 and re-enable the
        // button.
        ShadowWallpaperManagerFix.failure = null;
        withText(decor, "设为壁纸").performClick();
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowWallpaperManagerFix.bitmap != null);
        assertTrue(withText(decor, "设为壁纸").isEnabled());
    }
}
