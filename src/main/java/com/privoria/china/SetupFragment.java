/*
 * Shows a settings screen whose rows (nickname, avatar, favourites, version) are rebuilt as views
 * each time the data is reloaded, and lets the user replace the avatar. loadData fills the
 * inherited list with one JSON object per row and calls buildData, which turns each row into a
 * tappable layout. Tapping the avatar row opens an image picker. onActivityResult uploads the
 * chosen photo, reports the new address to the server, saves the returned icon and reloads the
 * rows. The inherited running flag is shared by all these steps: it is set when the picker is
 * opened and cleared on every exit path, and loadData does nothing while it is set.
 */
package com.privoria.china;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;
import com.upyun.library.listener.UpCompleteListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupFragment extends MasterFragment {

    /**
     * Title view of the avatar row, kept by buildData so that onActivityResult can show the upload
     * message in place of the row title while the photo is sent.
     */
    private TextView avaTextView;

    /**
     * Handles the picker's return. Each branch ends by clearing running and calling loadData, in
     * that order, because loadData ignores calls while running is true and the row would otherwise
     * never be rebuilt. Most of these branches run later, inside the upload or network callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled picker, goes to the else branch, which still has
        // to clear the running flag set by the avatar row's click handler.
        if(resultCode== Activity.RESULT_OK) {
            running = true;
            avaTextView.setText(getResources().getString(R.string.uploadicon));
            Uri uri = data.getData();
            final Activity activity = getActivity();
            // The upload runs asynchronously, so the activity is captured here and the callbacks
            // use it instead of calling getActivity again.
            Utils.uploadPhoto(uri, activity, new UpCompleteListener() {
                @Override
                public void onComplete(boolean isSuccess, String result) {
                    if(isSuccess) {
                        String host  = activity.getResources().getString(R.string.up_host);
                        try {
                            JSONObject json = new JSONObject(result);
                            String icon = host + "/" + json.getString("url") + "!160";
                            RequestQueue listQueue = Utils.getRequestQueue(activity);
                            // With a null request body Volley sends this as a GET, passing the
                            // icon address and the user id read through Users as query parameters.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(activity.getResources().getString(R.string.data_url) + "SetIcon.action?videoUrl=" + icon + "&id=" + Users.getID(activity), null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // The server's reply is expected to hold root.ICON;
                                                // that value is saved under "ICON" in the private
                                                // "ID" preferences before the rows are rebuilt.
                                                SharedPreferences sharedPreferences = activity.getSharedPreferences("ID", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("ICON", response.getJSONObject("root").getString("ICON"));
                                                editor.commit();
                                                running = false;
                                                loadData();
                                            } catch (JSONException e) {
                                                running = false;
                                                loadData();
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("devtag", error.toString());
                                    running = false;
                                    loadData();
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("database", activity.getResources().getString(R.string.name).toLowerCase());
                                    return params;
                                }
                            };
                            listQueue.add(jsonObjectRequest);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            running = false;
                            loadData();
                        }
                    } else {
                        running = false;
                        loadData();
                    }

                }
            });
        } else {
            running = false;
            loadData();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Rebuilds the row views from list. With an empty list nothing is touched. Because one try
     * block wraps the whole loop, a row missing "title" or "value" stops the loop and leaves only
     * the rows added before it.
     */
    @Override
    public void buildData() {
        if(list.length() > 0) {
            try {
                LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.list_f_items);
                // Clears the previous rows first, so repeated reloads replace the views instead of
                // adding to them.
                linearLayout.removeAllViews();
                for (int i=0; i< list.length(); i++) {
                    final JSONObject item = list.getJSONObject(i);

                    // Sizes are raw pixels: each row is 200 tall with a 20 margin on every side,
                    // and its title is inset 50 from the left.
                    int itemHeight = 200;
                    int PADDING = 20;
                    FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
                    itemParams.setMargins(PADDING, PADDING, PADDING, PADDING);

                    FrameLayout itemLayout = new FrameLayout(getActivity());
                    itemLayout.setLayoutParams(itemParams);

                    TextView title = new TextView(getActivity());
                    title.setMaxLines(1);
                    title.setEllipsize (TextUtils.TruncateAt.END);
                    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.gravity = Gravity.CENTER;
                    titleParams.leftMargin = 50;
                    title.setLayoutParams(titleParams);
                    title.setTextSize(19);
                    title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    title.setTextColor(Color.BLACK);
                    title.setText(item.getString("title"));
                    itemLayout.addView(title);

                    // Rows are told apart only by comparing their titles with string resources, so
                    // a row whose title matches none of them is shown but gets no special
                    // handling.
                    if(item.getString("title").equals(getResources().getString(R.string.setupicon))) {
                        avaTextView = title;
                    }

                    // The avatar row shows a 200 by 200 picture on the right instead of a text
                    // value.
                    if(item.getString("title").equals(getResources().getString(R.string.setupicon))) {
                        RequestQueue imgQueue = Utils.getRequestQueue(getActivity());
                        final ImageView imageView = new ImageView(getActivity());
                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(200, 200);
                        imageParams.gravity = Gravity.RIGHT;
                        imageParams.rightMargin = 50;
                        imageView.setLayoutParams(imageParams);
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // An empty value means no icon has been stored, so the bundled default
                        // picture is shown.
                        if(item.getString("value") != null && !item.getString("value").equals("")) {
                            // Passing 0 for both maximum sizes makes Volley decode the image at
                            // full size; RGB_565 uses two bytes per pixel and has no alpha
                            // channel.
                            ImageRequest imageRequest = new ImageRequest(
                                    item.getString("value"),
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap response) {
                                            // The image can arrive after the fragment has been
                                            // detached, and in that case there is no activity
                                            // whose views could be updated.
                                            if(getActivity() == null) return;
                                            imageView.setImageBitmap(response);

                                            NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                                            View headerView = navigationView.getHeaderView(0);
                                            ImageButton header_imageButton_icon = (ImageButton) headerView.findViewById(R.id.header_imageButton_icon);
                                            // The loaded bitmap is also copied into the navigation
                                            // drawer header, rounded with a radius equal to its
                                            // own width. The button's background is made
                                            // transparent so that only the picture shows.
                                            header_imageButton_icon.getBackground().setAlpha(0);
                                            header_imageButton_icon.setImageBitmap(Utils.getRoundedCornerBitmap(response, response.getWidth()));
                                        }
                                    },
                                    0,0,
                                    Bitmap.Config.RGB_565,
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    });
                            imgQueue.add(imageRequest);
                        } else {
                            imageView.setImageResource(R.mipmap.ava);
                        }
                        itemLayout.addView(imageView);
                    } else {

                        if(item.getString("title").equals(getResources().getString(R.string.setupnick))) {
                            NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                            TextView header_textView_nick = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_textView_nick);
                            if(header_textView_nick != null) {
                            }
                        }

                        // Every row except the avatar shows its value as grey text aligned to the
                        // end, opposite the title, cut to one line with an ellipsis.
                        TextView value = new TextView(getActivity());
                        value.setMaxLines(1);
                        value.setEllipsize (TextUtils.TruncateAt.END);
                        FrameLayout.LayoutParams valueParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                        valueParams.gravity = Gravity.CENTER;
                        valueParams.rightMargin = 50;
                        value.setLayoutParams(valueParams);
                        value.setTextSize(19);
                        value.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        value.setTextColor(Color.GRAY);
                        value.setText(item.getString("value"));
                        itemLayout.addView(value);
                    }

                    // The listener re-reads the captured row's title when tapped. The version row
                    // matches none of the checks, so tapping it does nothing.
                    itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if(item.getString("title").equals(getResources().getString(R.string.setupicon))) {
                                    // Setting running here blocks a second tap while the picker or
                                    // an upload is in progress. It also makes any loadData call
                                    // before onActivityResult do nothing, so the rows are not
                                    // rebuilt before the result is handled.
                                    if(running)
                                        return;
                                    else
                                        running = true;
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    // Request code 1 is passed here, but onActivityResult looks
                                    // only at the result code.
                                    startActivityForResult(intent, 1);
                                    getActivity().overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                                }
                                if(item.getString("title").equals(getResources().getString(R.string.setupnick))) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), NickActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                                }
                                // The favourites row opens ListActivity with a fixed title,
                                // typesetting "0" and action "Favs".
                                if(item.getString("title").equals(getResources().getString(R.string.fav))) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), ListActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", getResources().getString(R.string.fav));
                                    bundle.putString("typesetting", "0");
                                    bundle.putString("action", "Favs");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.animation_enter,R.anim.animation_stay);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    linearLayout.addView(itemLayout);

                    // A one-pixel light grey line is added after every row, including the last
                    // one.
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    lineParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                    lineParams.setMargins(0,0,0,0);
                    LinearLayout lineLayout = new LinearLayout(getActivity());
                    lineLayout.setLayoutParams(lineParams);
                    lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                    linearLayout.addView(lineLayout);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Recreates the four rows in a fixed order: nickname, avatar, favourites and version. The
     * nickname and icon values are read through Users each time, so later changes show up on the
     * next reload.
     */
    @Override
    public void loadData() {
        // Skipped while an avatar change is in progress, so the row that holds the upload message
        // is not replaced. Also skipped when the fragment has no activity, because resources and
        // Users both need one.
        if (!running && getActivity() != null){
            // A fresh array replaces the old one, so rows from earlier loads never pile up in
            // list.
            list = new JSONArray();
            try {
                JSONObject item = new JSONObject();
                item.put("title", getResources().getString(R.string.setupnick));
                item.put("value", Users.getNICK(getActivity()));
                list.put(item);
                JSONObject item1 = new JSONObject();
                item1.put("title", getResources().getString(R.string.setupicon));
                item1.put("value", Users.getICON(getActivity()));
                list.put(item1);
                JSONObject item2 = new JSONObject();
                item2.put("title", getResources().getString(R.string.fav));
                // The favourites row has no real value; ">" is shown as a hint that the row can be
                // tapped.
                item2.put("value", ">");
                list.put(item2);
                JSONObject item3 = new JSONObject();
                item3.put("title", getResources().getString(R.string.versions));
                item3.put("value", getResources().getString(R.string.version));
                list.put(item3);

                // The views are rebuilt only after all four rows have been put into list without
                // error.
                buildData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads on every start, including when the fragment becomes visible again after an activity
     * launched from one of its rows is closed.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }


    /**
     * Inflation is left entirely to the parent fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflate, container, savedInstanceState);
        return view;
    }
}
