/*
 * Fragment form of the in-app web page, hosted by NavigationActivity, with which it registers
 * itself as the selected fragment on every start. onCreateView configures the WebView and loads
 * either an address from the arguments, with appid and uid appended, or an article page built from
 * the "id" argument. urlStr and idStr keep those values so the Home menu item can reload the same
 * page. onBackPressed steps back through WebView history, or asks the host to exit once there is
 * none. Visibility changes reach the page through viewWillAppear and viewWillDisappear.
 */
package com.privoria.china;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;
import com.privoria.china.utils.WebClient;
import com.upyun.library.common.UploadManager;

public class WebFragment extends Fragment {

    /**
     * Article id from the "id" argument; it is used only when urlStr is empty.
     */
    private String idStr;
    /**
     * The full address built in onCreateView, including the appended appid and uid, so a Home
     * reload keeps those parameters.
     */
    private String urlStr;

    @Override
    public void onStop() {
        // getView() is non-null from onCreateView until onDestroyView, and onStop falls inside
        // that span.
        final WebView webView = (WebView) (getView().findViewById(R.id.web_f_webView));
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
    public void onStart() {

        ((NavigationActivity) getActivity()).setSelectedFragment(this);
        // The host must be a NavigationActivity, or this cast fails on every start.
        super.onStart();
    }

    @Override
    public void onResume() {
        final WebView webView = (WebView) (getView().findViewById(R.id.web_f_webView));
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
        if (resultCode == Activity.RESULT_OK) {
            // The host activity serves as the context for the upload.
            Utils.uploadPhoto(data.getData(), this.getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {

        // Relies on the view field set in onCreateView, so this must run only after the view
        // exists. After following a link, one press returns to the previous page; on the first
        // page the host's exit is called instead.
        WebView webView = (WebView) view.findViewById(R.id.web_f_webView);

        boolean can = webView.canGoBack();
        if (can) {
            webView.goBack();
        } else {
            ((NavigationActivity) getActivity()).exit();
        }
    }

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group, id and order are all 1; onOptionsItemSelected matches on id 1. The item appears
        // only because onCreateView calls setHasOptionsMenu(true).
        MenuItem menuItem = menu.add(1, 1, 1, "Home");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setIcon(R.mipmap.home);

        // getColorStateList with a theme argument exists only from API 23, so the tint uses the
        // older form below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utils.tintDrawable(menuItem.getIcon(), this.getResources().getColorStateList(R.color.colorTitle, null));
        } else {
            Utils.tintDrawable(menuItem.getIcon(), this.getResources().getColorStateList(R.color.colorTitle));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads the starting page: urlStr wins when non-empty, otherwise the article page for
        // idStr is loaded. Control falls through to super either way, so the item is not reported
        // as consumed here.
        if (item.getItemId() == 1) {

            WebView webView = (WebView) view.findViewById(R.id.web_f_webView);

            if (urlStr != null && !urlStr.equals("")) {

                webView.loadUrl(urlStr);
            } else if (idStr != null && !idStr.equals("")) {

                webView.loadUrl(getResources().getString(R.string.html_url) + "article.html?id=" + idStr);
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in view so onBackPressed and the Home item can find the
        // WebView later.
        view = inflater.inflate(R.layout.fragment_web, container, false);
        UploadManager uploadManager = UploadManager.getInstance();

        setHasOptionsMenu(true);

        WebView webView = (WebView) view.findViewById(R.id.web_f_webView);
        WebSettings webSetting = webView.getSettings();
        webSetting.setLoadWithOverviewMode(false);
        webSetting.setUseWideViewPort(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:setuid('" + Utils.getID() + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String responseJson) {

                }
            });
        } else {
            webView.loadUrl("javascript:setuid('" + Utils.getID() + "')");
        }

        webView.setWebViewClient(new WebClient(this.getActivity()));

        // Arguments must be set before this runs, since bundle is used without a null check. A
        // missing "id" leaves idStr null.
        Bundle bundle = this.getArguments();

        idStr = bundle.getString("id");

        urlStr = getResources().getString(R.string.default_url);
        if (bundle.getString("url") != null) {
            urlStr = bundle.getString("url");

        }

        String title = bundle.getString("title");
        if (title != null && !title.equals("")) {
            // The title goes on the host activity's R.id.toolbar, not on a toolbar in this
            // fragment's layout.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(title);
        }

        if (urlStr != null && !urlStr.equals("")) {
            // For example, "a.html" becomes "a.html?appid=…", while "a.html?x=1" becomes
            // "a.html?x=1&appid=…".
            urlStr = urlStr + ((urlStr.indexOf("?") != -1) ? "&" : "?");

            urlStr = urlStr + "appid=" + getResources().getString(R.string.app_name);

            if (Users.getID(this.getActivity()) != null) {
                urlStr = urlStr + "&uid=" + Users.getID(this.getActivity());
            }

            webView.loadUrl(urlStr);
        } else if (idStr != null && !idStr.equals("")) {
            webView.loadUrl(getResources().getString(R.string.html_url) + "article.html?id=" + idStr);
        }

        return view;
    }
}
