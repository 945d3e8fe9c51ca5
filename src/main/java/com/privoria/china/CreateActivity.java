/*
 * Lets a user compose or edit an article as an ordered list of paragraph and image blocks,
 * previews it in a WebView, and posts the result to a server. The ordered map body holds two
 * pieces of HTML for each block id: the HTML to publish and the HTML to preview. buildData renders
 * the previews together with a small script; its buttons change the page DOM and then call
 * JavaScriptObject, which applies the same delete or move to body. New and edited blocks come back
 * through onActivityResult from a text editor screen or the image picker, and every branch there
 * ends in buildData. The running flag allows one launch or request at a time and is cleared when
 * the rebuilt page finishes loading or a request fails.
 */
package com.privoria.china;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;
import com.privoria.china.utils.WebClient;
import com.upyun.library.common.UploadManager;
import com.upyun.library.listener.UpCompleteListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CreateActivity extends AppCompatActivity {

    /**
     * Busy flag, set before launching an editor or picker or sending a request. It is cleared when
     * the rebuilt preview page finishes loading or a request fails, and the guarded entry points
     * do nothing while it is true.
     */
    private boolean running;
    /**
     * Article title. It is empty until set from the title editor or read from a loaded article's
     * title tag, and publishing is refused while it is empty.
     */
    private String title;
    /**
     * Server id of the article being edited, taken from the aids extra. It is empty for a new
     * article, in which case loadData skips the fetch and publish sends no editid.
     */
    private String aids;
    /**
     * Text of the most recently entered paragraph, sent as the content168 parameter on publish.
     */
    private String content168;
    /**
     * Category sent on publish; it defaults to the deftag string resource and is overridden by the
     * type extra.
     */
    private String type;
    /**
     * Block id targeted by a pending edit. onActivityResult reuses it as the key so the edited
     * block replaces the old one in place, and buildData resets it to empty so later results
     * create new blocks.
     */
    private String editid;
    /**
     * Image address sent as imglink on publish: either the last uploaded image or the first img in
     * a loaded article.
     */
    private String imglink;
    /**
     * Blocks in display order, keyed by block id. Each value is a map with an html entry used when
     * publishing and a previewhtml entry used in the editor page, and the LinkedHashMap's
     * insertion order is the article order.
     */
    private LinkedHashMap body;
    /**
     * Passed to the text editor under the result key and compared with resultCode in
     * onActivityResult. This is how a title result (9001) is told apart from a paragraph result
     * (9002).
     */
    private int TITLE_RESULT = 9001;
    private int TEXT_RESULT = 9002;

    /**
     * Exposed to page script as jsObj. The preview buttons call its methods after changing the
     * DOM, so body keeps the same order as the page shows.
     */
    class JavaScriptObject {
        Activity activity;
        public JavaScriptObject(Activity activity) {
            this.activity = activity;
        }

        /**
         * Drops the block from body. The page script removes the matching div and calls this only
         * after the user confirms.
         */
        @JavascriptInterface
        public void delitem(String id) {
            body.remove(id);
        }

        // Moves the item one position towards the start of body
        @JavascriptInterface
        public void upitem(String id) {
            // Rebuilds the map, because a LinkedHashMap cannot reorder entries in place. Example
            // with keys A, B, C and id C: the first loop finds index 2, which becomes 1; C is
            // removed, and the second loop puts C just before B, giving A, C, B.
            LinkedHashMap newbody = new LinkedHashMap();
            Iterator iter;
            int i = 0;
            int upindex = 0;
            Map value = new HashMap();
            iter = body.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next() + "";
                if (key.equals(id)) {
                    upindex = i;
                    value = (Map)body.get(key);
                    break;
                }
                i++;
            }
            // A first block (index 0), or an id not in body, leaves upindex at -1, so nothing
            // changes.
            upindex--;
            if (upindex >= 0) {
                body.remove(id);
                i = 0;
                iter = body.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next() + "";
                    if (i == upindex) {
                        newbody.put(id, value);
                    }
                    // The moved block goes in before the key that sits at its target index, which
                    // is why the check comes before this put.
                    newbody.put(key, (Map)body.get(key));
                    i++;
                }
                body = newbody;
            }
        }

        // Moves the item one position towards the end of body
        @JavascriptInterface
        public void downitem(String id) {
            // Same rebuild as upitem, but the block is put after the key at index upindex - 1 of
            // the shortened map. Example with A, B, C and id A: index 0 becomes 1, A is removed,
            // and A is put after B, giving B, A, C.
            LinkedHashMap newbody = new LinkedHashMap();
            Iterator iter;
            int i = 0;
            int upindex = 0;
            Map value = new HashMap();
            iter = body.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next() + "";
                if (key.equals(id)) {
                    upindex = i;
                    value = (Map)body.get(key);
                    break;
                }
                i++;
            }
            upindex++;
            if (upindex >= 0) {
                body.remove(id);
                i = 0;
                iter = body.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next() + "";
                    newbody.put(key, (Map)body.get(key));
                    if (i == upindex - 1) {
                        newbody.put(id, value);
                    }
                    i++;
                }
                // When the block was last, no key in the shortened map reaches index upindex - 1,
                // so it is appended here; for A, B, C and id C the order stays A, B, C. If the
                // block was already placed, putting the existing key again keeps its position.
                if (upindex >= body.size()) {
                    newbody.put(id, value);
                }
                body = newbody;
            }
        }

        @JavascriptInterface
        public void edittext(String id, String text) {
            // Stored before the busy check; onActivityResult uses it as the key of the returned
            // paragraph.
            editid = id;
            if (!running) {
                running = true;
                Intent intent = new Intent();
                intent.setClass(activity, AtextActivity.class);
                Bundle bundle = new Bundle();
                // The editor is handed TEXT_RESULT so its result is handled as a paragraph.
                // Request code 1 is not inspected in onActivityResult.
                bundle.putInt("result", TEXT_RESULT);
                bundle.putString("text", text);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            }
        }

        @JavascriptInterface
        public void editpic(String id) {
            // The chosen picture comes back with RESULT_OK, is uploaded, and then replaces the
            // block with this id.
            editid = id;
            if (!running) {
                running = true;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            }
        }
    }

    /**
     * Builds one image block for the preview: a div carrying the block id, the image, and buttons
     * wired to the page functions from buildData plus jsObj.editpic. The id is inserted as is,
     * since ids from getID hold only ID and digits, while src is HTML-escaped.
     */
    private String getPreviewImg(String id, String src) {
        StringBuffer htmlbuf = new StringBuffer();
        htmlbuf.append("<div style=\"clear:both\" id=\""+id+"\" style=\"padding:10px;\">");
        htmlbuf.append("<div>");
        htmlbuf.append("<img src=\""+TextUtils.htmlEncode(src)+"\" style=\"width:100%\"/>");
        htmlbuf.append("</div>");
        htmlbuf.append("<div style=\"margin:10px;margin-right:0px;float:right\">");
        htmlbuf.append("<button onclick=\"delitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">删除</button>");
        htmlbuf.append("<button onclick=\"upitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">上移</button>");
        htmlbuf.append("<button onclick=\"downitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">下移</button>");
        htmlbuf.append("<button onclick=\"jsObj.editpic('"+id+"')\" style=\"width:60px;margin-left:10px;\">编辑</button>");
        htmlbuf.append("</div>");
        htmlbuf.append("</div>");
        return htmlbuf.toString();
    }

    /**
     * Same layout as getPreviewImg, for a paragraph. The edit button passes the text JSON-quoted
     * and then HTML-escaped for the attribute, and the browser unescapes the attribute, leaving a
     * script string literal. Example: He said "hi" becomes "He said \"hi\"" after quoting, then
     * &quot;He said \&quot;hi\&quot;&quot; in the markup.
     */
    private String getPreviewText(String id, String text) {
        StringBuffer htmlbuf = new StringBuffer();
        htmlbuf.append("<div style=\"clear:both\" id=\""+id+"\" style=\"padding:10px;\">");
        htmlbuf.append("<div>");
        htmlbuf.append("<p>"+TextUtils.htmlEncode(text)+"</p>");
        htmlbuf.append("</div>");
        htmlbuf.append("<div style=\"margin:10px;margin-right:0px;float:right\">");
        htmlbuf.append("<button onclick=\"delitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">删除</button>");
        htmlbuf.append("<button onclick=\"upitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">上移</button>");
        htmlbuf.append("<button onclick=\"downitem('"+id+"')\" style=\"width:60px;margin-left:10px;\">下移</button>");
        htmlbuf.append("<button onclick=\"jsObj.edittext('"+id+"',"+TextUtils.htmlEncode(JSONObject.quote(text))+")\" style=\"width:60px;margin-left:10px;\">编辑</button>");
        htmlbuf.append("</div>");
        htmlbuf.append("</div>");
        return htmlbuf.toString();
    }

    /**
     * Fetches the article named by aids and splits it into blocks before the first render. With no
     * aids it just renders the empty editor.
     */
    private void loadData() {
        if (aids == null || aids.equals("")) {
            buildData();
            return;
        }
        if (!running) {
            running = true;
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            RequestQueue listQueue = Utils.getRequestQueue(this);
            // GET request to GetHtmlCode.action with the article id and the current user id. The
            // response's root.content.content string holds the full article HTML.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url)+
                    "GetHtmlCode.action?id="+aids+"&uid="+ Users.getID(CreateActivity.this)+"&showCotnent=1", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String html = response.getJSONObject("root").getJSONObject("content").getString("content");
                                Document document = Jsoup.parse(html);
                                title = document.getElementsByTag("title").text();
                                if (document.getElementsByTag("img").size()>0) {
                                    // The first img anywhere in the document becomes the publish
                                    // thumbnail.
                                    imglink = document.getElementsByTag("img").first().attr("src");
                                }
                                // Each direct child of body becomes one block, in document order.
                                // Its id is getID plus a 1-based index; for example, a time of
                                // 1234 gives ID12341 for the first child and ID12342 for the
                                // second.
                                Elements children = document.getElementsByTag("body").first().children();
                                for (int idx=0;idx<children.size();idx++) {
                                    String id = getID() + (idx+1);
                                    Element element = children.get(idx);
                                    Map tmpmap = new HashMap();
                                    // The original element markup is kept for publishing; only img
                                    // and p children get a preview block.
                                    tmpmap.put("html",element.toString());
                                    if (element.tagName().equals("img")) {
                                        tmpmap.put("previewhtml", getPreviewImg(id, element.attr("src")));
                                    } else if (element.tagName().equals("p")) {
                                        tmpmap.put("previewhtml", getPreviewText(id, element.text()));
                                    }
                                    body.put(id, tmpmap);
                                }
                                // running is cleared before buildData, and the progress bar is
                                // hidden once the page load finishes.
                                running = false;
                                buildData();
                            } catch (JSONException e) {
                                // A response without the expected keys hides the progress bar
                                // without rendering anything.
                                progressBar.setVisibility(View.INVISIBLE);
                                running = false;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    running = false;
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Tells the server which database to use through a database header holding the
                    // app name resource in lower case.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("database",getResources().getString(R.string.name).toLowerCase());
                    return params;
                }
            };
            listQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Regenerates the whole preview page from body. The page holds every block's previewhtml in
     * order under the escaped title as a heading, plus a script defining the delitem, upitem and
     * downitem functions that the buttons call.
     */
    private void buildData() {
        WebView webView = (WebView) findViewById(R.id.create_webView);
        StringBuffer htmlbuf = new StringBuffer();
        Iterator iter = body.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next()+"";
            Map tmpmap = (Map)body.get(key);
            htmlbuf.append(tmpmap.get("previewhtml")+"");
        }
        StringBuffer jsbuf = new StringBuffer();
        jsbuf.append("function delitem(id){");
        jsbuf.append("var idObj = document.getElementById(id);");
        // The page's confirm() is answered by the onJsConfirm dialog set in onCreate, so
        // jsObj.delitem runs only when the user confirms.
        jsbuf.append("if (confirm('"+getResources().getString(R.string.ok)+getResources().getString(R.string.delete)+getResources().getString(R.string.ma)+"')){");
        jsbuf.append("idObj.parentNode.removeChild(idObj);");
        jsbuf.append("jsObj.delitem(id);");
        jsbuf.append("}");
        jsbuf.append("}");
        jsbuf.append("function upitem(id){");
        jsbuf.append("var idObj = document.getElementById(id);");
        // Body starts with the h3 title, so the first block's previous sibling is that heading,
        // which has no previous sibling. This keeps the first block from moving above the title,
        // matching the index check in jsObj.upitem.
        jsbuf.append("if (!idObj.previousSibling.previousSibling) return;");
        jsbuf.append("idObj.parentNode.insertBefore(idObj,idObj.previousSibling);");
        jsbuf.append("jsObj.upitem(id);");
        jsbuf.append("}");
        jsbuf.append("function downitem(id){");
        jsbuf.append("var idObj = document.getElementById(id);");
        // The last block has no next sibling and stays put. For the next-to-last block,
        // nextSibling.nextSibling is null and insertBefore appends it, moving it to the end.
        jsbuf.append("if (!idObj.nextSibling) return;");
        jsbuf.append("idObj.parentNode.insertBefore(idObj,idObj.nextSibling.nextSibling);");
        jsbuf.append("jsObj.downitem(id);");
        jsbuf.append("}");
        StringBuffer previewhtml = new StringBuffer();
        previewhtml.append("<meta http-equiv=\"Content-Type\" content=\"textml; charset=utf-8\">");
        previewhtml.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        previewhtml.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\" />");
        previewhtml.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">");
        previewhtml.append("<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\">");
        previewhtml.append("<meta name=\"format-detection\" content=\"telephone=no\">");
        previewhtml.append("<html> <head>  <title>"+TextUtils.htmlEncode(title)+"</title>  <link href=\"/css/article.css\" rel=\"stylesheet\" type=\"text/css\"> <script language=\"javascript\">" + jsbuf.toString() + "</script>");
        previewhtml.append("</head> <body><h3>"+TextUtils.htmlEncode(title)+"</h3>" + htmlbuf.toString() +"</body></html>");
        // Loading replaces the page, and its onPageFinished clears running and hides the progress
        // bar.
        webView.loadData(previewhtml.toString(), "text/html; charset=utf-8", "utf-8");
        webView.scrollTo(0, webView.getContentHeight());
        // Clearing editid ends any pending edit, so the next returned text or image gets a fresh
        // id.
        editid="";
    }

    /**
     * Block id built from the current time in milliseconds; for example, a time of 1234 gives
     * ID1234. Two calls in the same millisecond return the same id.
     */
    private String getID() {
        Date date = new Date();
        String t = date.getTime()+"";
        return "ID"+t;
    }

    /**
     * Assembles the article from each block's html entry and wraps it in the same head as the
     * preview, without the editing script. It then posts the result to Publish.action as form
     * parameters.
     */
    private void publishArt() {
        if (!running) {
            running = true;
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            StringBuffer htmlbuf = new StringBuffer();
            Iterator iter = body.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next()+"";
                Map tmpmap = (Map)body.get(key);
                htmlbuf.append(tmpmap.get("html")+"");
            }
            StringBuffer previewhtml = new StringBuffer();
            previewhtml.append("<meta http-equiv=\"Content-Type\" content=\"textml; charset=utf-8\">");
            previewhtml.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
            previewhtml.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\" />");
            previewhtml.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">");
            previewhtml.append("<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\">");
            previewhtml.append("<meta name=\"format-detection\" content=\"telephone=no\">");
            previewhtml.append("<html> <head>  <title>"+TextUtils.htmlEncode(title)+"</title>  <link href=\"/css/article.css\" rel=\"stylesheet\" type=\"text/css\"> </head> " +
                    "<body>" + htmlbuf.toString() +"</body></html>");
            RequestQueue listQueue = Utils.getRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.data_url)+"Publish.action", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // A root value is taken as the article's id, and a Refresh broadcast is
                        // then sent. The screen closes whether or not root is present, but stays
                        // open when the reply cannot be parsed as JSON.
                        if (jsonObject.has("root")) {
                            aids = jsonObject.getString("root");
                            Intent intent = new Intent("Refresh");
                            sendBroadcast(intent);
                        }
                        running = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                        overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        running = false;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("CreateLog", String.valueOf(volleyError.getMessage()));
                    running = false;
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // uid and author are sent only when they are stored for the current user.
                    if (Users.getID(CreateActivity.this)!=null) {
                        params.put("uid", Users.getID(CreateActivity.this));
                    }
                    if (Users.getNICK(CreateActivity.this)!=null) {
                        params.put("author", Users.getNICK(CreateActivity.this));
                    }
                    params.put("content", previewhtml.toString());
                    params.put("content168", content168);
                    // The thumbnail drops any !1024 suffix and gets !320. Example: host/a.jpg!1024
                    // becomes host/a.jpg!320, and an empty imglink stays empty.
                    params.put("imglink", imglink.equals("") ? "" : imglink.replace("!1024","")+"!320");
                    params.put("title", title);
                    // editid is sent only when an existing article id is known.
                    if (aids!=null && !aids.equals("")) {
                        params.put("editid", aids);
                    }
                    params.put("type", type);
                    return params;
                }
            };
            listQueue.add(stringRequest);
        }
    }

    /**
     * Opens the system content picker for an image. The pick arrives in onActivityResult as
     * RESULT_OK and is stored under editid, or under a new id when no edit is pending.
     */
    public void onPicture(View view) {
        if (!running) {
            running = true;
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        }
    }

    /**
     * Opens the text editor prefilled with the current title and tagged TITLE_RESULT.
     */
    public void onTitle(View view) {
        if (!running) {
            running = true;
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            intent.setClass(CreateActivity.this, AtextActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("text", title);
            bundle.putInt("result", TITLE_RESULT);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        }
    }

    /**
     * Publishes only when the title is non-empty and at least one block exists. Each missing piece
     * shows a dialog, and the final step asks for confirmation before publishArt.
     */
    public void onCreatepost(View view) {
        if (title==null || title.equals("")) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(CreateActivity.this);
            builder1.setTitle(getResources().getString(R.string.warn_notitle))
                    .setMessage(getResources().getString(R.string.setupnow))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Goes straight to the title editor; onTitle does not use its view
                            // argument.
                            onTitle(null);
                        }
                    }).setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return;
        }

        if (body.isEmpty()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(CreateActivity.this);
            dlg.setTitle(getResources().getString(R.string.alert));
            dlg.setMessage(getResources().getString(R.string.warn_noempty));
            dlg.setPositiveButton(getResources().getString(R.string.ok), null);
            dlg.show();
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(CreateActivity.this);
        builder1.setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.warn_publish))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        publishArt();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * Opens an empty text editor tagged TEXT_RESULT to add a paragraph.
     */
    public void onText(View view) {
        if (!running) {
            running = true;
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            intent.setClass(CreateActivity.this, AtextActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("result", TEXT_RESULT);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        }
    }

    /**
     * Handles results from the text editor and the image picker by result code alone; the request
     * code is always 1. The block key is editid when an edit is pending, otherwise a fresh
     * time-based id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String idStr = getID();
        if (editid!=null && !editid.equals("")) {
            idStr = editid;
        }
        // Captured as final so the upload callback, which runs later, still writes to the same
        // key.
        final String id = idStr;
        if (resultCode == TITLE_RESULT) {
            title = data.getStringExtra("text");
            buildData();
        } else if (resultCode == TEXT_RESULT) {
            Map tmpmap = new HashMap();
            // The publish HTML wraps the escaped text in a paragraph. Putting an existing key back
            // keeps the block's position.
            tmpmap.put("html","<p>"+TextUtils.htmlEncode(data.getStringExtra("text"))+"</p>");
            tmpmap.put("previewhtml", getPreviewText(id, data.getStringExtra("text")));
            body.put(id, tmpmap);
            // Only the latest paragraph's text is kept here.
            content168 = data.getStringExtra("text");
            buildData();
        } else if (resultCode == RESULT_OK) {
            Utils.uploadPhoto(data.getData(), CreateActivity.this, new UpCompleteListener() {
                @Override
                public void onComplete(boolean isSuccess, String result) {
                    if (isSuccess) {
                        String up_host = getResources().getString(R.string.up_host);
                        try {
                            JSONObject jsonobj = new JSONObject(result);
                            // The upload reply's url is joined to the up_host resource. The
                            // published img adds !1024 to the address, while the preview and
                            // imglink use the bare one.
                            String imgsrc = up_host+"/"+jsonobj.getString("url");
                            imglink = imgsrc;
                            Map tmpmap = new HashMap();
                            tmpmap.put("html","<img src=\""+imgsrc+"!1024\" style=\"width:100%\"/>");
                            tmpmap.put("previewhtml", getPreviewImg(id, imgsrc));
                            body.put(id, tmpmap);
                            buildData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Failed uploads or bad replies still rebuild the page, so its load
                            // clears running.
                            buildData();
                        }
                    } else {
                        buildData();
                    }
                }
            });

        } else {
            // Cancelled or unknown results just re-render, which also clears running and editid.
            buildData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onStop() {
        // Notifies the page through a viewWillDisappear function. evaluateJavascript exists from
        // KitKat on; older versions run the call as a javascript: URL.
        WebView webView = (WebView) findViewById(R.id.create_webView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:viewWillDisappear()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:viewWillDisappear()");
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Same pattern as onStop, calling viewWillAppear.
        WebView webView = (WebView) findViewById(R.id.create_webView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:viewWillAppear()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:viewWillAppear()");
        }
        super.onResume();
    }

    /**
     * Permission results are ignored; nothing in this screen waits for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    /**
     * The toolbar's up arrow closes the screen with the same leave animation used after
     * publishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the toolbar, WebView and bridge, resets all editing state, and reads aids and type
     * from the launching intent. It then calls loadData, which needs body to exist.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = false;
        setContentView(R.layout.activity_create);

        // A status_bar_light resource of 1 switches to dark status bar icons on an opaque bar.
        if (getResources().getString(R.string.status_bar_light).equals("1")) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.create_toolbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.publish));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] perList = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET };
            // Requests storage and internet access on Marshmallow and later.
            requestPermissions(perList, 0x10);
        }

        // Called for its side effect; the instance is not stored.
        UploadManager.getInstance();

        WebView webView = (WebView) findViewById(R.id.create_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(0);//WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // Replaces the WebView's built-in confirm() with an app dialog. Returning true tells the
        // WebView the dialog is handled, and the JsResult is confirmed or cancelled from the
        // buttons so the page script can continue.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public  boolean onJsConfirm( WebView view,  String url,  String message, JsResult result){
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateActivity.this);
                builder.setTitle(getResources().getString(R.string.alert))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();;
                    }
                }).show();
                return  true;
            }
        });

        // Interfaces added here are visible to pages loaded afterwards, which includes every
        // buildData render.
        webView.addJavascriptInterface(new JavaScriptObject(CreateActivity.this), "jsObj");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:setuid('" + Utils.getID() + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:setuid('" + Utils.getID() + "')");
        }
        // Each finished page load, including every buildData render, clears running, hides the
        // progress bar and scrolls to the newest block at the bottom.
        webView.setWebViewClient(new WebClient(CreateActivity.this){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                running = false;
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.create_progressBar);
                progressBar.setVisibility(View.INVISIBLE);
                view.scrollTo(0, view.getContentHeight());
            }
        });
        // All editing state starts empty, so the string checks elsewhere see empty rather than
        // null.
        title = "";
        editid = "";
        aids = "";
        imglink = "";
        content168 = "";
        type = getResources().getString(R.string.deftag);
        body = new LinkedHashMap();

        Bundle bundle = this.getIntent().getExtras();
        // An aids extra opens an existing article for editing; type selects the category sent on
        // publish.
        if (bundle.containsKey("aids")) {
            aids = bundle.getString("aids");
        }
        if (bundle.containsKey("type")) {
            type = bundle.getString("type");
        }
        Button button = (Button) findViewById(R.id.create_button_create);
        // Tint and text colours use the two-argument getColor on Marshmallow and later. Before
        // Lollipop only the text colour is set, since setBackgroundTintList is not available
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg, null)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked, null));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        } else {
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        }
        // Runs last because it reads aids and fills body.
        loadData();
    }
}
