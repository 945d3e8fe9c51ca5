/*
 * Builds an article address from the html_url string resource, "article.html?id=" and the "id"
 * extra, then lets WebActivity load it. The WebView then gets a WebClient tied to that id. When
 * the "totalk" extra is true, TalkActivity is started on top at once, with the id passed as "ids".
 */
package com.privoria.china;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.privoria.china.utils.WebClient;

/**
 * 文章页：在 WebActivity 里打开 html_url + article.html?id=
 */
public class ContentActivity extends WebActivity {

    @Override
    public void onBackPressed() {
        // Leaves with its own exit animation instead of the default one.
        finish();
        overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras bundle must exist. If "id" is absent, id is null and the address ends in
        // "id=null".
        String id = getIntent().getExtras().getString("id");
        getIntent().putExtra("url", getResources().getString(R.string.html_url) + "article.html?id=" + id);
        super.onCreate(savedInstanceState);

        WebView webView = (WebView) findViewById(R.id.web_webView);
        webView.setWebViewClient(new WebClient(this, id));

        // 从消息打开时直接进入评论
        if (getIntent().getExtras().getBoolean("totalk")) {
            Intent intent = new Intent();
            intent.setClass(this, TalkActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ids", id);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        }
    }
}
