/*
 * Robolectric tests of the web screens: the web item of NavigationActivity, WebActivity and the
 * article page ContentActivity. Each loaded url gains the app's appid and the signed-in uid.
 * click() drives the WebViewClient directly, so a command link can be checked by its return value
 * and by the intent, preference or javascript it leaves behind. photoCommandsAnswer runs the same
 * picture-upload and download checks against both the web item and a WebActivity opened from a
 * home row.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;

/** Web pages, the in-page commands of WebClient, and the article page. */
public class WebTest extends AppTestBase {

    /**
     * Same start as the settings tests: sign in as user 2, open the web item, then clear the
     * intents queued on the way.
     */
    private static NavigationActivity webItem() {
        signIn("2");
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        pick(activity, R.id.menu_web);
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Returns the client's shouldOverrideUrlLoading answer: true when the client handled the url
     * itself, false when the WebView should load it as a page.
     */
    private static boolean click(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void webItemLoadsItsPageWithAppAndUserReloadsOnHomeAndGoesBack() {
        NavigationActivity activity = webItem();
        WebView webView = activity.findViewById(R.id.web_f_webView);
        // The item's page with appid and uid=2 appended, uid coming from signIn("2").
        String page = "http://127.0.0.1:18917/html/index.html?appid=华夏资讯&uid=2";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // Once the page is loaded, viewWillAppear() is called in it.
        assertEquals("javascript:viewWillAppear()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        webView.loadUrl("http://127.0.0.1:18917/html/article.html?id=1");
        // Menu item 1 reloads the item's start page, not the article loaded just before.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Back goes back in the WebView while it has history, and only without history asks for
        // confirmation to exit.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("确定要退出吗？", dialogMessage());
    }

    @Test
    public void webActivityLoadsTheUrlItWasGiven() {
        signIn("2");
        WebActivity activity = launch(WebActivity.class, extras("url", "http://127.0.0.1:18917/html/index.html", "title", "网页"));
        WebView webView = activity.findViewById(R.id.web_webView);
        // WebActivity appends the same appid and uid to the url it is given, and shows the "title"
        // extra in the action bar.
        assertEquals("http://127.0.0.1:18917/html/index.html?appid=华夏资讯&uid=2", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("网页", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void pageLinksOpenProfilesArticlesAndShareAndKeepSavedValues() {
        NavigationActivity activity = webItem();
        WebView webView = activity.findViewById(R.id.web_f_webView);

        // Command links carry a double slash after the host. A profile link starts ProfileActivity
        // with its id in the "users" extra.
        assertTrue(click(webView, "http://127.0.0.1:18917//profile?id=1"));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra("users"));

        assertTrue(click(webView, "http://127.0.0.1:18917//detail?id=3"));
        // A detail link passes its id on in the "id" extra.
        assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));

        assertTrue(click(webView, "http://127.0.0.1:18917//share?title=华夏资讯&url=http://127.0.0.1:18917/html/index.html"));
        // Sharing starts a chooser; the real share intent sits in its EXTRA_INTENT, with the url
        // after a fixed greeting and the launcher icon's resource uri as the stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("welcome to play: http://127.0.0.1:18917/html/index.html", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("android.resource://com.privoria.china/" + R.mipmap.ic_launcher, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without a title the text is unchanged, so the title never reaches the shared text.
        assertTrue(click(webView, "http://127.0.0.1:18917//share?url=http://127.0.0.1:18917/html/index.html")); // no title
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("welcome to play: http://127.0.0.1:18917/html/index.html", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(click(webView, "http://127.0.0.1:18917//admob"));
        // A save link stores its value under "value" in the "SAVE" preferences.
        assertTrue(click(webView, "http://127.0.0.1:18917//save?value=night"));
        assertEquals("night", activity.getSharedPreferences("SAVE", Context.MODE_PRIVATE).getString("value", ""));
        // Each finished page gets the saved value back through websave().
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:18917/html/index.html");
        assertEquals("javascript:websave(\"night\")", shadowOf(webView).getLastEvaluatedJavascript());
        // Neither admob, save nor the page-finished call starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An ordinary page url is not intercepted, so the WebView loads it itself.
        assertTrue(!click(webView, "http://127.0.0.1:18917/html/article.html?id=1"));
    }

    @Test
    public void getphotosUploadsThePickedPictureAndSavephotoDownloads() throws Exception {
        NavigationActivity activity = webItem();
        photoCommandsAnswer(activity, activity.findViewById(R.id.web_f_webView));
    }

    @Test
    public void photoCommandsAnswerTheWebScreenOfTheHomePagesSiteItem() throws Exception {
        signIn("2");
        NavigationActivity home = launch(NavigationActivity.class, new Intent());
        // The home row 站点首页 opens a WebActivity, whose web view must answer the photo commands of
        // its own page.
        tap(withText(home.findViewById(R.id.home_items), "站点首页"));
        WebActivity activity = follow(home, WebActivity.class);
        photoCommandsAnswer(activity, activity.findViewById(R.id.web_webView));
    }

    /** The picture and the download reply into the page of the screen that asked. */
    private void photoCommandsAnswer(Activity activity, WebView webView) throws Exception {
        // getphotos opens a GET_CONTENT picker for a result; the picked picture is uploaded to the
        // "china" bucket.
        assertTrue(click(webView, "http://127.0.0.1:18917//getphotos"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(backend.files.get("seed/bg.png")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // String.valueOf turns a still-missing script into "null", so polling does not throw
        // before any javascript has run.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("javascript:setphoto("));
        String saveKey = backend.lastUpload.get("save-key");
        assertTrue(backend.files.containsKey(saveKey));
        assertEquals("china", backend.lastUpload.get("bucket"));
        // The page receives the uploaded file's url through setphoto(url, 1).
        assertEquals("javascript:setphoto('http://127.0.0.1:18917/files/" + saveKey + "',1)", shadowOf(webView).getLastEvaluatedJavascript());

        // Copies the png bytes under a jpeg name, so downloads are checked for both file kinds.
        backend.files.put("seed/photo.jpeg", backend.files.get("seed/bg.png"));
        for (String name : new String[] {"bg.png", "photo.jpeg"}) {
            assertTrue(click(webView, "http://127.0.0.1:18917//savephoto?url=http://127.0.0.1:18917/files/seed/" + name));
            // Each download lands in external storage under the last part of its url, checked by a
            // non-empty file.
            waitFor(() -> new File(Environment.getExternalStorageDirectory(), name).length() > 0);
        }
        // After the downloads the page is told through download().
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("javascript:download("));
    }

    @Test
    public void articlePageShowsTheArticleAndItsTalkLinkOpensTheComments() {
        signIn("2");
        ContentActivity activity = launch(ContentActivity.class, extras("id", "1"));
        WebView webView = activity.findViewById(R.id.web_webView);
        // The article page is article.html with the id from the extras, plus appid and uid.
        assertEquals("http://127.0.0.1:18917/html/article.html?id=1&appid=华夏资讯&uid=2", shadowOf(webView).getLastLoadedUrl());

        // The talk link starts TalkActivity with the article id in "ids".
        assertTrue(click(webView, "http://talk/"));
        Intent talk = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("1", talk.getStringExtra("ids"));

        // Back on the article page finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void articleOpenedFromAMessageGoesStraightToItsComments() {
        // With "totalk" set, the comments screen is started at once for the article id, without a
        // tap.
        Intent intent = extras("id", "1").putExtra("totalk", true);
        ContentActivity activity = launch(ContentActivity.class, intent);
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("ids"));
    }
}
