/*
 * Shows a paged list of users tied to one user, for type 0 or 1 as given in the extras, fetched
 * from the server as JSON. onCreate sets the paging state (page npc 1, size opc 20), installs the
 * scroll touch listener and loads the first page. loadData sends the request, and its response
 * handler puts that page's rows in list and calls buildData, which appends one clickable row and a
 * divider per user. The running flag, shared by loadData and the touch listener, keeps at most one
 * request in flight. A pull down at the top resets npc to 1 and clears the rows; a pull up at the
 * bottom raises npc and appends.
 */
package com.privoria.china;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.privoria.china.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注的人（type 0）或粉丝（type 1）
 */
public class AttsActivity extends AppCompatActivity {
    /**
     * Page number sent as npc, starting at 1; reset to 1 on a pull at the top and raised by one at
     * the bottom.
     */
    protected int npc;
    /**
     * Page size sent as opc, set to 20 in onCreate.
     */
    protected int opc;
    /**
     * Set from root.count of each response.
     */
    protected int count;
    protected int type;
    protected String users;
    /**
     * Rows of the latest page only; replaced on each response so buildData adds just that page.
     */
    protected JSONArray list;
    /**
     * True from when a request is queued until its response or error is handled.
     */
    protected boolean running;

    /**
     * Appends rows for the users in list to atts_items without clearing it; clearing for page 1
     * happens in loadData before this is called. Each row holds a 150-pixel avatar and the nick,
     * or the ID when NICK is null, followed by a 1-pixel grey divider.
     */
    public void buildData() {
        if (list.length() > 0) {
            try {
                LinearLayout itemList = (LinearLayout) findViewById(R.id.atts_items);
                RequestQueue imgQueue = Utils.getRequestQueue(this);
                for (int i = 0; i < list.length(); i++) {
                    // Final so the click listener and the image callback can capture this user.
                    final JSONObject item = list.getJSONObject(i);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(20, 20, 20, 20);
                    LinearLayout itemLayout = new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setGravity(Gravity.CENTER_VERTICAL);
                    itemLayout.setLayoutParams(params);
                    // Tapping anywhere on the row opens ProfileActivity with this user's ID as the
                    // "users" extra.
                    itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent();
                                intent.setClass(AttsActivity.this, ProfileActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("users", item.getString("ID"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    final ImageView img = new ImageView(this);
                    img.setAdjustViewBounds(true);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
                    // A null ICON shows the bundled default avatar; otherwise the default is not
                    // set, and the image view stays empty until the download arrives.
                    if (!item.isNull("ICON")) {
                        // Max width and height of 0 decode the image at full size; RGB_565 uses 2
                        // bytes per pixel.
                        ImageRequest imgReq = new ImageRequest(item.getString("ICON"), new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                img.setImageBitmap(Utils.getRoundedCornerBitmap(response, response.getWidth()));
                            }
                        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            // A failed download is ignored, leaving that row's image empty.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        imgQueue.add(imgReq);
                    } else {
                        img.setImageResource(R.mipmap.ava);
                    }
                    itemLayout.addView(img);
                    TextView nick = new TextView(this);
                    LinearLayout.LayoutParams nickParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    nickParams.setMargins(20, 0, 0, 0);
                    nick.setLayoutParams(nickParams);
                    nick.setTextSize(19);
                    nick.setTextColor(Color.BLACK);
                    nick.setText(item.isNull("NICK") ? item.getString("ID") : item.getString("NICK"));
                    itemLayout.addView(nick);
                    itemList.addView(itemLayout);
                    LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    LinearLayout lineLayout = new LinearLayout(this);
                    lineLayout.setLayoutParams(paramsL);
                    lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                    itemList.addView(lineLayout);
                }
            } catch (JSONException e) {
                // A JSON error ends the loop, so rows already added stay and the rest of the page
                // is not shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once while a request is running. For example, page 2 of type 1 requests data_url
     * + "Atts.action?npc=2&opc=20&users=<id>&type=1", with a "database" header holding the
     * lowercased app name.
     */
    public void loadData() {
        if (!running) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.atts_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // Set before the request is queued, so a second call before the answer does nothing.
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(this);
            JsonObjectRequest jsonReq = new JsonObjectRequest(getResources().getString(R.string.data_url) + "Atts.action?npc=" + npc + "&opc=" + opc + "&users=" + users + "&type=" + type, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        count = response.getJSONObject("root").getInt("count");
                        JSONArray datas = response.getJSONObject("root").getJSONArray("list");
                        // Replaced, not appended to, so buildData renders only this page.
                        list = new JSONArray();
                        // Page 1 means a first load or a pull to refresh, so old rows go first;
                        // later pages append below them.
                        if (npc == 1) {
                            LinearLayout itemList = (LinearLayout) findViewById(R.id.atts_items);
                            itemList.removeAllViews();
                        }
                        for (int i = 0; i < datas.length(); i++) {
                            list.put(datas.getJSONObject(i));
                        }
                        buildData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared after buildData, and also when parsing failed, so a later pull can
                    // load again.
                    running = false;
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors only clear the flag and hide the spinner; npc keeps the value it was
                    // requested with.
                    running = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.d("attsdebug", String.valueOf(error.getMessage()));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("database", getResources().getString(R.string.name).toLowerCase());
                    return params;
                }
            };
            listQueue.add(jsonReq);
        }
    }

    /**
     * The listener keeps its own gesture state: y is the first move position of a gesture, refresh
     * and more record what the latest move saw, and ACTION_UP acts on them and resets all three.
     */
    private void scrollRefresh() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.atts_lists);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.atts_items);
        // 顶部下拉重新加载第一页，滑到底部加载下一页
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float y = 0;
            boolean refresh = false;
            boolean more = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // y == 0 means no gesture has started; a gesture whose first move is at y
                        // 0 takes its start from the next move.
                        if (y == 0) {
                            y = event.getY();
                        }
                        // Refresh needs more than 500 pixels of travel in either direction while
                        // at the top; e.g. a first move at 100 and a later one at 700 gives 600.
                        // Bottom means scroll offset plus view height exactly equals the content
                        // height.
                        if (Math.abs(event.getY() - y) > 500 && scrollView.getScrollY() == 0) {
                            refresh = true;
                        } else if (scrollView.getScrollY() + scrollView.getHeight() == linearLayout.getMeasuredHeight()) {
                            more = true;
                        } else {
                            // Any other move clears both, so only the state at the last move
                            // before lifting counts.
                            more = false;
                            refresh = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        y = 0;
                        // refresh and more can both be set when a top pull is followed by a move
                        // at the bottom; refresh runs first, and since loadData sets running, only
                        // page 1 loads.
                        if (refresh && !running) {
                            npc = 1;
                            loadData();
                        }
                        if (more && !running) {
                            npc++;
                            loadData();
                        }
                        refresh = false;
                        more = false;
                        break;
                }
                // Returns false so the ScrollView still receives the touch and scrolls.
                return false;
            }
        });
    }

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atts);
        list = new JSONArray();
        npc = 1;
        opc = 20;
        count = 0;
        running = false;
        // The extras must hold "users" and an int "type"; type 0 picks one title, any other value
        // the other.
        Bundle bundle = getIntent().getExtras();
        users = bundle.getString("users");
        type = bundle.getInt("type");

        Toolbar toolbar = (Toolbar) findViewById(R.id.atts_toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        toolbar.setTitle(getResources().getString(type == 0 ? R.string.atts : R.string.fans));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The listener goes in before the first page is requested.
        scrollRefresh();
        loadData();
    }
}
