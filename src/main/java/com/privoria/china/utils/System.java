/*
 * Logs the device in with a Volley JSON request and saves the returned profile in the "ID" shared
 * preferences. The request URL carries the device ID as both openUDID and UUID, the R.string.name
 * value, and the stored user ID when there is one. A "database" header carries the same name. The
 * response is handled asynchronously, and failures are only printed.
 */
package com.privoria.china.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class System {

    public static void login(final Activity thisObj) {

        // This path is relative and gets R.string.data_url prefixed when the request is built
        // below.
        String url = "Login.action?openUDID=" + Utils.getID() + "&UUID=" + Utils.getID() + "&APPID=" + thisObj.getResources().getString(R.string.name);

        // id is appended only when a non-empty user ID is already stored, as on a repeat login.
        if (Users.getID(thisObj) != null && !Users.getID(thisObj).equals("")) {
            url = url + "&id=" + Users.getID(thisObj);
        }


        RequestQueue listQueue = Utils.getRequestQueue(thisObj);
        // A null request body makes this constructor issue a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(thisObj.getResources().getString(R.string.data_url) + url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getJSONObject throws JSONException instead of returning null when
                            // "root" is missing, so that case ends in the catch with nothing
                            // committed. The same holds for a missing "ID".
                            if (response != null && response.getJSONObject("root") != null)
                            {
                                SharedPreferences sharedPreferences = thisObj.getSharedPreferences("ID", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                editor.putString("ID", response.getJSONObject("root").getString("ID"));
                                // NICK, ICON and DESCS are written only when present and non-null,
                                // so earlier stored values survive otherwise.
                                if (!response.getJSONObject("root").isNull("NICK")) {
                                    editor.putString("NICK", response.getJSONObject("root").getString("NICK"));
                                }
                                if (!response.getJSONObject("root").isNull("ICON")) {
                                    editor.putString("ICON", response.getJSONObject("root").getString("ICON"));
                                }
                                if (!response.getJSONObject("root").isNull("DESCS")) {
                                    editor.putString("DESCS", response.getJSONObject("root").getString("DESCS"));
                                }
                                editor.commit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }) {
            // Every login request carries the R.string.name value as the "database" header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("database", thisObj.getResources().getString(R.string.name));

                return params;
            }
        };

        listQueue.add(jsonObjectRequest);

    }
}
