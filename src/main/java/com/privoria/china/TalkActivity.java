/*
 * Shows a paged list of text entries for one item whose id comes from the launching intent, and
 * lets the signed-in user post an entry, reply to another user's entry or delete their own.
 * onCreate resets the paging and reply state, installs the touch handler and calls loadData.
 * loadData fetches one page over Volley, copies it into list and calls buildData, which appends
 * one row per entry to the talk_items container. Posting, deleting and both scroll gestures end by
 * calling loadData again. loadData, delTalk and onTalk each start a request only while the shared
 * running flag is false, and each sets it before sending.
 */
package com.privoria.china;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkActivity extends AppCompatActivity {
    /**
     * Id of the item whose entries are shown. It is read from the "ids" extra in onCreate and sent
     * as the id parameter by loadData and onTalk.
     */
    protected String ids;
    /**
     * Holds only the most recently fetched page. loadData replaces it with a new array on each
     * response, and buildData renders whatever it holds.
     */
    protected JSONArray list;
    /**
     * Page index sent to the server. 0 means a fresh first page, and a page-0 response clears the
     * rows already on screen; the bottom-of-list gesture increments it.
     */
    protected int npc;
    /**
     * Page size sent as opc, set to 20 in onCreate and not changed afterwards.
     */
    protected int opc;
    /**
     * Total taken from root.count, overwritten on every successful list response.
     */
    protected int count;
    /**
     * Set while a list, post or delete request is outstanding. It is cleared in every response and
     * error callback, so a failed request does not block later ones.
     */
    protected boolean running;
    /**
     * "0" means the next post is not a reply. A reply button sets it to the tapped entry's ID,
     * onTalk sends it as totid, and it goes back to "0" after a post, a delete or any finger lift
     * on the list.
     */
    protected String tid;
    /**
     * Display name of the reply target, used only to prefill the input text.
     */
    protected String tnick;
    protected View view;

    /**
     * Renders every entry in list as a row. Each row has a 150x150 avatar on the left and a
     * vertical column on the right holding a header line (name plus a Reply or Delete button), the
     * entry text and the date. A 1 px grey divider follows each row. Rows are only appended here,
     * so paging accumulates on screen and clearing is left to loadData. A JSONException on any
     * entry ends the loop but keeps the rows already added. An empty list adds nothing.
     */
    public void buildData() {
        if (list.length() > 0) {
            try {
                LinearLayout items = (LinearLayout)findViewById(R.id.talk_items);
                RequestQueue imgQueue = Utils.getRequestQueue(this);
                for (int i = 0; i < list.length(); i++) {

                    // Declared final so the click listeners created in this iteration capture this
                    // entry rather than a later one.
                    final JSONObject item = list.getJSONObject(i);

                    LinearLayout.LayoutParams listItems = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    listItems.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    int margins = 20;
                    listItems.setMargins(margins,margins,margins,margins);

                    LinearLayout itemLayout = new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(listItems);
                    ImageView rowImage = new ImageView(this);
                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(150,150);
                    rowImage.setAdjustViewBounds(true);
                    rowImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    rowImage.setLayoutParams(imageParam);
                    // Tapping the avatar opens ProfileActivity with this entry's USERS value as
                    // the "users" extra. If USERS is missing, the JSONException is only printed
                    // and nothing opens.
                    rowImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                Intent intent = new Intent();
                                intent.setClass(TalkActivity.this, ProfileActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("users", item.getString("USERS"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }
                    });
                    // A null ICON gets the bundled default avatar. Otherwise the image loads
                    // asynchronously: 0,0 as the max size lets Volley decode at full size, and
                    // RGB_565 uses 2 bytes per pixel instead of 4. The error callback does
                    // nothing, so a failed load leaves the avatar blank.
                    if(!item.isNull("ICON")) {
                        ImageRequest imageRequest = new ImageRequest(item.getString("ICON"), new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                rowImage.setImageBitmap(Utils.getRoundedCornerBitmap(response, response.getWidth()));
                            }
                        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        imgQueue.add(imageRequest);
                    }else {
                        rowImage.setImageResource(R.mipmap.ava);
                    }
                    itemLayout.addView(rowImage);

                    LinearLayout itemText = new LinearLayout(this);
                    itemText.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams listText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    listText.setMargins(margins,0,0,0);
                    listText.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
                    itemText.setLayoutParams(listText);

                    FrameLayout itemLine = new FrameLayout(this);
                    FrameLayout.LayoutParams frameLine = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frameLine.setMargins(0, 0, 0, 0);
                    itemLine.setLayoutParams(frameLine);

                    TextView itemNick = new TextView(this);
                    itemNick.setMaxLines(1);
                    itemNick.setEllipsize(TextUtils.TruncateAt.END);
                    FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pars.gravity = Gravity.TOP;
                    itemNick.setLayoutParams(pars);
                    itemNick.setTextSize(19);
                    itemNick.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    itemNick.setTextColor(Color.BLACK);
                    // Entries without NICK show TYPEID instead; the reply handler below applies
                    // the same fallback to build its prefix.
                    if(!item.isNull("NICK")) {
                        itemNick.setText(item.getString("NICK"));
                    }else {
                        itemNick.setText(item.getString("TYPEID"));
                    }

                    itemLine.addView(itemNick);

                    // Buttons appear only when the entry has a USERS value and a user is signed
                    // in. The two checks below are complementary, so such an entry gets exactly
                    // one button: Reply on other users' entries, Delete on the user's own.
                    if(!item.isNull("USERS") && Users.getID(this) != null) {

                        if(!item.getString("USERS").equals(Users.getID(this))) {
                            Button replyButton = new Button(this);
                            // Fixed 70 px height, right gravity and a fully transparent
                            // background, so the button reads as a text link at the right end of
                            // the name line.
                            FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 70);
                            frameLayout.gravity = Gravity.RIGHT;
                            replyButton.setGravity(Gravity.RIGHT);
                            replyButton.setLayoutParams(frameLayout);
                            replyButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            replyButton.setPadding(0, 0, 0, 0);
                            replyButton.setTextColor(Color.BLACK);
                            replyButton.setText(getResources().getString(R.string.replay));
                            itemLine.addView(replyButton);

                            replyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Stores the target's ID and name, then prefills the input
                                    // with the localized "to <name> say:" text. The cursor moves
                                    // to the end so typing continues after the prefix. The prefix
                                    // stays part of the text that onTalk sends.
                                    try {
                                        tid = item.getString("ID");
                                        if (!item.isNull("NICK")) {
                                            tnick = item.getString("NICK");
                                        } else {
                                            tnick = item.getString("TYPEID");
                                        }

                                        EditText editext = (EditText) findViewById(R.id.talk_editText);
                                        editext.setText(getResources().getString(R.string.to) + " " + tnick + " " + getResources().getString(R.string.say) + ":");
                                        editext.setSelection(editext.getText().length());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        if(item.getString("USERS").equals(Users.getID(this))) {
                            Button delButton = new Button(this);
                            FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 70);
                            frameLayout.gravity = Gravity.RIGHT;
                            delButton.setGravity(Gravity.RIGHT);
                            delButton.setLayoutParams(frameLayout);
                            delButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            delButton.setTextColor(Color.BLACK);
                            delButton.setPadding(0, 0, 0, 0);
                            delButton.setText(getResources().getString(R.string.delete));
                            itemLine.addView(delButton);

                            delButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Asks for confirmation first; only the positive button calls
                                    // delTalk with this entry's ID. The negative listener is empty
                                    // because the builder's buttons dismiss the dialog on their
                                    // own.
                                    new AlertDialog.Builder(TalkActivity.this)
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.delreview))
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        delTalk(item.getString("ID"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                    itemText.addView(itemLine);

                    TextView itemTexts1;
                    itemTexts1 = new TextView(this);
                    // A limit of 999 lines lets long entry text wrap to its full length.
                    itemTexts1.setMaxLines(999);
                    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp1.gravity = Gravity.TOP;
                    itemTexts1.setLayoutParams(lp1);
                    itemTexts1.setTextSize(17);
                    itemTexts1.setTextColor(Color.BLACK);
                    itemTexts1.setText(item.getString("TEXTS"));

                    itemText.addView(itemTexts1);


                    FrameLayout itemLineTim = new FrameLayout(this);
                    FrameLayout.LayoutParams frameLineTim = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frameLineTim.setMargins(0, 0, 0, 0);
                    itemLineTim.setLayoutParams(frameLineTim);

                    TextView itemTime = new TextView(this);
                    itemTime.setMaxLines(1);
                    itemTime.setEllipsize(TextUtils.TruncateAt.END);
                    FrameLayout.LayoutParams timePars = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    timePars.gravity = Gravity.TOP;
                    itemTime.setLayoutParams(timePars);
                    itemTime.setTextSize(13);
                    itemTime.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    itemTime.setTextColor(Color.GRAY);
                    // Keeps only the part of CTIME before the first space. For a value of the form
                    // "A B" only "A" is shown; a value with no space is shown whole.
                    itemTime.setText(item.getString("CTIME").split(" ")[0]);

                    itemLineTim.addView(itemTime);

                    itemText.addView(itemLineTim);

                    itemLayout.addView(itemText);

                    items.addView(itemLayout);

                    // Full-width divider of height 1 px, drawn in light grey (220,220,220) below
                    // each row.
                    LinearLayout.LayoutParams lines = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1);
                    lines.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    lines.setMargins(0,0,0,0);

                    LinearLayout line = new LinearLayout(this);
                    line.setLayoutParams(lines);
                    line.setBackgroundColor(Color.rgb(220,220,220));
                    items .addView(line);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests page npc of size opc for item ids from Talks.action under the data_url resource.
     * Every request carries a "database" header. The response must have a root object with count
     * and a list array. The progress bar stays visible until the response or error callback hides
     * it. If running is already true the call is ignored, which is why callers clear the flag
     * before calling.
     */
    public void loadData() {
        if(!running) {
            final ProgressBar progress = (ProgressBar) findViewById(R.id.talk_progressBar);
            progress.setVisibility(View.VISIBLE);
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(this);
            // JSONObject 请求
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "Talks.action?npc="+npc+"&opc="+opc+"&id="+ids, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                count = response.getJSONObject("root").getInt("count");
                                JSONArray datas = response.getJSONObject("root").getJSONArray("list");

                                // A fresh array means buildData renders only this page's entries,
                                // while rows from earlier pages stay on screen.
                                list = new JSONArray();
                                // Page 0 is a refresh, so existing rows are removed before
                                // rendering. For npc > 0 the new rows go below the old ones; after
                                // two bottom-of-list gestures npc is 2, and that page is appended
                                // beneath pages 0 and 1.
                                if(npc==0) {
                                    LinearLayout items = (LinearLayout)findViewById(R.id.talk_items);
                                    items.removeAllViews();
                                }

                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject item = datas.getJSONObject(i);
                                    list.put(item);
                                }

                                buildData();
                                running = false;
                                progress.setVisibility(View.INVISIBLE);
                            } catch (JSONException e) {
                                running = false;
                                progress.setVisibility(View.INVISIBLE);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors reset the same state and leave the current rows
                    // untouched.
                    running = false;
                    progress.setVisibility(View.INVISIBLE);
                    Log.d("jdoe", error.toString());
                }
            }) {
                @Override//这里设置headers
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("database", getResources().getString(R.string.name).toLowerCase());
                    return headers;
                }
            };
            listQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Attaches a touch listener to the ScrollView that turns two gestures into loads: a long pull
     * while at the top reloads page 0, and lifting the finger at the exact bottom loads the next
     * page. The listener returns false, so the ScrollView still handles scrolling itself.
     */
    private void scrollRefresh() {

        ScrollView viewList = (ScrollView) findViewById(R.id.talk_lists);
        final LinearLayout items = (LinearLayout)findViewById(R.id.talk_items);
        viewList.setOnTouchListener(new View.OnTouchListener(){

            // Per-gesture state kept in the anonymous listener: y is the finger position at the
            // first MOVE, and refresh and more are the armed actions. All three are reset on
            // ACTION_UP.
            float y = 0;
            boolean refresh = false;
            boolean more = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // pulling down at the top reloads, reaching the bottom loads the next page
                        if (y == 0) {
                            y = event.getY();
                        }
                        // Refresh is armed when the finger is more than 500 px from its first MOVE
                        // position while scrollY is 0. For example, a first MOVE at 300 and a
                        // current y of 850 gives 550 > 500. Because of Math.abs, distance in
                        // either direction counts. More is armed only when scrollY plus the view
                        // height equals the content height exactly. Any other MOVE disarms both,
                        // so the last MOVE before lifting decides.
                        if ((Math.abs(event.getY() - y) > 500) && (viewList.getScrollY() == 0)) {
                            refresh = true;
                        } else if ((viewList.getScrollY() + viewList.getHeight()) == items.getMeasuredHeight()) {
                            more = true;
                        } else {
                            more = false;
                            refresh = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        // Every finger lift, including an ordinary scroll, hides the keyboard and
                        // clears the input and reply target. A reply therefore has to be typed and
                        // sent without touching the list.
                        EditText edit = (EditText)findViewById(R.id.talk_editText);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edit.getWindowToken(),0); //强制隐藏键盘

                        edit.setText("");
                        tid = "0";
                        tnick = "";
                        y=0;
                        // A refresh resets npc to 0 so loadData clears the list first; "more"
                        // advances npc by one. MOVE never arms both, and a started load sets
                        // running, so at most one of these runs per lift.
                        if (refresh && !running) {
                            npc = 0;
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
                return false;

            }

        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            viewList.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });
        }
    }

    /**
     * Deletes the entry talkid on behalf of the signed-in user through DeleteTalk.action. On
     * success it resets to page 0, clears the reply target and reloads. Unlike loadData it shows
     * no progress bar. On error it only clears running, so the list stays as it was.
     */
    public void delTalk(final String talkid) {

        if(!running) {
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(this);
            // JSONObject 请求
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "DeleteTalk.action?&id=" + talkid + "&uid=" + Users.getID(this), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // running must be false before loadData is called, otherwise loadData would
                    // skip the reload.
                    running = false;
                    npc = 0;
                    tid = "0";
                    tnick = "";
                    loadData();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("jdoe", error.toString());
                    running = false;
                }
            }) {
                @Override//这里设置headers
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("database", getResources().getString(R.string.name).toLowerCase());
                    return headers;
                }
            };
            listQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Sends the input text as a new entry for item ids from the signed-in user. totid is tid, so
     * the post is a reply only if a reply button was tapped since the last reset. The call is
     * ignored while another request is running.
     */
    public void onTalk(View view) {

        if(!running) {
            running = true;
            EditText edindex = (EditText) findViewById(R.id.talk_editText);
            String texts = "&totid=" + tid;
            String edit = edindex.getText().toString();
            try {
                // The text is percent-encoded as UTF-8 so spaces, & and non-ASCII characters
                // survive in the query string. Java guarantees UTF-8 support, so the catch does
                // not trigger in practice; if it did, the raw text would be sent.
                edit = URLEncoder.encode(edit, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            RequestQueue listQueue = Utils.getRequestQueue(this);
            // JSONObject 请求
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "Talk.action?text=" + edit + "&id=" + ids + "&uid=" + Users.getID(this) + texts, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On success the list restarts at page 0 so the new entry appears with a fresh
                    // first page. The keyboard, input and reply target are cleared before
                    // reloading.
                    running = false;
                    npc = 0;

                    EditText edit = (EditText)findViewById(R.id.talk_editText);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(),0); //强制隐藏键盘

                    edit.setText("");
                    tid = "0";
                    tnick = "";
                    loadData();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error the input text is left in place so it can be sent again. The list
                    // reloads with the current npc and no other state reset.
                    running = false;
                    loadData();
                    Log.d("jdoe", error.toString());

                }
            }) {
                @Override//这里设置headers
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("database", getResources().getString(R.string.name).toLowerCase());
                    return headers;
                }
            };
            listQueue.add(jsonObjectRequest);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result, whatever its requestCode, hands the returned data URI to
        // Utils.uploadPhoto. The call expects the result intent to be non-null.
        if (resultCode == RESULT_OK) {
            Utils.uploadPhoto(data.getData(),this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen with the leave animation, pairing the
        // stay/enter animations used when opening a profile.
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
        //重写onBackPressed()方法
    }

    /**
     * The order matters here. The paging, reply and running state and ids are set before loadData,
     * which reads them. The activity must be started with an "ids" extra, since getExtras() is
     * dereferenced directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);

        list = new JSONArray();
        npc = 0;
        opc = 20;
        count = 0;
        tid = "0";
        tnick = "";
        running = false;

        /*状态栏字体变深*/
        if (getResources().getString(R.string.status_bar_light).equals("1")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        ids = getIntent().getExtras().getString("ids");

        Toolbar toolbar = (Toolbar) findViewById(R.id.talk_toolbar);
        // getColor(int, Theme) exists only from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        }else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        toolbar.setTitle(getResources().getString(R.string.review));
        setSupportActionBar(toolbar);//显示toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText edit = (EditText)findViewById(R.id.talk_editText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            edit.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg, null)));
        }

        Button button  = (Button)findViewById(R.id.talk_button);
        // Background tint needs API 21. API 23 and up use the theme-aware getColor, API 21–22 the
        // older form, and below 21 only the text color is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg,null)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked, null));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        }else {
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        }

        // The touch handler is installed before the first page is requested, so gestures work as
        // soon as rows appear.
        scrollRefresh();
        loadData();
    }

}
