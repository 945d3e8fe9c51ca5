/*
 * Shows the signed-in user's messages, fetched page by page as JSON with Volley, and builds one
 * clickable row per message in code inside the message_items container. onCreate resets the paging
 * state, moves any pending new-message count in SharedPreferences into the seen count, installs
 * the touch gestures and calls loadData for the first page. loadData and delmessage share the
 * running flag, so only one of their requests is in flight at a time. loadData stores the returned
 * page in list and hands it to buildData, which appends rows. Gestures and a finished delete
 * change npc and call loadData again.
 */
package com.privoria.china;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {
    /**
     * Page value sent as the npc query parameter: reset to 1 to reload from the start and
     * incremented to ask for more; the response handler clears all rows only when it is 1.
     */
    protected int npc;
    /**
     * Sent as the opc query parameter with every list request; onCreate fixes it at 20 and nothing
     * here changes it.
     */
    protected int opc;
    /**
     * Filled from root.count of the latest list response; a failed or malformed response leaves
     * the old value.
     */
    protected int count;
    /**
     * Holds only the page from the most recent response, not every row shown, so buildData never
     * re-adds earlier pages.
     */
    protected JSONArray list;
    /**
     * True from the moment a list or delete request is queued until its callback ends; while set,
     * loadData and delmessage return at once, and the gestures do not change npc.
     */
    protected boolean running;
    /**
     * Appends rows for every entry in list below the existing rows and never removes any. Each row
     * is a 150x150 avatar, a column with author, text and date, and a 1-pixel light grey divider.
     * A JSONException on any item ends the loop there; rows already added stay on screen.
     */
    public void buildData(){
        if(list.length()>0){
            try{
                LinearLayout itemList=(LinearLayout)findViewById(R.id.message_items);
                RequestQueue imgQueue = Utils.getRequestQueue(MessageActivity.this);
                for(int i=0;i<list.length();i++){
                    final JSONObject item=list.getJSONObject(i);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    params.setMargins(20,20,20,20);
                    LinearLayout itemLayout=new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(params);
                    final ImageView img=new ImageView(this);
                    img.setAdjustViewBounds(true);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setLayoutParams(new LinearLayout.LayoutParams(150,150));
                    // item is read when the click happens; if it has no "user" string the stack
                    // trace is printed and nothing opens.
                    img.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            try{
                                Intent intent=new Intent();
                                intent.setClass(MessageActivity.this,ProfileActivity.class);
                                Bundle bundle=new Bundle();
                                bundle.putString("users",item.getString("user"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // isNull is true both for a missing ICON key and for JSON null, and then the
                    // bundled default avatar is shown without any network request.
                    if(!item.isNull("ICON")){
                        // Max width and height of 0 let Volley decode the image at full size, and
                        // RGB_565 keeps the bitmap without alpha. The response is passed to the
                        // rounding helper with its own width as the second argument. The empty
                        // error listener leaves the ImageView blank if the download fails.
                        ImageRequest imgReq=new ImageRequest(item.getString("ICON"),new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                img.setImageBitmap(Utils.getRoundedCornerBitmap(response,response.getWidth()));
                            }
                        },0,0, Bitmap.Config.RGB_565,new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        imgQueue.add(imgReq);
                    }else{
                        img.setImageResource(R.mipmap.ava);
                    }
                    itemLayout.addView(img);
                    LinearLayout infoLayout=new LinearLayout(this);
                    infoLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    infoParams.setMargins(20, 0, 0,0);
                    infoParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    infoLayout.setLayoutParams(infoParams);
                    // A row whose cid is present and non-zero opens the linked content with totalk
                    // set. Otherwise, including a missing key or cid 0, the text column opens the
                    // author's profile just like the avatar does. A cid that is not a number
                    // throws here and ends the whole loop.
                    if(item.has("cid") && item.getInt("cid") != 0){
                        infoLayout.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent=new Intent();
                                    intent.setClass(MessageActivity.this,ContentActivity.class);
                                    Bundle bundle=new Bundle();
                                    // The id is passed as a string, so a cid of 42 becomes "42".
                                    bundle.putString("id",item.getInt("cid")+"");
                                    bundle.putBoolean("totalk",true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        infoLayout.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                try{
                                    Intent intent=new Intent();
                                    intent.setClass(MessageActivity.this,ProfileActivity.class);
                                    Bundle bundle=new Bundle();
                                    bundle.putString("users",item.getString("user"));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    FrameLayout authLayout=new FrameLayout(this);
                    FrameLayout.LayoutParams authParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    authParams.setMargins(0, 0, 0, 0);
                    authLayout.setLayoutParams(authParams);
                    TextView auth=new TextView(this);
                    auth.setMaxLines(1);
                    auth.setEllipsize(TextUtils.TruncateAt.END);
                    FrameLayout.LayoutParams paramsA=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsA.gravity= Gravity.TOP;
                    auth.setLayoutParams(paramsA);
                    auth.setTextSize(19);
                    auth.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    auth.setTextColor(Color.BLACK);
                    auth.setText(item.getString("auth"));
                    authLayout.addView(auth);
                    infoLayout.addView(authLayout);
                    TextView content=new TextView(this);
                    // 999 lines leaves the message text effectively unclipped, unlike the
                    // single-line author and date fields, which are cut with an ellipsis.
                    content.setMaxLines(999);
                    FrameLayout.LayoutParams paramsC=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsC.gravity=Gravity.TOP;
                    content.setLayoutParams(paramsC);
                    content.setTextSize(17);
                    content.setTextColor(Color.BLACK);
                    content.setText(item.getString("text"));
                    infoLayout.addView(content);
                    FrameLayout timeLayout=new FrameLayout(this);
                    FrameLayout.LayoutParams timeParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.setMargins(0, 0, 0, 0);
                    timeLayout.setLayoutParams(timeParams);
                    TextView time=new TextView(this);
                    time.setMaxLines(1);
                    time.setEllipsize(TextUtils.TruncateAt.END);
                    FrameLayout.LayoutParams paramsT=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsT.gravity= Gravity.TOP;
                    time.setLayoutParams(paramsT);
                    time.setTextSize(13);
                    time.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    time.setTextColor(Color.GRAY);
                    // Only the text before the first space of CTIME is shown. A value of two words
                    // separated by a space shows just the first word, and a value with no space
                    // shows whole.
                    time.setText(item.getString("CTIME").split(" ")[0]);
                    timeLayout.addView(time);
                    infoLayout.addView(timeLayout);
                    itemLayout.addView(infoLayout);
                    itemList.addView(itemLayout);
                    // The height of 1 pixel together with the grey background turns this empty
                    // layout into the divider under each row.
                    LinearLayout.LayoutParams paramsL=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    paramsL.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    paramsL.setMargins(0,0,0,0);
                    LinearLayout lineLayout=new LinearLayout(this);
                    lineLayout.setLayoutParams(paramsL);
                    lineLayout.setBackgroundColor(Color.rgb(220,220,220));
                    itemList.addView(lineLayout);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Requests the page given by npc and opc for the current user. The URL is the data_url
     * resource followed by the path and query; with npc 2 and opc 20 the query reads
     * npc=2&opc=20&id= and the user ID. A call made while running is set is dropped, not queued.
     */
    public void loadData(){
        if(!running){
            final ProgressBar progressBar=(ProgressBar)findViewById(R.id.message_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            running=true;
            RequestQueue listQueue= Utils.getRequestQueue(MessageActivity.this);
            JsonObjectRequest jsonReq=new JsonObjectRequest(getResources().getString(R.string.data_url)+"Messages.action?"+"npc="+npc+"&opc="+opc+"&id="+ Users.getID(MessageActivity.this),null,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        // A response without root, root.count or root.list throws here before any
                        // view is removed, so the old rows stay.
                        count=response.getJSONObject("root").getInt("count");
                        JSONArray datas=response.getJSONObject("root").getJSONArray("list");
                        // A fresh array replaces the previous page so buildData only appends the
                        // rows just received.
                        list=new JSONArray();
                        // Page 1 replaces what is on screen, which is how pull-to-refresh and the
                        // reload after a delete avoid duplicates; later pages are added below.
                        if(npc==1){
                            LinearLayout itemList=(LinearLayout)findViewById(R.id.message_items);
                            itemList.removeAllViews();
                        }
                        for(int i=0;i<datas.length();i++){
                            JSONObject item=datas.getJSONObject(i);
                            list.put(item);
                        }
                        buildData();
                        // The flag is cleared after buildData and in both failure paths, so a bad
                        // response or network error never leaves loading blocked.
                        running=false;
                        progressBar.setVisibility(View.INVISIBLE);
                    }catch (JSONException e){
                        running=false;
                        progressBar.setVisibility(View.INVISIBLE);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    running=false;
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.d("msgdebug",String.valueOf(error.getMessage()));
                }
            }) {
                // Every list request carries a "database" header set to the app's name resource in
                // lower case; delmessage sends the same header.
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
     * Listens for touch gestures on the message ScrollView. The listener returns false so the
     * ScrollView still scrolls normally.
     */
    private void scrollRefresh(){
        final ScrollView scrollView=(ScrollView)findViewById(R.id.message_lists);
        final LinearLayout linearLayout=(LinearLayout)findViewById(R.id.message_items);
        // Pull down at the top reloads the first page; releasing at the bottom loads the next page.
        scrollView.setOnTouchListener(new View.OnTouchListener(){
            // y records where the current gesture's first move happened. The value 0 means no
            // start point yet, and ACTION_UP sets it back to 0 for the next gesture.
            float y=0;
            boolean refresh=false;
            boolean more=false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                        if(y==0){
                            y=event.getY();
                        }
                        // A drag of more than 500 pixels from the start point while the view sits
                        // at scroll position 0 arms a refresh. Otherwise, being scrolled exactly
                        // to the end, where scrollY plus the view height equals the measured
                        // height of the item list, arms loading more. Any other position disarms
                        // both, so the state reflects the last move before release.
                        if(Math.abs(event.getY()-y)>500&&scrollView.getScrollY()==0){
                            refresh=true;
                        }else if(scrollView.getScrollY()+scrollView.getHeight()==linearLayout.getMeasuredHeight()){
                            more=true;
                        }else{
                            more=false;
                            refresh=false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        y=0;
                        // loadData sets running before it returns, so if both flags were armed
                        // only the refresh runs and the check for more below is skipped.
                        if(refresh&&!running){
                            npc=1;
                            loadData();
                        }
                        if(more&&!running){
                            // npc is advanced before the request, so the next page is asked for.
                            npc++;
                            loadData();
                        }
                        refresh=false;
                        more=false;
                        break;
                }
                return false;
            }
        });
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                }
            });
        }
    }

    /**
     * Asks the server to delete one message for the current user, sharing the running guard with
     * loadData. The response body is not read.
     */
    public void delmessage(String messageid){
        if(!running) {
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(this);
            JsonObjectRequest jsonReq=new JsonObjectRequest(getResources().getString(R.string.data_url)+"Deletemessage.action?"+"&id="+messageid+"&uid="+Users.getID(MessageActivity.this),null,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response){
                    // running must be cleared before loadData, or its own guard would drop the
                    // reload. The reload starts again from page 1 so the deleted row disappears.
                    running=false;
                    npc=1;
                    loadData();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("msgdebug", error.toString());
                    // On failure only the flag is reset; the list is left as it was.
                    running=false;
                }
            }) {
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("database", getResources().getString(R.string.name).toLowerCase());
                    return params;
                }
            };
            listQueue.add(jsonReq);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]grantResults){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any request code is handled the same way. When the result is OK, the returned data URI
        // goes to the photo upload helper.
        if(resultCode==RESULT_OK){
            Utils.uploadPhoto(data.getData(),this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result=false;
        // The toolbar's up arrow closes the screen with the leave animation; all other items go to
        // the default handling.
        if(item.getItemId()==android.R.id.home){
            finish();
            overridePendingTransition(R.anim.animation_stay,R.anim.animation_leave);
            result=true;
        }else{
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The layout has to be set before any findViewById in this method or in scrollRefresh and
        // loadData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        list=new JSONArray();
        // Start on page 1 with opc at 20, no count and no request running; loadData at the end
        // relies on these values.
        npc=1;
        opc=20;
        count=0;
        running=false;
        // When the status_bar_light resource is "1", the status bar gets its own background with
        // dark icons.
        if(getResources().getString(R.string.status_bar_light).equals("1")){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        Toolbar toolbar=(Toolbar)findViewById(R.id.message_toolbar);
        // The two-argument getColor is used from API 23 on, and the older single-argument form
        // below that.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        }else{
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        toolbar.setTitle(getResources().getString(R.string.message));
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Opening the screen counts as seeing new messages: a positive newmessagecount becomes
        // messagecount and is reset to 0. commit writes synchronously, and nothing is written when
        // the count is 0.
        SharedPreferences sp=getSharedPreferences("ID",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        int newmessagecount = sp.getInt("newmessagecount",0);
        if(newmessagecount>0){
            editor.putInt("messagecount",newmessagecount);
            editor.putInt("newmessagecount",0);
            editor.commit();
        }
        // The gestures are wired before the first page is requested; loadData shows the progress
        // bar until the response arrives.
        scrollRefresh();
        loadData();
    }
}
