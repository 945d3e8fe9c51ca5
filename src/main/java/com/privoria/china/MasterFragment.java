/*
 * Abstract fragment base that fetches pages of items from the data_url endpoint and shows them in
 * the fragment_list layout. onCreateView inflates the view, reads the arguments, installs the
 * pull-to-refresh and load-more touch handler and calls loadData. The response handler stores the
 * page in list and calls buildData to append rows. A receiver registered in onCreate for the
 * "Refresh" broadcast goes back to page 0 and reloads, and onDetach unregisters it. The running
 * flag keeps list requests to one at a time.
 */
package com.privoria.china;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.typesettings.Typesetting51;
import com.privoria.china.typesettings.Typesetting52;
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

public abstract class MasterFragment extends Fragment{

    protected View view;
    /**
     * A "Refresh" broadcast goes back to page 0 and reloads; loadData ignores it while a request
     * is running.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            npc = 0;
            loadData();
        }
    };

    protected JSONArray list = new JSONArray();
    protected int npc = 0;
    protected int opc = 20;
    protected String type = "";
    protected int count = 0;
    /**
     * When nonzero, sent as the att query parameter.
     */
    protected int att = 0;
    /**
     * 1 adds a grey divider after each row; any other value leaves dividers out.
     */
    protected int split = 1;
    /**
     * -1 keeps each item's own layout; any other value, including 51 and 52, is used for every
     * item.
     */
    protected int typesetting = -1;
    protected String actionName = "Articles";
    protected boolean running = false;

