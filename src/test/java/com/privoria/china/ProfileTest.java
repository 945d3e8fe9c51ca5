/*
 * Checks ProfileActivity for another user and for the signed-in user, paging of the profile's
 * article list, and the follows and followers lists opened from it as AttsActivity. Every test
 * signs in as user 2 and waits on count or a label before inspecting, and text() reads a
 * TextView's text by its id.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** A user's profile, following, and the lists of follows and followers. */
public class ProfileTest extends AppTestBase {

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherUsersProfileShowsTheirArticlesAndInfoAndTogglesFollowingOnce() throws Exception {
        signIn("2");
        ProfileActivity profile = launch(ProfileActivity.class, extras("users", "1"));
        // Waits for both the nick and the five articles so neither part is still loading when the
        // checks run.
        waitFor(() -> text(profile, R.id.profile_textView_nick).equals("编辑部") && profile.count == 5);

        // the profile draws typesettings 0 to 3 only: 51 and 52 leave just their split line
        assertEquals(8, ((android.view.ViewGroup) profile.findViewById(R.id.profile_items)).getChildCount());
        // User 2 already follows user 1, so the button offers 取消关注 and user 1 shows one follower.
        assertEquals("取消关注", text(profile, R.id.profile_button_favoratt));
        assertEquals("粉丝 1", text(profile, R.id.profile_button_follwing));
        // The message button is hidden on another user's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_button_message).getVisibility());

        Button follow = profile.findViewById(R.id.profile_button_favoratt);
        follow.performClick();
        follow.performClick(); // a second tap while the first request runs is ignored
        waitFor(() -> follow.getText().toString().equals("关注"));
        // After a short settle, 2>1 must still be absent, so no second toggle reached the backend.
        settle(200);
        assertFalse(backend.follows.contains("2>1"));

        // Following again restores 2>1 and sends user 1 a 关注了你 message.
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("取消关注"));
        assertTrue(backend.follows.contains("2>1"));
        assertEquals("关注了你", backend.messages.values().stream().reduce((a, b) -> b).get().getString("text"));
    }

    @Test
    public void ownProfileShowsFavouritesAndTheNewMessageCountAndOpensEachList() throws Exception {
        signIn("2");
        // With newmessagecount 3 and messagecount 1 stored, the message button is expected to read
        // 新消息 2.
        profileSharedPreferences().edit().putInt("newmessagecount", 3).putInt("messagecount", 1).commit();
        ProfileActivity profile = launch(ProfileActivity.class, extras("users", "2"));
        // On the user's own profile the follow button shows the favourites count instead.
        waitFor(() -> text(profile, R.id.profile_button_favoratt).equals("收藏 1") && profile.count == 2);

        assertEquals("新消息 2", text(profile, R.id.profile_button_message));
        assertEquals("关注 1", text(profile, R.id.profile_button_atts));

        // Each button opens its list: favourites with the Favs action, the messages as
        // MessageActivity, and follows as AttsActivity titled 关注.
        profile.findViewById(R.id.profile_button_favoratt).performClick();
        assertEquals("Favs", shadowOf(profile).getNextStartedActivity().getStringExtra("action"));
        profile.findViewById(R.id.profile_button_message).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        profile.findViewById(R.id.profile_button_atts).performClick();
        AttsActivity follows = follow(profile, AttsActivity.class);
        waitFor(() -> follows.count == 1);
        assertEquals("关注", follows.getSupportActionBar().getTitle().toString());
        tap(withText(follows.findViewById(R.id.atts_items), "编辑部"));
        assertEquals("1", shadowOf(follows).getNextStartedActivity().getStringExtra("users"));
    }

    @Test
    public void profileArticlesPageOnceAtATime() throws Exception {
        signIn("2");
        addNews(25);
        ProfileActivity profile = launch(ProfileActivity.class, extras("users", "1"));
        // The 25 added news plus user 1's five articles make 30.
        waitFor(() -> profile.count == 30);
        pagesOnce(profile.findViewById(R.id.profile_lists), () -> profile.npc, () -> profile.running);
        // 28 drawn articles and 30 split lines
        assertEquals(58, ((android.view.ViewGroup) profile.findViewById(R.id.profile_items)).getChildCount());
    }

    @Test
    public void followersListsWhoFollowsTheUserAPageAtATime() throws Exception {
        signIn("2");
        for (int i = 0; i < 25; i++) {
            // 25 readers following user 1 join user 2, giving 26 followers and 52 children with
            // split lines after one page-up.
            backend.users.put(100 + i, new JSONObject().put("ID", 100 + i).put("NICK", "读者 " + i).put("ICON", JSONObject.NULL));
            backend.follows.add((100 + i) + ">1");
        }
        ProfileActivity profile = launch(ProfileActivity.class, extras("users", "1"));
        profile.findViewById(R.id.profile_button_follwing).performClick();
        AttsActivity followers = follow(profile, AttsActivity.class);
        waitFor(() -> followers.count == 26);
        assertEquals("粉丝", followers.getSupportActionBar().getTitle().toString());
        pagesOnce(followers.findViewById(R.id.atts_lists), () -> followers.npc, () -> followers.running);
        assertEquals(52, ((android.view.ViewGroup) followers.findViewById(R.id.atts_items)).getChildCount());
        // 小明, who is user 2, is among the followers.
        assertTrue(texts(followers.findViewById(R.id.atts_items)).contains("小明"));
    }

    private static android.content.SharedPreferences profileSharedPreferences() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ID", Context.MODE_PRIVATE);
    }
}
