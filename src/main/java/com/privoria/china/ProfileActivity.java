/*
 * Shows a user's profile screen: a header filled by a GetUserInfo request and a paged list of
 * items fetched as JSON with Volley and drawn by the Typesetting helpers. onCreate copies the
 * launch extras into fields (action, url, type, first page, layout, user id), sets up the toolbar
 * and the touch listener, then starts loadData and loadUserInfo. loadData builds the list URL from
 * those fields and the current page npc, copies each item's server keys onto fixed keys, and hands
 * the batch to buildData, which appends one row plus a divider per item. Pull-down, pull-up and a
 * "Refresh" broadcast reset or advance npc and call loadData again. loadData and the follow
 * request in onFavOrAtt both set running before sending, and neither starts while it is set.
 */
package com.privoria.china;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.utils.Typesetting;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the shown user is the signed-in user (users equal to Users.getID) decides the
 * favorites-or-follow button, the message button and which counters are shown.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Registered for the "Refresh" action in onCreate and unregistered in onDestroy. Each
     * broadcast goes back to the first page and reloads. npc is reset even when loadData then
     * returns early because a request is pending.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            npc = firstindex;
            loadData();
        }
    };

    /**
     * Holds only the batch from the latest response; it is replaced on every response, and
     * buildData reads it.
     */
    protected JSONArray list = new JSONArray();

    /**
     * Page number of the first page, taken from the "firstindex" extra (default 0). Refreshes
     * reset npc to it, and a response for that page clears the rows already shown.
     */
    protected int firstindex = 0;
    protected int npc = 0; // 分页数，0、1、2
    protected int opc = 20; // 每页记录数

    /**
     * Sent as "&type=" only when non-empty.
     */
    protected String type = ""; // 如果有请求option参数，将提交这个参数
    protected HashMap dataparmap;
    /**
     * When non-empty, replaces the default "<data_url><actionName>.action" URL.
     */
    protected String dataurl = "";
    /**
     * Id of the profile being shown: the "users" extra, or the signed-in id when that extra is
     * absent.
     */
    protected String users = "";
    /**
     * Set from the response's total count on every list response.
     */
    protected int count = 0;
    /**
     * -1 lets each item's TYPESETTING value pick its layout. Any other value up to 3 forces that
     * layout for every item.
     */
    protected int typesetting = -1;
    /**
     * Names the list endpoint. "Favs" also changes how IDs are taken and when rows are cleared.
     */
    protected String actionName = "Articles";

    /**
     * Set while a list or follow request is pending. It is cleared in each success, parse-failure
     * and error callback.
     */
    protected boolean running = false;

    /**
     * Requests page npc of size opc. Example: no dataurl, type "news", npc 0 gives data_url +
     * "Articles.action?" + P + "=0&" + Q + "=20&type=news", where P and Q are the names
     * Utils.parname returns for "npc" and "opc". "&users=<id>" is added when users is set.
     */
    public void loadData(){

        // Calls made while a request is pending are dropped, so taps and pulls during loading do
        // nothing.
        if (running == true || this == null) {
            return;
        }

        // The extras are captured by the response listener, which also looks up the response and
        // item key names through Utils.parname.
        Bundle bundle = this.getIntent().getExtras();

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.profile_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Set before queueing so a second gesture or broadcast cannot start an overlapping
        // request.
        running = true;

        RequestQueue listQueue = Utils.getRequestQueue(this);
        String urlStr = this.getResources().getString(R.string.data_url) + actionName + ".action";

        if (dataurl != null && dataurl.equals("") == false) {

            urlStr = dataurl;
        }

        String typeStr = "";

        if (type != null && type.equals("") == false) {

            typeStr = "&type=" + type;
        }

        // A URL that already has a query, such as a dataurl ending in "?id=5", gets "&" instead,
        // so the query stays well formed.
        String parcode = "?";

        if(urlStr.indexOf("?") != -1) {

            parcode = "&";
        }

        String pars = parcode + Utils.parname(bundle, "npc") + "=" + npc + "&" + Utils.parname(bundle, "opc") + "=" + opc + typeStr;

        if(users.equals("") == false) {

            pars += "&users=" + users;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlStr + pars, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Reads the value at the path Utils.parname gives for "root.count", turns it
                    // into text, then parses it as an integer.
                    count = Integer.parseInt(Utils.getItem(Utils.parname(bundle, "root.count"), response) + "");
                    // 获取内容
                    JSONArray datas = (JSONArray)Utils.getItem(Utils.parname(bundle, "root.list"), response);
                    // Starts a fresh batch, so buildData draws only the new items while rows from
                    // earlier pages stay in the layout.
                    list = new JSONArray();

                    // Rows are cleared only for the first page, or for page 0 of Favs. Example:
                    // with firstindex 1, a response for npc 1 clears the rows and one for npc 2
                    // appends to them.
                    if(npc == firstindex || (actionName.equals("Favs") && npc == 0)) {

                        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.profile_items);
                        linearLayout.removeAllViews();
                    }

                    for(int i=0;i<datas.length();i++){

                        JSONObject item = datas.getJSONObject(i);

                        if(actionName.equals("Favs")) {

                            // Favorite entries take their ID from CONTENTS. The ID copy below
                            // overwrites it when the mapped ID key is present.
                            item.put("ID", item.getString("CONTENTS"));
                        }

                        // 参数改名
                        if(item.has(Utils.parname(bundle, "imglink"))) {

                            // Each block copies a value from the server's key name onto the fixed
                            // key that buildData and Typesetting read. When parname maps a key to
                            // itself, the put just rewrites the same value.
                            item.put("imglink", item.getString(Utils.parname(bundle, "imglink")));
                        }

                        if(item.has(Utils.parname(bundle, "title"))) {

                            item.put("title", item.getString(Utils.parname(bundle, "title")));
                        }

                        if(item.has(Utils.parname(bundle, "ID"))) {

                            item.put("ID", item.getString(Utils.parname(bundle, "ID")));
                        }

                        if(item.has(Utils.parname(bundle, "turl"))) {

                            item.put("turl", item.getString(Utils.parname(bundle, "turl")));
                        }

                        if(item.has(Utils.parname(bundle, "content168"))) {

                            item.put("content168", item.getString(Utils.parname(bundle, "content168")));
                        }

                        if(item.has(Utils.parname(bundle, "author"))) {

                            item.put("author", item.getString(Utils.parname(bundle, "author")));
                        }

                        if(item.has(Utils.parname(bundle, "imglink"))) {

                            item.put("imglink", item.getString(Utils.parname(bundle, "imglink")));
                        }

                        // The item is added only after all keys are copied, so buildData sees the
                        // renamed fields.
                        list.put(item);
                    }

                    // The list is drawn before running is cleared and the spinner is hidden.
                    buildData();

                    running = false;

                    ProgressBar progressBar = (ProgressBar)findViewById(R.id.profile_progressBar);
                    progressBar.setVisibility(View.INVISIBLE);

                } catch (JSONException e) {
                    // A malformed response still clears running and the spinner, so later pulls
                    // can load again.
                    running = false;

                    ProgressBar progressBar = (ProgressBar)findViewById(R.id.profile_progressBar);
                    progressBar.setVisibility(View.INVISIBLE);

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network or server failure: the flag and spinner are reset, the page number stays
                // as it was, and the error is logged.
                running = false;

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.profile_progressBar);
                progressBar.setVisibility(View.INVISIBLE);

                Log.d("liuyang", String.valueOf(error.getMessage()));
            }
        });

        listQueue.add(jsonObjectRequest);
    }

    /**
     * Fills the header for the profile user: nickname, avatar and counters. It sends the signed-in
     * id as "id" and the shown user as "uid", plus a "database" header. It is not guarded by
     * running, so it can run alongside loadData.
     */
    public void loadUserInfo(){

        RequestQueue listQueue = Utils.getRequestQueue(this);
        String urlStr = this.getResources().getString(R.string.data_url) + "GetUserInfo.action";

        String pars = "?id=" + Users.getID(this) + "&uid=" + users;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlStr + pars, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Each field is optional. Any missing field leaves that view as the layout set
                    // it.
                    if (response.getJSONObject("root").has("NICK")) {

                        String nick = response.getJSONObject("root").getString("NICK");

                        TextView textView = (TextView)findViewById(R.id.profile_textView_nick);
                        textView.setText(nick);
                    }

                    if (response.getJSONObject("root").has("ICON")) {

                        String icon = response.getJSONObject("root").getString("ICON");
                        final ImageView imageView = (ImageView)findViewById(R.id.profile_imageButton_icon);

                        RequestQueue imgQueue = Utils.getRequestQueue(ProfileActivity.this);

                        // Width and height 0 ask Volley for the full-size decoded image in
                        // RGB_565. On success, the avatar background is made transparent and the
                        // bitmap is rounded, with its own width passed as the second argument.
                        // Load errors are ignored, so the default image remains.
                        ImageRequest imageRequest =  new ImageRequest(icon,new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {

                                imageView.getBackground().setAlpha(0);
                                imageView.setImageBitmap(Utils.getRoundedCornerBitmap(response, response.getWidth()));
                            }
                        }, 0, 0, Bitmap.Config.RGB_565,new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                        imgQueue.add(imageRequest);
                    }

                    if (response.getJSONObject("root").has("ttacount")) {

                        int ttacount = response.getJSONObject("root").getInt("ttacount");

                        Button button = (Button) findViewById(R.id.profile_button_follwing);

                        // The label changes only for a positive count. A count of 0 keeps the
                        // layout's text.
                        if (ttacount > 0) {

                            button.setText(getResources().getString(R.string.fans) + " " + ttacount);
                        }
                    }

                    if (response.getJSONObject("root").has("attcount")) {

                        int attcount = response.getJSONObject("root").getInt("attcount");

                        Button button = (Button) findViewById(R.id.profile_button_atts);

                        if (attcount > 0) {

                            button.setText(getResources().getString(R.string.atts) + " " + attcount);
                        }
                    }

                    if (response.getJSONObject("root").has("favcount")) {

                        int favcount = response.getJSONObject("root").getInt("favcount");

                        // On the user's own profile this button opens favorites, so only there
                        // does it show the favorites count.
                        if(users.equals(Users.getID(ProfileActivity.this))) {

                            Button button = (Button) findViewById(R.id.profile_button_favoratt);

                            if (favcount > 0) {

                                button.setText(getResources().getString(R.string.fav) + " " + favcount);
                            } else {

                                button.setText(getResources().getString(R.string.fav));
                            }
                        }
                    }

                    if (response.getJSONObject("root").has("atts")) {

                        int atts = response.getJSONObject("root").getInt("atts");

                        // On someone else's profile the same button is a follow toggle. A positive
                        // "atts" shows the cancel-follow label.
                        if(!users.equals(Users.getID(ProfileActivity.this))) {

                            if (atts > 0) {

                                Button button = (Button) findViewById(R.id.profile_button_favoratt);

                                button.setText(getResources().getString(R.string.cancelatt));
                            }
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("liuyang", String.valueOf(error.getMessage()));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                // The header value is the app's name resource in lower case. The follow request in
                // onFavOrAtt sends the same header.
                params.put("database", getResources().getString(R.string.name).toLowerCase());

                return params;
            }
        };

        listQueue.add(jsonObjectRequest);
    }

    /**
     * Turns drags on the scroll view into refresh and load-more actions. The move decides the
     * mode, and the finger lift runs it.
     */
    private void scrollRefresh() {

        ScrollView scrollView = (ScrollView)findViewById(R.id.profile_lists);

        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.profile_items);

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            // Y of the first move in the current gesture. It is reset to 0 on lift, and 0 marks
            // "not yet recorded".
            float y = 0;
            boolean refresh = false;
            boolean more = false;

            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if(y == 0) {

                            y = event.getY();
                        }

                        // Refresh needs a drag of more than 500 px while scrolled to the top.
                        // Load-more needs the view scrolled exactly to the end. Example: 3000 px
                        // of content in a 1200 px view means scrollY 1800. Any other position
                        // clears both modes.
                        if(Math.abs(event.getY()-y) > (float)500 && scrollView.getScrollY() == 0) {

                            refresh = true;
                        }
                        else if(scrollView.getScrollY() + scrollView.getHeight() == linearLayout.getMeasuredHeight()) {

                            more = true;
                        }
                        else {
                            more = false;
                            refresh = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        y = 0;

                        if(refresh && !running) {

                            npc = firstindex;
                            loadData();
                        }

                        if(more && !running) {

                            // npc is advanced before loading, so the request asks for the next
                            // page and its rows are appended.
                            npc ++;
                            loadData();
                        }
                        refresh = false;
                        more = false;
                        break;
                }
                // Returning false leaves the event to the ScrollView, so normal scrolling still
                // works.
                return false;
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                }

            });
        }
    }

    /**
     * Appends one view per item in list to profile_items, followed by a divider. An empty batch
     * adds nothing.
     */
    public void buildData(){

        if(list.length() <= 0) {

            return;
        }

        try {

            // 开始造数据
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.profile_items);

            RequestQueue imgQueue = Utils.getRequestQueue(this);

            for(int i=0;i<list.length();i++) {

                final JSONObject item = list.getJSONObject(i);

                // Layout choice: 0 by default, then the item's TYPESETTING, then the forced
                // typesetting field when it is not -1 and at most 3. Example: field -1 and item 2
                // gives 2; field 1 gives 1 for every item. A result outside 0 to 3 matches no
                // Typesetting call, so only the divider is added.
                int setting = 0;

                if(item.has("TYPESETTING")) {

                    setting = item.getInt("TYPESETTING");
                }

                if(typesetting != -1 && typesetting <= 3) {

                    setting = typesetting;
                }

                // A tap opens WebActivity when the item has "turl". Otherwise, if it has "ID", it
                // opens ContentActivity with that id and any "imglink".
                View.OnClickListener l = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if(item.has("turl") && item.getString("turl") != null) {

                                Intent intent = new Intent();

                                intent.setClass(ProfileActivity.this, WebActivity.class);

                                Bundle bundle = new Bundle();

                                bundle.putString("url", ""+item.get("turl"));

                                bundle.putString("title", ""+item.get("title"));

                                intent.putExtras(bundle);

                                startActivity(intent);

                                overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                            }
                            else if(item.has("ID") && item.getString("ID") != null) {

                                Intent intent = new Intent();

                                intent.setClass(ProfileActivity.this, ContentActivity.class);

                                Bundle bundle = new Bundle();

                                bundle.putString("id", item.getString("ID"));

                                if(item.has("imglink") && item.getString("imglink") != null) {

                                    bundle.putString("imglink", item.getString("imglink"));
                                }

                                intent.putExtras(bundle);

                                startActivity(intent);

                                overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Long presses are consumed and do nothing.
                View.OnLongClickListener ll = new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        return true;
                    }
                };

                if(setting == 3) {

                    Typesetting.typesetting_3(linearLayout, imgQueue, item, this, l, ll);
                }
                else if(setting == 2) {

                    Typesetting.typesetting_2(linearLayout, item, this, l, ll);
                }
                else if(setting == 1) {

                    Typesetting.typesetting_1(linearLayout, imgQueue, item, this, l, ll);
                }
                else if(setting == 0) {

                    Typesetting.typesetting(linearLayout, imgQueue, item, this, l, ll);
                }

                // A full-width, 1-pixel light grey line separates each row from the next.
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, 1);

                lineLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);

                lineLayoutParams.setMargins(0, 0, 0, 0);

                LinearLayout lineLayout = new LinearLayout(ProfileActivity.this);
                lineLayout.setLayoutParams(lineLayoutParams);
                lineLayout.setBackgroundColor(Color.rgb(220,220,220));

                linearLayout.addView(lineLayout);
            }
        } catch (JSONException e) {


            e.printStackTrace();
        }
    }

    /**
     * Opens the follow list for the shown user with type 0. onFollwing, whose button shows the
     * fans count, opens the same screen with type 1.
     */
    public void onAtts(View view) {

        Intent intent = new Intent();

        intent.setClass(ProfileActivity.this, AttsActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("users", users);

        bundle.putInt("type", 0);

        intent.putExtras(bundle);

        startActivity(intent);

        overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
    }

    /**
     * Opens the message screen for the shown user.
     */
    public void onMessages(View view) {

        Intent intent = new Intent();

        intent.setClass(ProfileActivity.this, MessageActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("users", users);

        intent.putExtras(bundle);

        startActivity(intent);

        overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
    }

    public void onFollwing(View view) {

        Intent intent = new Intent();

        intent.setClass(ProfileActivity.this, AttsActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("users", users);

        bundle.putInt("type", 1);

        intent.putExtras(bundle);

        startActivity(intent);

        overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
    }

    /**
     * On the user's own profile, opens the favorites list with the per-item layout (-1).
     * Otherwise, sends AttUser for the shown and signed-in ids and flips the button label when any
     * response arrives.
     */
    public void onFavOrAtt(View view) {

        if(users.equals(Users.getID(ProfileActivity.this))) {

            Intent intent = new Intent();

            intent.setClass(ProfileActivity.this, ListActivity.class);

            Bundle bundle = new Bundle();

            bundle.putString("action", "Favs");
            bundle.putString("typesetting", "-1");
            intent.putExtras(bundle);

            startActivity(intent);

            overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        }
        else {

            // Shares running with loadData, so no follow request starts while a list page is
            // loading, and the reverse.
            if (running == false) {

                running = true;

                final Button button = (Button) findViewById(R.id.profile_button_favoratt);

                RequestQueue listQueue = Utils.getRequestQueue(ProfileActivity.this);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "AttUser.action?users=" + users + "&id=" + Users.getID(ProfileActivity.this), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The label is toggled from its current text, not from the response.
                        // Example: the follow label becomes cancel-follow, and any other label
                        // becomes follow.
                        if (button.getText().equals(getResources().getString(R.string.att))) {

                            button.setText(getResources().getString(R.string.cancelatt));
                        } else {
                            button.setText(getResources().getString(R.string.att));
                        }

                        // Failures clear the flag but keep the label, so the button shows the old
                        // state.
                        running = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        running = false;
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> params = new HashMap<>();

                        params.put("database", getResources().getString(R.string.name).toLowerCase());

                        return params;
                    }
                };

                listQueue.add(jsonObjectRequest);
            }
        }
    }

    /**
     * The toolbar's up arrow closes the screen with the leave animation. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean isReturn;

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {

            this.finish();

            overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            isReturn = true;
        } else {

            isReturn = super.onOptionsItemSelected(menuItem);
        }

        return isReturn;
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();
    }

    /**
     * On the own profile, unread messages equal newmessagecount minus messagecount from the "ID"
     * preferences. Example: 7 and 4 show the message label with 3. When the count is 0 or less,
     * the label is left unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(users.equals(Users.getID(ProfileActivity.this))) {

            final Button button = (Button) findViewById(R.id.profile_button_message);

            SharedPreferences sp = this.getSharedPreferences("ID",Context.MODE_PRIVATE);

            int newmessagecount = sp.getInt("newmessagecount",0);
            int oldmessagecount = sp.getInt("messagecount",0);

            int count = newmessagecount - oldmessagecount;

            if (count > 0) {

                button.setText(getResources().getString(R.string.news) + getResources().getString(R.string.message) + " " + count);
            }
        }
    }

    /**
     * Pairs with the register call in onCreate. Without it the receiver would outlive the
     * activity.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Order matters. The receiver is registered and the fields are read from the extras before
     * scrollRefresh and the first loads run, because loadData and loadUserInfo use those fields.
     * The extras are dereferenced directly, so the activity must be started with extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        IntentFilter filter = new IntentFilter("Refresh");

        this.registerReceiver(broadcastReceiver, filter);

        String status_bar_light = this.getResources().getString(R.string.status_bar_light);

        // A resource value of "1" switches the status bar to a solid background with dark icons.
        if(status_bar_light.equals("1")) {

            Window window = this.getWindow();
            //清除透明状态栏
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏颜色
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.profile_toolbar);

        // From API 23 the colour is read with the theme argument; older versions use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            toolbar.setTitleTextColor(this.getResources().getColor(R.color.colorTitle, null));
        }
        else {

            toolbar.setTitleTextColor(this.getResources().getColor(R.color.colorTitle));
        }

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(this.getResources().getString(R.string.homepage));

        Bundle bundle = this.getIntent().getExtras();

        if(bundle.getString("dataparmap") != null){

            this.dataparmap = (HashMap) bundle.get("dataparmap");
        }

        // The first page arrives as text and is parsed as an integer. A non-numeric value throws
        // here.
        if(bundle.getString("firstindex") != null) {

            this.firstindex = Integer.parseInt(bundle.getString("firstindex"));
            this.npc = firstindex;
        }

        if(bundle.getString("url") != null) {

            this.dataurl = bundle.getString("url");
        }

        if(bundle.getString("type") != null) {

            this.type = bundle.getString("type");
        }

        if(bundle.getString("title") != null && bundle.getString("title").equals("") == false) {

            toolbar.setTitle(bundle.getString("title"));
        }

        if(bundle.getString("action") != null) {

            this.actionName = bundle.getString("action");
        }

        if(bundle.getString("typesetting")!=null) {

            // Also passed as text. onFavOrAtt passes "-1" to ListActivity in the same way.
            this.typesetting = Integer.parseInt(bundle.getString("typesetting"));
        }

        this.users = bundle.getString("users") != null ? bundle.getString("users") : Users.getID(this);

        // The own profile shows the favorites label and the message button, which stays hidden for
        // other users.
        if(users.equals(Users.getID(this))) {

            final Button button = (Button) findViewById(R.id.profile_button_favoratt);
            button.setText(getResources().getString(R.string.fav));

            Button mbutton = (Button) findViewById(R.id.profile_button_message);
            mbutton.setVisibility(View.VISIBLE);
        }

        scrollRefresh();

        // 首次加载页面
        loadData();

        // Runs after the first list request is queued, and independently of it, so the header and
        // list load in parallel.
        loadUserInfo();
    }

}
