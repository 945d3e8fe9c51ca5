/*
 * Lets the user change their nickname. The field is prefilled from the stored nickname and the
 * keyboard is raised shortly after creation. Save sends the URL-encoded text with the user ID to
 * the server. On success the new nickname is saved under "NICK" in the "ID" preferences, the field
 * is cleared and the screen closes with a leave animation. A running flag ignores further taps
 * while a save is pending. An OK result from another activity is treated as a picked photo and
 * handed to an upload helper.
 */
package com.privoria.china;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NickActivity extends AppCompatActivity {

    // 防止重复提交
    protected boolean running;

    /**
     * 保存
     */
    public void onSave(View view) {
        // The flag is set before sending and cleared in both the success and error callbacks, so
        // only one request is in flight and a failed save can be retried.
        if (!running) {
            running = true;
            final EditText editText = (EditText) findViewById(R.id.nick_editText);
            // The unencoded text is kept for saving locally. Only the encoded form goes into the
            // URL.
            final String finaltext = editText.getText().toString();

            String text = editText.getText().toString();
            try {
                // UTF-8 is always supported, so the catch is not expected to run. If it did, the
                // unencoded text would be sent.
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            RequestQueue listQueue = Utils.getRequestQueue(this);
            // The reply body is not inspected, so any successful JSON response counts as saved.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "SetNick.action?nick=" + text + "&id=" + Users.getID(this), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            running = false;
                            InputMethodManager imm = (InputMethodManager) NickActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden before the field is cleared and the activity
                            // finishes.
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            editText.setText("");
                            SharedPreferences.Editor editor = NickActivity.this.getSharedPreferences("ID", Context.MODE_PRIVATE).edit();
                            editor.putString("NICK", finaltext);
                            // commit writes synchronously, so the new nickname is stored before
                            // the activity closes.
                            editor.commit();
                            NickActivity.this.finish();
                            NickActivity.this.overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are logged under "devlog". The field keeps its text so the user can
                    // tap Save again.
                    Log.d("devlog", error.toString());
                    running = false;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Same "database" header, the lowercased app name resource, that
                    // NavigationActivity sends with its polling request.
                    Map<String, String> params = new HashMap<>();
                    params.put("database", getResources().getString(R.string.name).toLowerCase());
                    return params;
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
        // 上传选中的图片
        if (resultCode == RESULT_OK) {
            Uri originalUri = data.getData();
            Utils.uploadPhoto(originalUri, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen with the same leave animation as a successful
        // save.
        if (id == android.R.id.home) {
            finish();
            this.overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick);

        // The flag is reset so a recreated activity accepts Save again.
        running = false;

        final EditText editText = (EditText) findViewById(R.id.nick_editText);
        editText.setText(Users.getNICK(this));
        // The cursor is placed after the prefilled nickname.
        editText.setSelection(editText.getText().length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg, null)));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg)));
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // A one-shot 100 ms delay lets the focused field settle before the keyboard is toggled.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(NickActivity.this.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);

        // A status_bar_light value of "1" draws the status bar background with dark icons, as in
        // NavigationActivity.
        if (getResources().getString(R.string.status_bar_light).equals("1")) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.nick_toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        toolbar.setTitle(getResources().getString(R.string.nicksetup));
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button button = (Button) findViewById(R.id.nick_button);
        // Background tint needs Lollipop or later, so older platforms only get the text color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg, null)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked, null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMenuItemCheckedBg)));
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        } else {
            button.setTextColor(getResources().getColor(R.color.colorMenuItemChecked));
        }
    }
}
