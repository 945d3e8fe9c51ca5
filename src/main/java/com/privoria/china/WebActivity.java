/*
 * Shows one web page under a toolbar with an up button. The page address comes from the launching
 * intent's extras, with app and user identifiers added as query parameters. onCreate sets up the
 * status bar, toolbar and WebView, then loads the page. onResume and onStop call the page's
 * viewWillAppear and viewWillDisappear JavaScript functions so the page can react to becoming
 * visible or hidden. A successful result from a started activity hands the URI in the returned
 * intent to Utils.uploadPhoto.
 */
package com.privoria.china;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;
import com.privoria.china.utils.WebClient;

public class WebActivity extends AppCompatActivity {
    @Override
    public void onStop() {
        final WebView webView = (WebView) findViewById(R.id.web_webView);
        // From KitKat on, evaluateJavascript runs the call in the current page without navigating.
        // Older versions load a javascript: URL instead, which also runs the script in the current
        // page. Any return value is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:viewWillDisappear()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String responseJson) {

                }
            });
        } else {
            webView.loadUrl("javascript:viewWillDisappear()");
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        final WebView webView = (WebView) findViewById(R.id.web_webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:viewWillAppear()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String responseJson) {

                }
            });
        } else {
            webView.loadUrl("javascript:viewWillAppear()");
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers an upload, passing the URI carried by the returned intent with
        // this activity as context. Other results, such as a cancel, upload nothing, but super is
        // still called.
        if (resultCode == Activity.RESULT_OK) {
            Utils.uploadPhoto(data.getData(), this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. It closes the activity with the
        // stay/leave animation pair in place of the default transition, and returns true so the
        // event counts as consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // This string resource acts as a switch: only the exact value "1" turns on dark status bar
        // icons. Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // the window draw the bar background, which the light-status-bar flag relies on.
        if(getResources().getString(R.string.status_bar_light).equals("1")) {

            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.web_toolbar);

        // getColor(int, Theme) exists only from API 23 (M), so older versions use the
        // single-argument form. Both read R.color.colorTitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, so these two calls
        // must stay in this order.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.detail);

        WebView webView = (WebView) findViewById(R.id.web_webView);
        WebSettings webSetting = webView.getSettings();
        // Pages render at their own layout width without overview zoom-out. DOM storage and
        // JavaScript are on because this class drives the page through JavaScript calls.
        webSetting.setLoadWithOverviewMode(false);
        webSetting.setUseWideViewPort(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Passes the device ID from Utils.getID to the page's setuid function as a quoted
            // string argument.
            webView.evaluateJavascript("javascript:setuid('" + Utils.getID() + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String responseJson) {

                }
            });
        } else {
            webView.loadUrl("javascript:setuid('" + Utils.getID() + "')");
        }
        // WebClient receives this activity as its context and handles page navigation events for
        // this WebView.
        webView.setWebViewClient(new WebClient(this));
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras, since bundle is used without a null check. A "url" extra
        // replaces R.string.default_url whenever it is present; an empty one then skips loading
        // below.
        String url = getResources().getString(R.string.default_url);
        if (bundle.getString("url") != null) {
            url = bundle.getString("url");
        }
        // A missing or empty "title" keeps the R.string.detail title set above.
        String title = bundle.getString("title");
        if (title != null && !title.equals("")) {
            toolbar.setTitle(title);
        }
        if (url != null && !url.equals("")) {
            // The separator depends on whether a query already exists. For example, "page.html"
            // becomes "page.html?appid=…", while "page.html?a=1" becomes "page.html?a=1&appid=…".
            url = url + ((url.indexOf("?") != -1) ? "&" : "?");

            url = url + "appid=" + getResources().getString(R.string.app_name);

            // uid is appended only when Users.getID returns non-null; an empty string would still
            // add "&uid=".
            if (Users.getID(this) != null) {
                url = url + "&uid=" + Users.getID(this);
            }

            webView.loadUrl(url);
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.web_progressBar);
        // The bar is hidden at creation, and nothing in this class shows it again.
        progressBar.setVisibility(View.INVISIBLE);

    }
}