    /**
     * Appends a row for each entry of list to list_f_items. A JSONException ends the loop, and
     * rows added before it stay.
     */
    public void buildData(){
        if(list.length()>0){
            try{
                LinearLayout items = (LinearLayout)view.findViewById(R.id.list_f_items);

                RequestQueue imgQueue = Utils.getRequestQueue(getActivity());
                for(int i=0;i<list.length();i++){
                    final JSONObject item = list.getJSONObject(i);
                    // TYPESETTING is required here; an item without it throws, so neither it nor
                    // any item after it is shown.
                    int setting = item.getInt("TYPESETTING");

                    // An item with a non-empty vvideo uses layout 1 unless typesetting overrides
                    // it.
                    if(item.has("vvideo") && item.getString("vvideo")!=null && !item.getString("vvideo").equals("")){
                        setting = 1;
                    }
                    if(typesetting!=-1){
                        setting = typesetting;
                    }

                    // Each row opens ContentActivity with the item's ID and, when present, its
                    // imglink; there is no turl branch here.
                    View.OnClickListener l = new View.OnClickListener(){
                        public void onClick(View v){
                            try{
                                Intent intent = new Intent();
                                intent.setClass(getActivity(),ContentActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", item.getString("ID"));
                                if(item.has("imglink") && item.getString("imglink")!=null) {
                                    bundle.putString("imglink", item.getString("imglink"));
                                }
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }
                    };

                    // Returning true consumes the long press, so no click follows it.
                    View.OnLongClickListener ll = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    };

                    // 51 and 52 go to the Typesetting51 and Typesetting52 companions; any other
                    // unmatched value adds no row view.
                    if(setting==3){
                        Typesetting.typesetting_3(items,imgQueue,item,getActivity(),l,ll);
                    }else if(setting==2){
                        Typesetting.typesetting_2(items,item,getActivity(),l,ll);
                    }else if(setting==1){
                        Typesetting.typesetting_1(items,imgQueue,item,getActivity(),l,ll);
                    }else if(setting==0){
                        Typesetting.typesetting(items,imgQueue,item,getActivity(),l,ll);
                    }else if(setting == 51){
                        Typesetting51.Companion.typesetting(items,imgQueue,item,getActivity(),l,ll);
                    }else if(setting == 52){
                        Typesetting52.Companion.typesetting(items,imgQueue,item,getActivity(),l,ll);
                    }

                    if(split==1) {
                        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        lineLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                        lineLayoutParams.setMargins(0, 0, 0, 0);

                        LinearLayout lineLayout = new LinearLayout(getActivity());
                        lineLayout.setLayoutParams(lineLayoutParams);
                        lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));

                        items.addView(lineLayout);
                    }
                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts nothing while a request is running or when the fragment has no activity, since the
     * queue, views and resources need it.
     */
    public void loadData(){
        if(!running&&this!=null&&this.getActivity()!=null){
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_f_progressBar);
            pb.setVisibility(View.VISIBLE);
            running = true;
            RequestQueue listQueue = Utils.getRequestQueue(getActivity());
            String typeStr = "";
            if(type!=null&&!type.equals("")){
                typeStr = "&type="+type;
                try{
                    typeStr = "&type="+ URLEncoder.encode(type,"UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }
            // The query always starts with "?" and carries the user id, page and size; with npc 1,
            // opc 20 and type "a b" it is "?uid=<id>&npc=1&opc=20&type=a+b".
            String pars = "?uid="+ Users.getID(getActivity())+"&npc="+npc+"&opc="+opc+typeStr;
            // Favs uses a 1-based page, so npc 0 becomes page=1.
            if(actionName.equals("Favs")) pars = "?page="+(npc+1)+"&one="+opc+"&id="+Users.getID(getActivity())+typeStr;
            // att is appended to either query form.
            if(att!=0){
                pars += "&att="+att;
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url)+actionName+".action"+pars, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response can arrive after the fragment has detached; without an
                            // activity, nothing touches the views.
                            if(getActivity()==null) return;
                            try{
                                // The response must have root.count and root.list; a missing key
                                // throws JSONException, which clears running below.
                                count = response.getJSONObject("root").getInt("count");
                                JSONArray datas = response.getJSONObject("root").getJSONArray("list");
                                list = new JSONArray();

                                // Page 0 replaces the rows, and later pages append.
                                if(npc==0){
                                    LinearLayout items = (LinearLayout)view.findViewById(R.id.list_f_items);
                                    items.removeAllViews();
                                }
                                for(int i=0;i<datas.length();i++){
                                    JSONObject item = datas.getJSONObject(i);
                                    // Favourite entries keep the content id in CONTENTS; copying
                                    // it to ID lets the click listener use it.
                                    if(actionName.equals("Favs")) item.put("ID", item.getString("CONTENTS"));
                                    list.put(item);
                                }

                                buildData();

                                // running is cleared in every callback path, so a failure never
                                // blocks later loads.
                                running = false;
                                ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_f_progressBar);
                                pb.setVisibility(View.INVISIBLE);
                            }catch (JSONException e){
                                running = false;
                                ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_f_progressBar);
                                pb.setVisibility(View.INVISIBLE);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    running = false;
                    ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_f_progressBar);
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
     * Adds pull-to-refresh and load-more by watching raw touch events; a pull at the top resets to
     * page 0.
     */
    private void scrollRefresh(){
        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.list_f_lists);
        final LinearLayout items = (LinearLayout)view.findViewById(R.id.list_f_items);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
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
                        if(refresh&&!running){
                            npc = 0;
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
                        // Refresh needs more than 500 px of vertical travel while at the top; the
                        // bottom counts only when scrollY plus the visible height equals the
                        // content height exactly.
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
                // Returning false lets the ScrollView still handle the event and scroll normally.
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The receiver is registered on the host activity, so it has to be unregistered in
        // onDetach while the activity is still reachable.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("Refresh"));
    }

    @Override
    public void onDetach(){
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is kept so that loadData, buildData and scrollRefresh can find child views; it must
        // be set before they run.
        view = inflater.inflate(R.layout.fragment_list,container,false);

        Bundle bundle = this.getArguments();
        // Arguments must be set; type may be null, which loadData treats as no type filter.
        type = bundle.getString("type");
        String title = bundle.getString("title");
        if(title!=null&&!title.equals("")){
            // The title goes on the host activity's toolbar, not on a view inside this fragment.
            Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(title);
        }
        if(bundle.getString("action")!=null) actionName = bundle.getString("action");
        if(bundle.getString("typesetting")!=null) typesetting = Integer.parseInt(bundle.getString("typesetting"));
        if(bundle.getString("split")!=null) split = Integer.parseInt(bundle.getString("split"));
        if(bundle.getString("att")!=null) att = Integer.parseInt(bundle.getString("att"));

        // Touch handling is installed before the first load, and the view is returned afterwards.
        scrollRefresh();
        loadData();

        return view;
    }

}
