package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privoria.china.utils.ImageViewSuper;
import com.privoria.china.utils.VideoViews;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 4: the article list of the drawer's list items, its typesettings, paging and taps. */
public class ListFragmentTest extends AppTestBase {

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
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((ViewGroup) list.getChildAt(i)).getChildCount() > 0) {
                items.add((ViewGroup) list.getChildAt(i));
            }
        }
        return items;
    }

    /** Which Typesetting drew the item, told by the views it builds. */
    private static int typesetting(ViewGroup item) {
        View first = item.getChildAt(0);
        if (item instanceof FrameLayout) {
            return first instanceof TextView ? 3 : 1;
        }
        if (first instanceof ImageView) {
            return 0;
        }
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

    private void addNews(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            backend.articles.put(100 + i, new JSONObject().put("ID", 100 + i).put("uid", 1).put("type", "news").put("TYPESETTING", 2)
                    .put("title", "快讯 " + i).put("imglink", "").put("CTIME", "2026-12-01 08:00:00").put("content", "<p>快讯</p>"));
        }
    }

    @Test
    public void loadsPagesOnPullUpReloadsOnPullDownAndOpensTheTappedArticle() throws Exception {
        addNews(25);
        NavigationActivity activity = open(R.id.menu_news);
        assertEquals(20, items(activity).size());
        assertEquals("快讯 24", texts(items(activity).get(0)).get(0));

        ScrollView scroll = activity.findViewById(R.id.list_f_lists);
        View.OnTouchListener touch = shadowOf(scroll).getOnTouchListener();
        scroll.scrollTo(0, activity.findViewById(R.id.list_f_items).getMeasuredHeight() - scroll.getHeight());
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300, 0));
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 300, 0));
        waitFor(() -> items(activity).size() == 29);
        assertEquals("长江经济带新观察", texts(items(activity).get(28)).get(0));

        scroll.scrollTo(0, 0);
        touch = shadowOf(scroll).getOnTouchListener();
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100, 0));
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 700, 0));
        touch.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 700, 0));
        waitFor(() -> items(activity).size() == 20);

        items(activity).get(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("123", article.getStringExtra("id"));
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
        ViewGroup photoLayout = (ViewGroup) items(activity).get(0).getChildAt(0);
        ImageView photo = (ImageView) photoLayout.getChildAt(0);
        ViewGroup videoLayout = (ViewGroup) photoLayout.getChildAt(1);

        photo.performClick();
        VideoViews video = activity.videoView;
        assertEquals(videoLayout, video.getParent());
        assertEquals("http://127.0.0.1:18917/files/seed/v5.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        LinearLayout tools = (LinearLayout) videoLayout.getChildAt(2);
        photo.performClick();
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals("播放", ((Button) tools.getChildAt(0)).getText().toString());

        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tools.getChildAt(1).performClick();
        assertEquals("取消静音", ((Button) tools.getChildAt(1)).getText().toString());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tools.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, tools.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void picturePreviewSetsTheWallpaper() throws Exception {
        NavigationActivity activity = open(R.id.menu_news);
        ImageViewSuper picture = (ImageViewSuper) ((ViewGroup) items(activity).get(0).getChildAt(0)).getChildAt(0);
        waitFor(picture::hasOnClickListeners);

        picture.performClick();
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> withText(decor, "设为壁纸") != null);
        withText(decor, "设为壁纸").performClick();

        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowWallpaperManagerFix.bitmap != null);
        assertTrue(withText(decor, "设为壁纸").isEnabled());
    }
}
