/*
 * Drives CreateActivity as a user would and checks what the backend stores. The preview is a
 * WebView whose last loaded HTML is scanned for block ids. write presses a control, runs a real
 * AtextActivity with the given text and hands its result back, then pageFinished reports the load
 * to the WebView client as a finished page would. Block moves go through the JavaScript interface
 * registered as jsObj, as the page's buttons call it. One test writes and publishes a new article
 * from the drawer; the other edits a stored one and checks that HTML escaping holds on loading and
 * on publishing.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writing an article from title and text blocks and a picture, moving blocks, publishing and editing. */
public class CreateActivityTest extends AppTestBase {

    private static WebView preview(CreateActivity create) {
        return create.findViewById(R.id.create_webView);
    }

    /** The block ids of the preview page, in their order. */
    private static List<String> blocks(CreateActivity create) {
        List<String> ids = new ArrayList<>();
        // Matches each div with a clear:both style and an id of ID followed by digits; ids come
        // out in page order.
        Matcher matcher = Pattern.compile("<div style=\"clear:both\" id=\"(ID\\d+)\"").matcher(shadowOf(preview(create)).getLastLoadData().data);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    /** The preview page has loaded, as the WebView tells its client. */
    private static void pageFinished(CreateActivity create) {
        shadowOf(preview(create)).getWebViewClient().onPageFinished(preview(create), "about:blank");
    }

    /** Presses a control, answers the AtextActivity it opens with this text, and returns. */
    private static void write(CreateActivity create, String control, String text) throws Exception {
        Thread.sleep(2); // block ids are the time in milliseconds
        withText(create.getWindow().getDecorView(), control).performClick();
        ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
        // The request intent carries the extras AtextActivity reads, so this is the real editing
        // screen with the caller's text and result code.
        AtextActivity atext = launch(AtextActivity.class, request.intent);
        ((EditText) atext.findViewById(R.id.atext_editText)).setText(text);
        atext.findViewById(R.id.atext_button).performClick();
        assertTrue(atext.isFinishing());
        // The result code AtextActivity chose from the caller's result extra goes back unchanged,
        // so CreateActivity gets the code it sent.
        shadowOf(create).receiveResult(request.intent, shadowOf(atext).getResultCode(), shadowOf(atext).getResultIntent());
        pageFinished(create);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Highest ID among stored articles, which after a publish is the new one; null when there are
     * none.
     */
    private JSONObject newest() throws Exception {
        JSONObject newest = null;
        for (JSONObject article : backend.articles.values()) {
            newest = newest == null || article.getInt("ID") > newest.getInt("ID") ? article : newest;
        }
        return newest;
    }

    @Test
    public void writesMovesAndPublishesThenTheListReloads() throws Exception {
        signIn("2");
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        // Waits until the signed-in user's nick is saved in preferences; the stored article's
        // sourcename is compared with it later.
        waitFor(() -> !activity.getSharedPreferences("ID", Context.MODE_PRIVATE).getString("NICK", "").isEmpty());
        pick(activity, R.id.menu_news);
        // The news list must be loaded first so its reload after publishing can be seen.
        waitFor(() -> withText(activity.findViewById(R.id.list_f_items), "三城记：春天的模样") != null);
        pick(activity, R.id.menu_write);
        CreateActivity create = follow(activity, CreateActivity.class);
        View publish = create.findViewById(R.id.create_button_create);

        // Publishing with no title asks whether to set one; the negative answer closes the dialog,
        // and the title is written next.
        publish.performClick();
        assertEquals("现在设置标题吗？", dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        write(create, "标题", "家乡的秋天");
        // With a title but no blocks, publishing shows an empty-content message instead.
        publish.performClick();
        assertEquals("内容不能为空", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        write(create, "文字", "第一段");
        write(create, "文字", "第二段");
        withText(create.getWindow().getDecorView(), "图片").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://media/external/images/media/3");
        // The Uri is given the bytes of a seeded backend file, so the picture has real image data.
        shadowOf(create.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(backend.files.get("seed/a1.png")));
        // Keeps the picture's block id apart from the second text block's, as ids are millisecond
        // times.
        Thread.sleep(2);
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The picture block arrives asynchronously, so the test waits for a third block.
        waitFor(() -> blocks(create).size() == 3);
        pageFinished(create);

        List<String> ids = blocks(create);
        CreateActivity.JavaScriptObject page = (CreateActivity.JavaScriptObject) shadowOf(preview(create)).getJavascriptInterface("jsObj");
        // Blocks start as first, second, picture; moving the first down gives second, first,
        // picture; moving the picture up gives second, picture, first, the order the stored body
        // must show.
        page.downitem(ids.get(0));
        page.upitem(ids.get(2));
        publish.performClick();
        assertEquals("确定发布这篇文章吗？", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(create::isFinishing);

        JSONObject article = newest();
        // The image address is the files path plus the save-key of the last upload; the list image
        // carries !320 and the body image !1024.
        String image = "http://127.0.0.1:18917/files/" + backend.lastUpload.get("save-key");
        assertEquals("家乡的秋天", article.getString("title"));
        assertEquals("news", article.getString("type"));
        assertEquals("小明", article.getString("sourcename"));
        assertEquals(image + "!320", article.getString("imglink"));
        assertTrue(article.getString("content"), article.getString("content").contains("<title>家乡的秋天</title>"));
        assertTrue(article.getString("content"), article.getString("content").contains(
                "<body><p>第二段</p><img src=\"" + image + "!1024\" style=\"width:100%\"/><p>第一段</p></body>"));
        // After publishing, the news list reloads and shows the new title.
        waitFor(() -> withText(activity.findViewById(R.id.list_f_items), "家乡的秋天") != null);
    }

    @Test
    public void editingLoadsTheArticleShowsItsTextAsTextAndPublishesItUnderItsId() throws Exception {
        signIn("2");
        // Content with escaped angle brackets and a single quote, to check escaping on loading and
        // on publishing.
        backend.articles.get(3).put("content", "<html><head><title>芯片 &lt;b&gt;十年</title></head><body><p>从'追赶'到&lt;b&gt;并跑。</p></body></html>");
        CreateActivity create = launch(CreateActivity.class, extras("aids", "3", "type", "tech"));
        waitFor(() -> blocks(create).size() == 1);
        Document page = Jsoup.parse(shadowOf(preview(create)).getLastLoadData().data);
        assertEquals("芯片 <b>十年", page.select("h3").text());
        assertEquals("从'追赶'到<b>并跑。", page.select("p").text());
        // The edit button passes the text in double quotes, so its single quotes stay as they are;
        // Jsoup decodes the attribute, so the b tag reads raw.
        assertEquals("jsObj.edittext('" + blocks(create).get(0) + "',\"从'追赶'到<b>并跑。\")", page.select("button").last().attr("onclick"));
        pageFinished(create);

        // a picture that can't be read: the preview comes back, and its end frees the editor
        withText(create.getWindow().getDecorView(), "图片").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        Object shown = shadowOf(preview(create)).getLastLoadData();
        // No stream is registered for image 9, so reading it fails; the check is only that a new
        // preview was loaded.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertNotSame(shown, shadowOf(preview(create)).getLastLoadData());
        pageFinished(create);

        write(create, "文字", "新的<一段>");
        // A separate AtextActivity closed with back returns RESULT_CANCELED, since only onSave
        // sets a result.
        AtextActivity atext = launch(AtextActivity.class, extras("text", "旧的"));
        atext.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(atext).getResultCode());

        create.findViewById(R.id.create_button_create).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(create::isFinishing);

        // Seven articles after publishing, with article 3 rewritten under its own id.
        assertEquals(7, backend.articles.size());
        String content = backend.articles.get(3).getString("content");
        assertTrue(content, content.contains("<title>芯片 &lt;b&gt;十年</title>"));
        // Both the kept and the new text are escaped again, so each less-than and greater-than
        // sign becomes an entity.
        assertTrue(content, content.contains("<body><p>从'追赶'到&lt;b&gt;并跑。</p><p>新的&lt;一段&gt;</p></body>"));
    }
}
