/*
 * Checks the home page drawn from assets/Home.plist. The first test waits for the article row to
 * load, confirms every plist label is shown, then taps one item of each kind and reads the intent
 * each tap starts. The second test empties the backend's articles and checks that the
 * latest-articles row stays empty.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** The home page built from assets/Home.plist, and where its items lead. */
public class HomeFragmentTest extends AppTestBase {

    @Test
    public void buildsThePlistRowsAndOpensEachKindOfTarget() throws Exception {
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        View home = activity.findViewById(R.id.home_items);
        // The plist's fixed rows appear at once, but the headline only appears after the backend
        // answers, so waiting for it means every row is built.
        waitFor(() -> withText(home, "开源社区周报") != null);

        assertTrue(texts(home).containsAll(java.util.Arrays.asList("频道", "资讯", "科技", "网页", "站点首页", "清理内存", "最新文章", "更多 >", "壁纸：漓江晨雾")));

        tap(withText(home, "科技"));
        // Each tap's intent is read straight after the tap, so each assertion checks the intent
        // from that tap alone.
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("tech", tag.getStringExtra("type"));
        assertEquals("科技", tag.getStringExtra("title"));

        tap(withText(home, "网页"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18917/html/index.html", web.getStringExtra("url"));

        tap(withText(home, "开源社区周报"));
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("7", article.getStringExtra("id"));

        tap(withText(home, "更多 >"));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18917/Articles.action", list.getStringExtra("url"));
        assertEquals("1", list.getStringExtra("firstindex"));
        assertEquals("page", list.getStringExtra("npc"));
        assertEquals("sourceurl", list.getStringExtra("turl"));

        // Clearing first means the null below can only come from the clean-memory item starting
        // nothing, not from an intent left over by an earlier tap.
        shadowOf(activity).clearNextStartedActivities();
        tap(withText(home, "清理内存"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRowWhoseListComesBackEmptyStaysEmpty() throws Exception {
        backend.articles.clear();
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        ViewGroup home = activity.findViewById(R.id.home_items);
        ViewGroup latest = (ViewGroup) home.getChildAt(home.getChildCount() - 1); // 最新文章's row
        // One child means the row has built its inner container, and that container's first child
        // holds the article views; zero children there means the empty answer drew nothing.
        waitFor(() -> latest.getChildCount() == 1);
        assertEquals(0, ((ViewGroup) ((ViewGroup) latest.getChildAt(0)).getChildAt(0)).getChildCount());
    }
}
