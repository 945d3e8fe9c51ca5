/*
 * Checks NavigationActivity as launched: a first-run sign-in of a new user, a returning user's
 * stored details and the new-message count on the profile item, message polling ending when the
 * activity is destroyed, the header's setup control, and which fragment or activity each drawer
 * item opens with which arguments or extras. start() launches with the MAIN/LAUNCHER intent.
 * shown() runs pending fragment transactions before reading the content container, so a fragment
 * just chosen from the menu is found even if its transaction has not run yet.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher, its drawer and the screens each menu item opens. */
public class NavigationActivityTest extends AppTestBase {

    private static NavigationActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(NavigationActivity.class, launch);
    }

    private static Fragment shown(NavigationActivity activity) {
        // Runs pending transactions so the fragment just chosen is the one found in
        // content_navigation.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.content_navigation);
    }

    private static Menu menu(NavigationActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void startLogsInANewUserAndOpensTheFirstMenuItem() throws Exception {
        NavigationActivity activity = start();
        // A first launch has no stored ID; the test waits until the activity stores one, which the
        // backend must also know as a user.
        waitFor(() -> !activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ID", "").isEmpty());

        String id = activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ID", "");
        assertTrue(backend.users.containsKey(Integer.parseInt(id)));
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // A new user gets 华夏资讯 as the nick in the drawer header; the first menu item is checked
        // and the home page is shown.
        assertEquals("华夏资讯", ((TextView) navigation.getHeaderView(0).findViewById(R.id.header_textView_nick)).getText().toString());
        assertTrue(menu(activity).getItem(0).isChecked());
        assertTrue(shown(activity) instanceof HomeFragment);

        // Back on this screen asks for confirmation instead of leaving.
        activity.onBackPressed();
        assertEquals("确定要退出吗？", dialogMessage());
    }

    @Test
    public void returningUserKeepsTheirIdAndSeesTheNewMessageCountOnTheProfileItem() throws Exception {
        signIn("1");
        NavigationActivity activity = start();
        // The profile item's title gains a bracketed count once the new-message check answers.
        waitFor(() -> menu(activity).findItem(R.id.menu_profile).getTitle().toString().contains("("));

        // User 1 has two messages in the backend, shown in the title and stored as
        // newmessagecount, while ID and NICK come from the backend's user 1.
        assertEquals("个人主页 (有 2 条新消息)", menu(activity).findItem(R.id.menu_profile).getTitle().toString());
        assertEquals("1", activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("ID", ""));
        assertEquals("编辑部", activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("NICK", ""));
        assertEquals(2, activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getInt("newmessagecount", 0));
    }

    @Test
    public void messagePollingStopsWithTheScreen() throws Exception {
        signIn("1");
        // Built with an ActivityController so the test can destroy the activity and then watch for
        // further polls.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, new Intent()).setup();
        SharedPreferences ids = controller.get().getSharedPreferences("ID", Context.MODE_PRIVATE);
        waitFor(() -> ids.getInt("newmessagecount", 0) == 2);
        controller.destroy();

        // A poll still running after destroy would pick up message 99 and store 3, so the count
        // staying at 2 shows that polling ended.
        backend.messages.put(99, new JSONObject().put("ID", 99).put("to", 1).put("user", 2).put("text", "关注了你")
                .put("CTIME", "2026-12-01 08:00:00").put("cid", 0));
        settle(4000); // past the next 3-second poll
        assertEquals(2, ids.getInt("newmessagecount", 0));
    }

    @Test
    public void headerSetupControlOpensSettingsAndClosesTheDrawer() {
        NavigationActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // Tapping the header icon shows SetupFragment, closes the open drawer and sets the toolbar
        // title to 设置.
        navigation.getHeaderView(0).findViewById(R.id.header_imageButton_icon).performClick();

        assertTrue(shown(activity) instanceof SetupFragment);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("设置", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void eachMenuItemsClassPicksItsScreenAndHandsOnItsSettings() {
        signIn("2");
        NavigationActivity activity = start();
        Menu menu = menu(activity);

        // Calling onNavigationItemSelected directly skips the drawer UI; each item's settings
        // reach its fragment as arguments.
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_news));
        Fragment news = shown(activity);
        assertTrue(news instanceof ListFragment);
        assertEquals("news", news.getArguments().getString("type"));
        assertEquals("1", news.getArguments().getString("split"));
        assertEquals("资讯", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        activity.onNavigationItemSelected(menu.findItem(R.id.menu_follow));
        Fragment follow = shown(activity);
        // The follow item passes att 1, forces typesetting 0 and uses the Articles action.
        assertEquals("1", follow.getArguments().getString("att"));
        assertEquals("0", follow.getArguments().getString("typesetting"));
        assertEquals("Articles", follow.getArguments().getString("action"));

        activity.onNavigationItemSelected(menu.findItem(R.id.menu_web));
        assertTrue(shown(activity) instanceof WebFragment);
        assertEquals("http://127.0.0.1:18917/html/index.html", shown(activity).getArguments().getString("url"));

        activity.onNavigationItemSelected(menu.findItem(R.id.menu_setup));
        assertTrue(shown(activity) instanceof SetupFragment);
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_barcode));
        assertTrue(shown(activity) instanceof BarcodeFragment);
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_system));
        assertTrue(shown(activity) instanceof SystempreFragment);
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_home));
        assertTrue(shown(activity) instanceof HomeFragment);

        // The write and profile items start activities instead of swapping fragments, and profile
        // passes the signed-in user's id, 2.
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_write));
        Intent write = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), write.getComponent().getClassName());
        assertEquals("news", write.getStringExtra("type"));

        activity.onNavigationItemSelected(menu.findItem(R.id.menu_profile));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("users"));
    }
}
