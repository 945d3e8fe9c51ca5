/*
 * Hosts a navigation drawer and maps each menu item to a group of string resources, found through
 * the item's resource entry name, that decide what the item opens: a fragment swapped into the
 * content area or a separate activity. On creation it does several things in turn. It requests
 * storage and network permissions on newer platform levels and starts a repeating poll that
 * compares the server's message count with the one saved in the "ID" preferences and relabels the
 * profile item. It also styles the status bar, toolbar and drawer, opens the first menu item and
 * starts analytics. The drawer header shows the stored nickname and avatar and is reloaded on
 * every start. setSelectedFragment records the fragment that activity results and Back presses are
 * forwarded to.
 */
package com.privoria.china;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.privoria.china.utils.Users;
import com.privoria.china.utils.Utils;
import com.privoria.china.utils.VideoViews;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Barcode scan result, parsed in onActivityResult just before the selected fragment is called.
     * It is public and is overwritten on each result.
     */
    public IntentResult result;
    /**
     * Player created in onCreate. selectItem and onDestroy pause it and cancel its timer before
     * switching content or tearing down.
     */
    public VideoViews videoView;
    /**
     * Fragment last passed to setSelectedFragment. While it is null, onActivityResult ignores
     * results and Back only closes the drawer or asks to exit.
     */
    private Fragment selectedFragment;
    /**
     * Polling timer created by messages() and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * 消息
     */
    private void messages() {
        // Runs at once (delay 0) and then every 3000 ms on the timer's own thread, so each tick
        // queues one new request.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                RequestQueue listQueue = Utils.getRequestQueue(NavigationActivity.this);
                // The URL appends the stored user ID to the data URL from resources. The reply is
                // read as {"root": {"messagecount": n}}.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getResources().getString(R.string.data_url) + "Timers.action?id=" + Users.getID(NavigationActivity.this), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    SharedPreferences.Editor editor = NavigationActivity.this.getSharedPreferences("ID", Context.MODE_PRIVATE).edit();
                                    // Example: the server reports 7 and preferences hold 5, so
                                    // news is 2 and 7 is saved under "newmessagecount". The stored
                                    // "messagecount" is never written here, so the same difference
                                    // shows again on each tick until that value changes.
                                    int messagecount = response.getJSONObject("root").getInt("messagecount");
                                    int oldmessagecount = NavigationActivity.this.getSharedPreferences("ID", Context.MODE_PRIVATE).getInt("messagecount", 0);
                                    int news = 0;
                                    if (messagecount != oldmessagecount) {
                                        news = messagecount - oldmessagecount;
                                        // A lower count than the stored one makes news negative,
                                        // so nothing is saved and the title stays plain.
                                        if (news > 0) {
                                            editor.putInt("newmessagecount", messagecount);
                                        }
                                    }
                                    NavigationView navigationView = (NavigationView) NavigationActivity.this.findViewById(R.id.nav_view);
                                    // Walks the menu for the first item whose ".class" string is
                                    // 10, the same code selectItem maps to the profile screen, and
                                    // rewrites only that item's title.
                                    for (int i = 0; i < navigationView.getMenu().size(); i++) {
                                        MenuItem item = navigationView.getMenu().getItem(i);
                                        int id = item.getItemId();
                                        // An id of 0 has no resource entry name to look up, so
                                        // such items are skipped.
                                        if (id != 0) {
                                            // The bare entry name gives the base title and the
                                            // same name plus ".class" gives the item's kind, as in
                                            // selectItem.
                                            int nameid = getResources().getIdentifier(getResources().getResourceEntryName(id), "string", getPackageName());
                                            int classlistid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".class", "string", getPackageName());
                                            // 只更新第一个个人资料菜单项
                                            if (Integer.parseInt(getResources().getString(classlistid)) == 10) {
                                                if (news > 0) {
                                                    // The title becomes the base name followed by a
                                                    // bracketed notice assembled from several string
                                                    // resources, with the count in the middle.
                                                    item.setTitle(getResources().getString(nameid) + " (" + getResources().getString(R.string.have) + " " + news + " " + getResources().getString(R.string.tiao) + getResources().getString(R.string.news) + getResources().getString(R.string.message) + ")");
                                                } else {
                                                    item.setTitle(getResources().getString(nameid));
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Commits on every tick, even when nothing was put, writing
                                    // synchronously before the callback returns.
                                    editor.commit();
                                } catch (JSONException e) {
                                    // A reply without the expected JSON fields is only printed and
                                    // the title is left as it was.
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Each request carries a "database" header holding the lowercased app name
                        // resource, the same header NickActivity sends.
                        Map<String, String> params = new HashMap<>();
                        params.put("database", getResources().getString(R.string.name).toLowerCase());
                        return params;
                    }
                };
                listQueue.add(jsonObjectRequest);
            }
        }, 0, 3000);
    }

    /**
     * 加载用户信息
     */
    public void loadUserInfo() {
        // Both views come from the first header view of the drawer.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final TextView nickTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_textView_nick);
        final ImageButton iconImageButton = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.header_imageButton_icon);
        // An empty stored nickname falls back to the app name.
        if (nickTextView != null && !Users.getNICK(this).equals("")) {
            nickTextView.setText(Users.getNICK(this));
        } else {
            nickTextView.setText(getResources().getString(R.string.app_name));
        }
        // A non-empty stored avatar URL is downloaded. Otherwise the launcher icon is shown.
        if (iconImageButton != null && Users.getICON(this) != null && !Users.getICON(this).equals("")) {
            RequestQueue imgQueue = Utils.getRequestQueue(this);
            // A maximum width and height of 0 fetch the image at full size. RGB_565 drops the
            // alpha channel and uses two bytes per pixel.
            ImageRequest imageRequest = new ImageRequest(Users.getICON(this), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The button background is made fully transparent so only the rounded bitmap
                    // shows. The corner radius passed is the bitmap's own width.
                    iconImageButton.getBackground().setAlpha(0);
                    iconImageButton.setImageBitmap(Utils.getRoundedCornerBitmap(response, response.getWidth()));
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            imgQueue.add(imageRequest);
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            iconImageButton.getBackground().setAlpha(0);
            iconImageButton.setImageBitmap(Utils.getRoundedCornerBitmap(bmp, bmp.getWidth()));
        }
    }

    /**
     * 选择菜单项
     * @param id 资源ID
     */
    public void selectItem(int id) {
        // A menu item's resource entry name keys a family of string resources. The bare name is
        // the title, and the suffixes ".class", ".typesetting", ".split", ".tag", ".att",
        // ".action" and ".url" hold options. getIdentifier returns 0 for any that do not exist.
        int nameid = getResources().getIdentifier(getResources().getResourceEntryName(id), "string", getPackageName());
        int classlistid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".class", "string", getPackageName());
        int typesettingid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".typesetting", "string", getPackageName());
        int splitid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".split", "string", getPackageName());
        int tagid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".tag", "string", getPackageName());
        int attid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".att", "string", getPackageName());
        int actionid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".action", "string", getPackageName());
        int urlid = getResources().getIdentifier(getResources().getResourceEntryName(id) + ".url", "string", getPackageName());
        Intent intent;
        Bundle bundle;

        // Playback and its timer are stopped before every switch, so video does not keep running
        // behind the new screen.
        if (videoView != null) {
            videoView.pause();
            videoView.getTimer().cancel();
        }

        // The ".class" string picks the target. 1 list, 2 web, 3 setup, 12 home, 13 barcode and 14
        // system preferences replace the content fragment. 9 and 10 start activities only when a
        // user ID is stored. Any other value does nothing.
        switch (Integer.parseInt(getResources().getString(classlistid))) {
            // ListView
            case 1:
                ListFragment listFragment = new ListFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                // Each optional list setting is put in the bundle only when its resource exists,
                // so absent resources leave those keys out.
                if (tagid != 0) {
                    bundle.putString("type", getResources().getString(tagid));
                }
                if (attid != 0) {
                    bundle.putString("att", getResources().getString(attid));
                }
                if (typesettingid != 0) {
                    bundle.putString("typesetting", getResources().getString(typesettingid));
                }
                if (splitid != 0) {
                    bundle.putString("split", getResources().getString(splitid));
                }
                if (actionid != 0) {
                    bundle.putString("action", getResources().getString(actionid));
                }
                listFragment.setArguments(bundle);
                // The fragment is replaced without being added to the back stack. Back never
                // returns to the previous fragment and is handled by onBackPressed instead.
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, listFragment).commit();
                break;
            // WebView
            case 2:
                WebFragment webFragment = new WebFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                // The page address comes from the item's ".url" string and is omitted when that
                // resource is absent.
                if (urlid != 0) {
                    bundle.putString("url", getResources().getString(urlid));
                }
                webFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, webFragment).commit();
                break;
            // Setup
            case 3:
                SetupFragment setupFragment = new SetupFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                setupFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, setupFragment).commit();
                break;
            // Write
            case 9:
                // Without a stored user ID the write item does nothing.
                if (Users.getID(this) != null) {
                    // 已经登录
                    intent = new Intent();
                    intent.setClass(this, CreateActivity.class);
                    bundle = new Bundle();
                    // The item's ".tag" string is passed to the create screen as "type".
                    bundle.putString("type", getResources().getString(tagid));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // The new screen plays the enter animation while this one stays in place.
                    overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                }
                break;
            case 10:
                if (Users.getID(this) != null) {
                    // 已经登录
                    intent = new Intent();
                    intent.setClass(this, ProfileActivity.class);
                    bundle = new Bundle();
                    // The profile screen receives the current user's own ID under "users".
                    bundle.putString("users", Users.getID(this));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                }
                break;
            // Home
            case 12:
                HomeFragment homeFragment = new HomeFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                homeFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, homeFragment).commit();
                break;
            // Barcode
            case 13:
                BarcodeFragment barcodeFragment = new BarcodeFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                barcodeFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, barcodeFragment).commit();
                break;
            // System preferences
            case 14:
                SystempreFragment systempreFragment = new SystempreFragment();
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(nameid));
                systempreFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_navigation, systempreFragment).commit();
                break;
        }
    }

    /**
     * 设置选择的Fragment
     */
    public void setSelectedFragment(Fragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only while a fragment is selected. The scan result is parsed first
        // so it is already in result when the fragment's onActivityResult runs.
        if (selectedFragment != null) {
            result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            selectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 退出
     */
    public void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exitok))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes and then ends the process, so the polling timer stops with it.
                        finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * 设置
     */
    public void onSetup(View view) {
        // Opens setup directly with the fixed "setup" title, without the menu resource lookup,
        // then closes the drawer.
        SetupFragment setupFragment = new SetupFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.setup));
        setupFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_navigation, setupFragment).commit();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the header on each start, so nickname or avatar changes made while another
        // screen was in front appear on return.
        loadUserInfo();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back is resolved in this order: a selected web fragment handles it when the drawer is
        // closed, otherwise an open drawer is closed, otherwise the exit confirmation is shown.
        if (selectedFragment != null && selectedFragment instanceof WebFragment && !drawer.isDrawerOpen(GravityCompat.START)) {
            ((WebFragment) selectedFragment).onBackPressed();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking is paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        selectItem(id);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the poll so no further ticks fire once the activity is gone. The player is
        // stopped the same way selectItem does it.
        timer.cancel();
        if (videoView != null) {
            videoView.pause();
            videoView.getTimer().cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
            // The request code 0x10 is arbitrary, and the grant results are not handled in this
            // class.
            requestPermissions(permissions, 0x10);
        }

        // Polling starts here, so the first request is sent before the views below are configured.
        messages();

        Window window = getWindow();
        // A status_bar_light value of "1" draws the status bar background and switches it to dark
        // icons.
        if (getResources().getString(R.string.status_bar_light).equals("1")) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The getColor overload that takes a theme is used on Marshmallow and later, and the older
        // overload is used on earlier platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open and closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The player is created before the first selectItem call, which pauses it.
        videoView = new VideoViews(this);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            navigationView.setBackgroundColor(getResources().getColor(R.color.colorMenu, null));
        } else {
            navigationView.setBackgroundColor(getResources().getColor(R.color.colorMenu));
        }
        navigationView.setNavigationItemSelectedListener(this);

        com.privoria.china.utils.System.login(this);

        // The first menu item is checked and opened as the initial screen.
        navigationView.getMenu().getItem(0).setChecked(true);
        selectItem(navigationView.getMenu().getItem(0).getItemId());

        // The analytics key and channel are read from string resources.
        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this, getResources().getString(R.string.umeng_key), getResources().getString(R.string.umeng_channel));
        MobclickAgent.startWithConfigure(config);

        // onStart also calls this, so on first launch the header is loaded twice.
        loadUserInfo();
    }
}
