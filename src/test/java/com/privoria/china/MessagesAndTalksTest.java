/*
 * Exercises MessageActivity and TalkActivity against the backend. The first test checks how
 * opening the messages updates the counts stored in the ID preferences, where each message leads,
 * and deletion. The second checks that both screens page once over the extra entries seeded. The
 * third posts a comment, replies to one and deletes the reply, checking the backend's rows and the
 * notification message each post creates.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The messages screen and an article's comments. */
public class MessagesAndTalksTest extends AppTestBase {

    @Test
    public void messagesListResetsTheNewCountOpensTheirSourceAndDeletes() throws Exception {
        signIn("1");
        // A stored newmessagecount of 2 lets the test see the screen reset it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ID", Context.MODE_PRIVATE).edit().putInt("newmessagecount", 2).commit();
        MessageActivity messages = launch(MessageActivity.class, extras("users", "1"));
        waitFor(() -> messages.count == 2);

        // After user 1's two messages load, messagecount holds 2 and newmessagecount is back to 0.
        assertEquals(2, messages.getSharedPreferences("ID", Context.MODE_PRIVATE).getInt("messagecount", 0));
        assertEquals(0, messages.getSharedPreferences("ID", Context.MODE_PRIVATE).getInt("newmessagecount", -1));
        ViewGroup items = messages.findViewById(R.id.message_items);
        // Each message yields its sender, text and date in order, with the follow notice first.
        assertEquals(java.util.Arrays.asList("小明", "关注了你", "2026-11-27", "小明", "评论了你的文章：写得好！", "2026-11-27"), texts(items));

        // A comment notice opens its article, id 1, with totalk set, while the follow notice below
        // opens the sender's profile, user 2.
        tap(withText(items, "评论了你的文章：写得好！"));
        Intent article = shadowOf(messages).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("id"));
        assertTrue(article.getBooleanExtra("totalk", false));

        tap(withText(items, "关注了你"));
        assertEquals("2", shadowOf(messages).getNextStartedActivity().getStringExtra("users"));

        // Deleting message 31 removes it from the backend and leaves one message, so two children
        // remain: the message and its line.
        messages.delmessage("31");
        waitFor(() -> messages.count == 1);
        assertFalse(backend.messages.containsKey(31));
        assertEquals(2, items.getChildCount());
    }

    @Test
    public void messagesAndCommentsPageOnceAtATime() throws Exception {
        signIn("1");
        for (int i = 0; i < 25; i++) {
            // 25 messages to user 1 and 25 comments on article 1 join the 2 of each already there,
            // giving 27 for each screen.
            backend.messages.put(200 + i, new JSONObject().put("ID", 200 + i).put("to", 1).put("user", 2).put("text", "消息 " + i)
                    .put("CTIME", "2026-12-01 08:00:00").put("cid", 0));
            backend.talks.put(300 + i, new JSONObject().put("ID", 300 + i).put("article", 1).put("USERS", 2).put("TEXTS", "评论 " + i)
                    .put("CTIME", "2026-12-01 08:00:00").put("totid", 0));
        }
        MessageActivity messages = launch(MessageActivity.class, extras("users", "1"));
        waitFor(() -> messages.count == 27);
        pagesOnce(messages.findViewById(R.id.message_lists), () -> messages.npc, () -> messages.running);
        assertEquals(54, ((ViewGroup) messages.findViewById(R.id.message_items)).getChildCount()); // 27 messages, each with its line

        TalkActivity talk = launch(TalkActivity.class, extras("ids", "1"));
        waitFor(() -> talk.count == 27);
        pagesOnce(talk.findViewById(R.id.talk_lists), () -> talk.npc, () -> talk.running);
        assertEquals(54, ((ViewGroup) talk.findViewById(R.id.talk_items)).getChildCount());
    }

    @Test
    public void commentsArePostedRepliedToAndDeletedByTheirAuthor() throws Exception {
        signIn("3");
        TalkActivity talk = launch(TalkActivity.class, extras("ids", "1"));
        waitFor(() -> talk.count == 2);
        ViewGroup items = talk.findViewById(R.id.talk_items);
        EditText edit = talk.findViewById(R.id.talk_editText);

        edit.setText("我也来说两句");
        talk.findViewById(R.id.talk_button).performClick();
        waitFor(() -> talk.count == 3);
        // reduce((a, b) -> b) takes the last entry in the backend map's iteration order, used here
        // as the newest row.
        JSONObject mine = backend.talks.values().stream().reduce((a, b) -> b).get();
        assertEquals("我也来说两句", mine.getString("TEXTS"));
        // A plain post has totid 0 and notifies the author of article 1, user 1.
        assertEquals(0, mine.getInt("totid"));
        assertEquals(1, backend.messages.values().stream().reduce((a, b) -> b).get().getInt("to"));

        withText(items, "回复").performClick();
        // 回复 fills the box with a reply prefix naming the comment's author, 小明.
        assertEquals("回复 小明 说:", edit.getText().toString());
        edit.append("谢谢");
        talk.findViewById(R.id.talk_button).performClick();
        waitFor(() -> talk.count == 4);
        JSONObject reply = backend.talks.values().stream().reduce((a, b) -> b).get();
        // The reply's totid is 20, the ID of the comment replied to, and its notice goes to that
        // comment's author, user 2.
        assertEquals(20, reply.getInt("totid"));
        assertEquals(2, backend.messages.values().stream().reduce((a, b) -> b).get().getInt("to"));

        // Deleting asks for confirmation; once confirmed, the count drops to 3, the reply is gone
        // from the backend and comment 20 stays.
        withText(items, "删除").performClick();
        assertEquals("确定删除这条评论吗？", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> talk.count == 3);
        assertFalse(backend.talks.containsKey(reply.getInt("ID")));
        assertTrue(backend.talks.containsKey(20));
    }
}
