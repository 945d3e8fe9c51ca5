/*
 * Drives ListActivity in three modes: the URL list behind the home page's "更多 >" item, whose
 * extras rename the paging and link fields; a tag list reached from the home page; and a signed-in
 * user's favourites, launched directly. Each test waits through loaded until the item count
 * matches and the progress bar is hidden, then checks the drawn rows and where taps lead.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

/** The list screen for a URL with renamed fields, a tag, and the favourites. */
public class ListActivityTest extends AppTestBase {

    private static NavigationActivity home() throws Exception {
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        // Waiting for the headline makes sure the home page's items are built before a test taps
        // one.
        waitFor(() -> withText(activity.findViewById(R.id.home_items), "开源社区周报") != null);
        return activity;
    }

    private static ListActivity loaded(ListActivity list, int count) throws Exception {
        // Waits on both the item count and the progress bar being INVISIBLE, so checks run only
        // after the list has finished loading and hidden its spinner.
        waitFor(() -> list.count == count && list.findViewById(R.id.list_progressBar).getVisibility() == View.INVISIBLE);
        return list;
    }

    @Test
    public void homeUrlListPagesFromOneRenamesItsFieldsAndOpensWebOrArticle() throws Exception {
        NavigationActivity activity = home();
        tap(withText(activity.findViewById(R.id.home_items), "更多 >"));
        ListActivity list = loaded(follow(activity, ListActivity.class), 7);
        ViewGroup items = list.findViewById(R.id.list_items);
        // Seven items, each followed by a split line, give 14 children.
        assertEquals(14, items.getChildCount());

        // The same headline that opens article 7 from the home page opens the web page here, while
        // 国产芯片的十年 still opens its article, id 3.
        tap(withText(items, "开源社区周报"));
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18917/html/index.html", web.getStringExtra("url"));

        tap(withText(items, "国产芯片的十年"));
        Intent article = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("3", article.getStringExtra("id"));
    }

    @Test
    public void tagListShowsOnlyThatTag() throws Exception {
        NavigationActivity activity = home();
        tap(withText(activity.findViewById(R.id.home_items), "科技"));
        ListActivity list = loaded(follow(activity, ListActivity.class), 2);
        assertEquals("科技", list.getSupportActionBar().getTitle().toString());
        // Each article yields three texts in order, title, author and date, and only the two 科技
        // articles appear.
        assertEquals(java.util.Arrays.asList("开源社区周报", "小明", "2026-11-26", "国产芯片的十年", "小明", "2026-11-22"),
                texts(list.findViewById(R.id.list_items)));
    }

    @Test
    public void favouritesPageOnceAtATimeKeepTheirFirstPageAndOpenTheFavouredArticle() throws Exception {
        signIn("2");
        addNews(25);
        for (int i = 0; i < 25; i++) {
            // The 25 favourites point by CONTENTS at articles 100 to 124, all for user 2; with the
            // one favourite the backend already holds, that gives the 26 the list waits for.
            backend.favs.add(new JSONObject().put("uid", 2).put("CONTENTS", 100 + i));
        }
        ListActivity list = loaded(launch(ListActivity.class, extras("action", "Favs", "typesetting", "-1")), 26);
        pagesOnce(list.findViewById(R.id.list_lists), () -> list.npc, () -> list.running);
        ViewGroup items = list.findViewById(R.id.list_items);
        assertEquals(52, items.getChildCount()); // 26 favourites and their split lines

        tap(withText(items, "长江经济带新观察"));
        // Tapping the favoured headline starts an activity whose id extra is that article's, 1.
        assertEquals("1", shadowOf(list).getNextStartedActivity().getStringExtra("id"));
    }
}
