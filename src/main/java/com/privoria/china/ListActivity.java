/*
 * Shows a paged list of items fetched as JSON with Volley and opens the chosen item in another
 * screen. onCreate copies the intent extras into the fields, installs the touch handler and calls
 * loadData. loadData builds the request URL from npc, opc and type, and its response handler puts
 * the page's items into list and calls buildData, which appends one row and a grey divider per
 * item. The running flag is shared by loadData, its callbacks and the touch handler so that only
 * one list request runs at a time. A pull-down at the top reloads from firstindex, and a drag at
 * the bottom asks for page npc+1.
 */
package com.privoria.china;

import android.content.Intent;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.utils.Typesetting;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {

    protected HashMap dataparmap;
    /**
     * Holds only the items of the latest response; each response replaces it, so buildData appends
     * just the newest page.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Page index treated as the first page; when a response arrives for it, old rows are cleared
     * before new ones are added.
     */
    protected int firstindex = 0;
    /**
     * Page index sent with the request; load-more raises it by one and refresh resets it to
     * firstindex.
     */
    protected int npc = 0;
    /**
     * Page size sent with every request.
     */
    protected int opc = 20;
    protected String type = "";
    protected String dataurl = "";
    /**
     * Total reported by the server in the last response.
     */
    protected int count = 0;
    /**
     * -1 lets each item's own TYPESETTING pick its layout; a value from the typesetting extra
     * replaces it for every item.
     */
    protected int typesetting = -1;
    protected String actionName = "Articles";
    /**
     * True from the start of a request until its success or error callback finishes.
     */
    protected boolean running = false;


    /**
     * Appends a row for each entry of list to list_items and does nothing when list is empty. A
     * JSONException on one item ends the loop, and rows added before it stay.
     */
    public void buildData(){
        if(list.length()>0){
            try{
                LinearLayout items = (LinearLayout)findViewById(R.id.list_items);

                RequestQueue imgQueue = Utils.getRequestQueue(this);
                for(int i=0;i<list.length();i++){
                    final JSONObject item = list.getJSONObject(i);
                    int setting = 0;
                    // An item without TYPESETTING uses layout 0.
                    if(item.has("TYPESETTING")) setting = item.getInt("TYPESETTING");
                    // The override applies only up to 3; a typesetting extra of 5, for example, is
                    // ignored and each item keeps its own setting.
                    if(typesetting!=-1&&typesetting<=3){
                        setting = typesetting;
                    }

                    // An item with turl opens WebActivity with that url and its title; otherwise
                    // an item with ID opens ContentActivity, passing imglink when present. Each
                    // listener captures its own final item, so every row opens its own entry.
                    View.OnClickListener l = new View.OnClickListener(){
                        public void onClick(View v){
                            try{
                                if(item.has("turl") && item.getString("turl")!=null){
                                    Intent intent = new Intent();
                                    intent.setClass(ListActivity.this,WebActivity.class);
                                    Bundle bundle = new Bundle();
                                    // The empty-string concatenation turns any JSON value, such as
                                    // a number, into text.
                                    bundle.putString("url", ""+item.get("turl"));
                                    bundle.putString("title", ""+item.get("title"));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                                }else if(item.has("ID") && item.getString("ID")!=null){
                                    Intent intent = new Intent();
                                    intent.setClass(ListActivity.this,ContentActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", item.getString("ID"));
                                    if(item.has("imglink") && item.getString("imglink")!=null){
                                        bundle.putString("imglink", item.getString("imglink"));
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }
                    };

                    // Returning true consumes the long press, so releasing after it does not also
                    // fire the click listener.
                    View.OnLongClickListener ll = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    };

                    // A setting outside 0 to 3 matches no branch, so that item gets no row view,
                    // only the divider below.
                    if(setting==3){
                        Typesetting.typesetting_3(items,imgQueue,item,this,l,ll);
                    }else if(setting==2){
                        Typesetting.typesetting_2(items,item,this,l,ll);
                    }else if(setting==1){
                        Typesetting.typesetting_1(items,imgQueue,item,this,l,ll);
                    }else if(setting==0){
                        Typesetting.typesetting(items,imgQueue,item,this,l,ll);
                    }



                    // A full-width strip 1 pixel high, drawn light grey, separates each item from
                    // the next.
                    LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    lineLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    lineLayoutParams.setMargins(0, 0, 0, 0);

                    LinearLayout lineLayout = new LinearLayout(this);
                    lineLayout.setLayoutParams(lineLayoutParams);
                    lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));


                    items.addView(lineLayout);
                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while running is true, so gestures during a request start no second one.
     */
    public void loadData(){
        if(!running){
            final Bundle bundle = getIntent().getExtras();
            ProgressBar pb = (ProgressBar)findViewById(R.id.list_progressBar);
            pb.setVisibility(View.VISIBLE);
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(ListActivity.this);
            // The default endpoint is the data_url string plus actionName plus ".action", such as
            // Articles.action; a non-empty url extra replaces it.
            String urlStr = getResources().getString(R.string.data_url)+actionName+".action";
            if(dataurl!=null&&!dataurl.equals("")){
                urlStr = dataurl;
            }
            String typeStr = "";
            if(type!=null&&!type.equals("")){
                // The raw value is kept only if encoding throws; Java platforms must support
                // UTF-8, so the encoded value is what is normally sent.
                typeStr = "&type="+type;
                try{
                    typeStr = "&type="+ URLEncoder.encode(type,"UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }
            // Parameters start with "?" unless the URL already has a query, in which case they are
            // joined with "&".
            String parcode = "?";
            if(urlStr.indexOf("?")!=-1){
                parcode = "&";
            }

            // Parameter names for page and size come from Utils.parname with the extras; with npc
            // 2, opc 20 and type "news" the query is "?<page name>=2&<size name>=20&type=news".
            String pars = parcode+Utils.parname(bundle,"npc")+"="+npc+"&"+Utils.parname(bundle,"opc")+"="+opc+typeStr;
            // Favs uses a fixed 1-based page query with the user id, so npc 0 becomes page=1. It
            // always starts with "?" and ignores parcode.
            if(actionName.equals("Favs")) pars = "?page="+(npc+1)+"&one="+opc+"&id="+Users.getID(this)+typeStr;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlStr+pars, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{

                                // The count and the item array are reached through paths from
                                // Utils.parname, read with Utils.getItem instead of fixed keys.
                                count = Integer.parseInt(""+Utils.getItem(Utils.parname(bundle,"root.count"),response));
                                JSONArray datas = (JSONArray)Utils.getItem(Utils.parname(bundle,"root.list"),response);
                                list = new JSONArray();

                                // Only the first page clears old rows, and later pages append. For
                                // Favs, page 0 also clears, even when firstindex is different.
                                if(npc==firstindex||(actionName.equals("Favs")&&npc==0)){
                                    LinearLayout items = (LinearLayout)findViewById(R.id.list_items);
                                    items.removeAllViews();
                                }
                                for(int i=0;i<datas.length();i++){
                                    JSONObject item = datas.getJSONObject(i);
                                    // Favourite entries keep the content id in CONTENTS; copying
                                    // it to ID lets the click listener open ContentActivity.
                                    if(actionName.equals("Favs")) item.put("ID", item.getString("CONTENTS"));

                                    // Each field is copied from its mapped name to the fixed key
                                    // that buildData and Typesetting read; when the mapped name
                                    // equals the key, the value is rewritten unchanged.
                                    if(item.has(Utils.parname(bundle,"imglink"))) item.put("imglink", item.getString(Utils.parname(bundle,"imglink")));
                                    if(item.has(Utils.parname(bundle,"title"))) item.put("title", item.getString(Utils.parname(bundle,"title")));
                                    if(item.has(Utils.parname(bundle,"ID"))) item.put("ID", item.getString(Utils.parname(bundle,"ID")));
                                    if(item.has(Utils.parname(bundle,"turl"))) item.put("turl", item.getString(Utils.parname(bundle,"turl")));
                                    if(item.has(Utils.parname(bundle,"content168"))) item.put("content168", item.getString(Utils.parname(bundle,"content168")));
                                    if(item.has(Utils.parname(bundle,"author"))) item.put("author", item.getString(Utils.parname(bundle,"author")));
                                    if(item.has(Utils.parname(bundle,"imglink"))) item.put("imglink", item.getString(Utils.parname(bundle,"imglink")));

                                    list.put(item);
                                }

                                buildData();

                                // running is cleared on success, on parse error and on network
                                // error alike, so a failed request never blocks later loads.
                                running = false;
                                ProgressBar pb = (ProgressBar)findViewById(R.id.list_progressBar);
                                pb.setVisibility(View.INVISIBLE);
                            }catch (JSONException e){
                                running = false;
                                ProgressBar pb = (ProgressBar)findViewById(R.id.list_progressBar);
                                pb.setVisibility(View.INVISIBLE);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    running = false;
                    ProgressBar pb = (ProgressBar)findViewById(R.id.list_progressBar);
                    pb.setVisibility(View.INVISIBLE);
                    Log.d("devtag",String.valueOf(error.getMessage()));
                }
            }){
                // Every request sends a "database" header holding the lowercased name string
                // resource.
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

    /**
     * Adds pull-to-refresh and load-more to the ScrollView by watching raw touch events rather
     * than scroll callbacks.
     */
    private void scrollRefresh(){
        final ScrollView scrollView = (ScrollView)findViewById(R.id.list_lists);
        final LinearLayout items = (LinearLayout)findViewById(R.id.list_items);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // y is the pointer position at the first move of a gesture; 0 means none has been
            // recorded yet, and ACTION_UP resets it.
            float y = 0;
            boolean refresh = false;
            boolean more = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        y = 0;
                        // On release, a pull at the top reloads from firstindex and a drag at the
                        // bottom asks for the next page; both flags are then cleared.
                        if(refresh&&!running){
                            npc = firstindex;
                            loadData();
                        }
                        if(more&&!running){
                            npc++;
                            loadData();
                        }
                        refresh = false;
                        more = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(y==0){
                            y = event.getY();
                        }
                        // Refresh needs more than 500 px of vertical travel while scrolled to the
                        // top; for example, starting at y=100 and moving to 650 gives 550.
                        // Otherwise the bottom counts only when scrollY plus the visible height
                        // equals the content height exactly. Any other move clears both flags, so
                        // the last move decides.
                        if(Math.abs(event.getY()-y)>500&&scrollView.getScrollY()==0){
                            refresh = true;
                        }else if(scrollView.getScrollY()+scrollView.getHeight()==items.getMeasuredHeight()){
                            more = true;
                        }else{
                            refresh = false;
                            more = false;
                        }
                        break;
                }
                // Returning false leaves the event to the ScrollView, so normal scrolling keeps
                // working.
                return false;
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });
        }
    }

    /**
     * The toolbar up arrow closes the activity and plays the stay and leave animations.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // light status bar with dark icons
        if(getResources().getString(R.string.status_bar_light).equals("1")) {
            // Translucent status is cleared and system bar backgrounds are drawn so that the
            // light-status-bar flag takes effect.
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.list_toolbar);
        // getColor with a theme argument exists from API 23; older versions use the one-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        }else{
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.detail));

        // Extras must be present; each field is set only when its extra is given, otherwise the
        // default above stays.
        final Bundle bundle = getIntent().getExtras();
        if(bundle.getString("dataparmap")!=null) dataparmap = (HashMap)bundle.get("dataparmap");
        // firstindex also sets npc, so the first request asks for that page.
        if(bundle.getString("firstindex")!=null){
            firstindex = Integer.parseInt(bundle.getString("firstindex"));
            npc = firstindex;
        }
        if(bundle.getString("url")!=null) dataurl = bundle.getString("url");
        if(bundle.getString("type")!=null) type = bundle.getString("type");
        String title = bundle.getString("title");
        if(title!=null&&!title.equals("")){
            toolbar.setTitle(title);
        }
        if(bundle.getString("action")!=null) actionName = bundle.getString("action");
        if(bundle.getString("typesetting")!=null) typesetting = Integer.parseInt(bundle.getString("typesetting"));

        // Touch handling is installed before the first load starts.
        scrollRefresh();
        loadData();


    }

}
