/*
 * Builds the home screen at runtime from a property-list asset bundled with the app. onCreateView
 * inflates the layout and calls loadData, which parses the asset into the home Dict and passes it
 * to buildData. buildData walks the "datas" array and adds two kinds of rows to a vertical
 * container: header rows for entries with a title, and fixed-height rows for entries in rowItems.
 * Row cells come either from inline colItems or from a JSON list fetched with Volley, and every
 * image is loaded asynchronously through Volley ImageRequests. Click listeners put url, title or
 * ID values into a HashMap and hand it to toContent, which decides which activity to start.
 */
package com.privoria.china;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privoria.china.utils.FrameLayoutSuper;
import com.privoria.china.utils.ImageViewSuper;
import com.privoria.china.utils.Utils;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.longevitysoft.android.xml.plist.domain.True;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment whose whole layout is created in code from plist data. The only XML it relies on is
 * the background image, the item container and the progress bar inside fragment_home.
 */
public class HomeFragment extends Fragment {
    /**
     * Root view inflated in onCreateView. loadData and buildData look up their child views through
     * it, so they only work after inflation.
     */
    protected View view;

    protected JSONArray list = new JSONArray();
    protected int npc = 0;
    protected int opc = 20;
    protected int count = 0;
    /**
     * Set to true while loadData parses and builds. loadData skips its work when this is already
     * true.
     */
    protected boolean running = false;
    /**
     * Root dictionary of the parsed plist. It starts empty and loadData replaces it before
     * buildData reads it.
     */
    protected Dict home = new Dict();

    /**
     * Builds all views synchronously from home, but leaves images and remote column lists to
     * arrive later through Volley callbacks. Each plist entry is cast without a type check, so a
     * value of the wrong type throws ClassCastException, and a non-numeric height throws
     * NumberFormatException; neither is caught here.
     */
    public void buildData() {
        // Both views come from the inflated layout. All rows are appended to linearLayout in the
        // order of the plist entries.
        final ImageView imageView = (ImageView) view.findViewById(R.id.home_imageView_background);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.home_items);
        // Queue used for every image request in this method. Responses are delivered to the
        // listeners on the main thread, which is why the listeners can touch views directly.
        RequestQueue imgQueue = Utils.getRequestQueue(this.getActivity());
        // The colour string goes through Utils.colors2Hexs and gets a "#" prefix. Color.parseColor
        // accepts only #RRGGBB or #AARRGGBB and throws IllegalArgumentException for anything else.
        if(home.getConfigMap().containsKey("bgcolor")) {
            String bgcolor = ((com.longevitysoft.android.xml.plist.domain.String)home.getConfigMap().get("bgcolor")).getValue();
            imageView.setBackgroundColor(Color.parseColor("#" + Utils.colors2Hexs(bgcolor)));
        }
        // The background colour is set on the same ImageView, so it shows until this bitmap
        // arrives and remains visible wherever the bitmap does not cover the view.
        if(home.getConfigMap().containsKey("backgroundimage")) {
            String backgroundimage = ((com.longevitysoft.android.xml.plist.domain.String)home.getConfigMap().get("backgroundimage")).getValue();
            // Passing 0 as both maximum width and maximum height asks Volley not to scale the
            // bitmap down. RGB_565 uses two bytes per pixel and has no alpha channel.
            ImageRequest imageRequest = new ImageRequest(backgroundimage,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            imageView.setImageBitmap(response);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        // A failed load is ignored, so the view keeps only its background colour.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
            imgQueue.add(imageRequest);
        }
        // Without a "datas" key nothing is added, and the screen shows only the background.
        if(home.getConfigMap().containsKey("datas")) {
            Array datas = (Array) home.getConfigMap().get("datas");
            for (int i = 0; i < datas.size(); i++) {
                // Each entry must be a dictionary. One entry can yield both a header row and any
                // number of rowItems rows, with the header added first.
                final Dict data = (Dict) datas.get(i);
                // The header row is built only when a title is present. The rowItems handling
                // below does not depend on it.
                if(data.getConfigMap().containsKey("title")) {
                    String title = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("title")).getValue();
                    // Default height of 80 in plist units. It is scaled by Utils.iosPix2Android
                    // before use as a pixel size.
                    int height = 80;
                    if(data.getConfigMap().containsKey("height")) {
                        String heightStr = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("height")).getValue();
                        // The height must be stored as a plist string holding an integer, such as
                        // "60". An integer-typed value would fail the cast.
                        height = Integer.parseInt(heightStr);
                    }
                    height = Utils.iosPix2Android(getResources(), height);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    layoutParams.setMargins(0, 0, 0, 0);
                    FrameLayout itemLayout = new FrameLayout(getActivity());
                    // A padding of 10 px on every side is used only when there is no background
                    // image, which resets it to 0 below.
                    itemLayout.setPadding(10, 10, 10, 10);
                    itemLayout.setLayoutDirection(FrameLayout.LAYOUT_DIRECTION_LTR);
                    itemLayout.setLayoutParams(layoutParams);
                    // The row is attached before its children are added. Children stack in the
                    // order they are added, so later views draw over earlier ones.
                    linearLayout.addView(itemLayout);

                    if(data.getConfigMap().containsKey("bgcolor")) {
                        String bgcolor = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("bgcolor")).getValue();
                        itemLayout.setBackgroundColor(Color.parseColor("#" + Utils.colors2Hexs(bgcolor)));
                    }

                    // The background image fills the whole row and is added before the icon and
                    // texts, so it stays underneath them.
                    if(data.getConfigMap().containsKey("background")) {
                        // Padding is cleared so the image reaches the row edges.
                        itemLayout.setPadding(0, 0, 0, 0);
                        final ImageView itemImage = new ImageView(getActivity());
                        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        buttonLayoutParams.gravity = Gravity.CENTER;
                        itemImage.setLayoutParams(buttonLayoutParams);
                        itemLayout.addView(itemImage);
                        String icon = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("background")).getValue();
                        ImageRequest imageRequest = new ImageRequest(icon,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        itemImage.setAdjustViewBounds(true);
                                        // CENTER_CROP fills the row and crops whatever overflows,
                                        // keeping the aspect ratio.
                                        itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        itemImage.setImageBitmap(response);
                                    }
                                }, 0, 0, Bitmap.Config.RGB_565,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                        imgQueue.add(imageRequest);
                    }

                    // Sets the left offset for the title text. It stays 0 when there is no icon.
                    int iconpadding = 0;
                    if(data.getConfigMap().containsKey("icon")) {
                        // The icon is a height-by-height square at the left edge. The text is
                        // pushed 10 px past the icon, plus 10 more at the margin below; for
                        // example, a scaled height of 160 gives iconpadding 170 and a text margin
                        // of 180.
                        iconpadding=height+10;
                        final ImageView itemImage = new ImageView(getActivity());
                        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(height, height);
                        buttonLayoutParams.gravity = Gravity.LEFT;
                        itemImage.setLayoutParams(buttonLayoutParams);
                        itemLayout.addView(itemImage);
                        String icon = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("icon")).getValue();
                        ImageRequest imageRequest = new ImageRequest(icon,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        itemImage.setAdjustViewBounds(true);
                                        // FIT_CENTER keeps the whole icon visible inside its
                                        // square.
                                        itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        itemImage.setImageBitmap(response);
                                    }
                                }, 0, 0, Bitmap.Config.RGB_565,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                        imgQueue.add(imageRequest);
                    }

                    // A final copy of the title, so the click listener below can capture it.
                    final String name = title;
                    {
                        TextView textView = new TextView(getActivity());
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(Color.BLACK);
                        textView.setText(name);
                        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        buttonLayoutParams.gravity = Gravity.LEFT;
                        // Without an icon the margin is just 10 px; with an icon it is iconpadding
                        // + 10.
                        buttonLayoutParams.setMargins(iconpadding+10, 0, 0, 0);
                        textView.setLayoutParams(buttonLayoutParams);
                        itemLayout.addView(textView);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                        // Accepts an integer or a numeric string. Any other plist type leaves
                        // fontsize at 0 and still calls setTextSize with 0. The value is in scaled
                        // pixels (sp).
                        if(data.getConfigMap().containsKey("fontsize")) {
                            int fontsize = 0;
                            if(data.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.INTEGER)==0) {
                                fontsize = ((com.longevitysoft.android.xml.plist.domain.Integer)data.getConfigMap().get("fontsize")).getValue();
                            } else if(data.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.STRING)==0) {
                                fontsize = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("fontsize")).getValue());
                            }
                            textView.setTextSize(fontsize);
                        }

                        if(data.getConfigMap().containsKey("bold")) {
                            // Fake bold is applied only when the value is true. A false value
                            // leaves the default paint alone.
                            boolean bold = ((True)data.getConfigMap().get("bold")).getValue();
                            if(bold) {
                                textView.getPaint().setFakeBoldText(bold);
                            }
                        }

                        // Overrides the black default colour set above.
                        if(data.getConfigMap().containsKey("textcolor")) {
                            String textcolor = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("textcolor")).getValue();
                            textView.setTextColor(Color.parseColor("#" + Utils.colors2Hexs(textcolor)));
                        }

                        // The label for the right-hand link defaults to the "more" string
                        // resource, and "moretext" replaces it.
                        String moreStr = getResources().getString(R.string.more);
                        if(data.getConfigMap().containsKey("moretext")) {
                            moreStr = ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("moretext")).getValue();
                        }

                        // The right-aligned "more" label and its click handler exist only for
                        // entries with a url. The title text itself is not clickable.
                        if(data.getConfigMap().containsKey("url")) {
                            TextView textView1 = new TextView(getActivity());
                            textView1.setGravity(Gravity.CENTER);
                            textView1.setTextColor(Color.BLACK);
                            textView1.setText(moreStr);
                            // The label spans the whole row, but right gravity and
                            // TEXT_ALIGNMENT_TEXT_END place its text at the right, 10 px from the
                            // edge.
                            FrameLayout.LayoutParams buttonLayoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            buttonLayoutParams1.gravity = Gravity.RIGHT;
                            buttonLayoutParams1.setMargins(0, 0, 10, 0);
                            textView1.setLayoutParams(buttonLayoutParams1);
                            itemLayout.addView(textView1);
                            textView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            // The size is fixed at 20 sp, independent of the title's fontsize.
                            textView1.setTextSize(20);

                            // The label reuses the title's textcolor, so both texts match.
                            if (data.getConfigMap().containsKey("textcolor")) {
                                String textcolor = ((com.longevitysoft.android.xml.plist.domain.String) data.getConfigMap().get("textcolor")).getValue();
                                textView1.setTextColor(Color.parseColor("#" + Utils.colors2Hexs(textcolor)));
                            }
                            final String stitle = name;
                            if (data.getConfigMap().containsKey("url")) {
                                final String urlStr = ((com.longevitysoft.android.xml.plist.domain.String) data.getConfigMap().get("url")).getValue();
                                // Only the "more" label receives the click listener.
                                textView1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The keys read at click time feed toContent's "?url="
                                        // branch, which turns them into list extras. Keys missing
                                        // here later become the text "null" in those extras.
                                        HashMap item = new HashMap();
                                        item.put("url", urlStr);
                                        item.put("title", stitle);
                                        // typesetting must be an integer plist value, unlike the
                                        // colitemsjson keys, which are strings.
                                        if (data.getConfigMap().containsKey("typesetting")) {
                                            item.put("typesetting", ((com.longevitysoft.android.xml.plist.domain.Integer)data.getConfigMap().get("typesetting")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjson")) {
                                            item.put("colitemsjson", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjson")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsonicon")) {
                                            item.put("colitemsjsonicon", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsonicon")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsonname")) {
                                            item.put("colitemsjsonname", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsonname")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsonurl")) {
                                            item.put("colitemsjsonurl", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsonurl")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsontotal")) {
                                            item.put("colitemsjsontotal", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsontotal")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsonopc")) {
                                            item.put("colitemsjsonopc", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsonopc")).getValue());
                                        }
                                        if (data.getConfigMap().containsKey("colitemsjsonnpc")) {
                                            item.put("colitemsjsonnpc", ((com.longevitysoft.android.xml.plist.domain.String)data.getConfigMap().get("colitemsjsonnpc")).getValue());
                                        }
                                        // With no "ID" key in the map, toContent routes only by
                                        // url.
                                        toContent(item);
                                    }
                                });
                            }

                        }
                    }
                }

                // Each rowItem becomes one fixed-height row, filled either remotely (colitemsurl)
                // or from inline colItems. colitemsurl is checked first and wins when both keys
                // are present.
                if(data.getConfigMap().containsKey("rowItems")) {
                    Array rowItems = (Array) data.getConfigMap().get("rowItems");
                    for(int j=0; j<rowItems.size(); j++) {
                        Dict rowItem = (Dict)rowItems.get(j);
                        // A rowItem without "height" is skipped completely, including its split
                        // line.
                        if(rowItem.getConfigMap().containsKey("height")) {
                            int height = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("height")).getValue());
                            height = Utils.iosPix2Android(getResources(), height);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                            layoutParams.setMargins(0, 0, 0, 0);
                            FrameLayout itemLayout = new FrameLayout(getActivity());
                            itemLayout.setLayoutParams(layoutParams);
                            // The row's bgcolor is applied here and again to each remote cell
                            // below.
                            if(rowItem.getConfigMap().containsKey("bgcolor")) {
                                String bgcolor = ((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("bgcolor")).getValue();
                                itemLayout.setBackgroundColor(Color.parseColor("#" + Utils.colors2Hexs(bgcolor)));
                            }
                            if(rowItem.getConfigMap().containsKey("style")) {
                                ((com.longevitysoft.android.xml.plist.domain.Integer)rowItem.getConfigMap().get("style")).getValue();
                            }
                            // The row is attached right away. For remote rows, its contents are
                            // added later in the response callback.
                            linearLayout.addView(itemLayout);

                            // Fetches a JSON document and builds one cell per element of the array
                            // that colitemsjson selects from it.
                            if(rowItem.getConfigMap().containsKey("colitemsurl")) {
                                String colitemsurl = ((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("colitemsurl")).getValue();
                                // colitemsjson is read without a containsKey check, so a row with
                                // colitemsurl must also define it, or getValue is called on null.
                                final String colitemsjson = ((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("colitemsjson")).getValue();
                                RequestQueue listQueue = Utils.getRequestQueue(this.getActivity());
                                // A final copy of the scaled row height, for use inside the
                                // response callback.
                                final int sheight = height;
                                // A null request body makes Volley send a GET request. The
                                // getHeaders override below adds a header to that request.
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(colitemsurl, null, new Response.Listener<JSONObject>(){
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The response can arrive after the fragment has been
                                        // detached. Calling getResources or getActivity then would
                                        // fail, so the callback returns early.
                                        if (getActivity() == null) return;
                                        try {
                                            // Utils.getItem picks the array out of the response
                                            // using the colitemsjson path. Its result must be a
                                            // JSONArray.
                                            JSONArray datas = (JSONArray)Utils.getItem(colitemsjson, response);
                                            // Splits the screen width evenly between the items;
                                            // Math.max avoids division by zero on an empty array.
                                            // For example, 1080 px and 4 items give 270 px per
                                            // cell.
                                            int width = getResources().getDisplayMetrics().widthPixels/Math.max(datas.length(), 1);;
                                            // A fixed colitemwidth replaces the even split. If the
                                            // total then exceeds the screen width, the horizontal
                                            // scroll view lets the user scroll.
                                            if(rowItem.getConfigMap().containsKey("colitemwidth")) {
                                                width = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("colitemwidth")).getValue());
                                                width = Utils.iosPix2Android(getResources(), width);
                                            }

                                            // Both keys name the fields to read from each JSON
                                            // element. They are read without containsKey checks,
                                            // so the row must define both.
                                            final String colitemsjsonicon = ((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("colitemsjsonicon")).getValue();
                                            final String colitemsjsonname = ((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("colitemsjsonname")).getValue();
                                            // The scroll view holds one horizontal LinearLayout,
                                            // and each cell is added to that layout.
                                            HorizontalScrollView itemScrollView = new HorizontalScrollView(getActivity());
                                            LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                            itemScrollView.setLayoutParams(pars);
                                            itemLayout.addView(itemScrollView);
                                            LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                            scrollLayoutParams.setMargins(0, 0, 0, 0);
                                            scrollLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                                            LinearLayout itemScrollLayout = new LinearLayout(getActivity());
                                            itemScrollLayout.setLayoutParams(scrollLayoutParams);
                                            itemScrollView.addView(itemScrollLayout);

                                            // Remote cells always use zero outer padding. The
                                            // inner padding comes from paddingSub below.
                                            int padding = 0;
                                            int colitemradius = 0;
                                            if (rowItem.getConfigMap().containsKey("colitemradius")) {
                                                colitemradius = ((com.longevitysoft.android.xml.plist.domain.Integer)rowItem.getConfigMap().get("colitemradius")).getValue();
                                            }
                                            // The radius is scaled like the other sizes. A value
                                            // of 0 skips corner rounding on the icons.
                                            final float temradius = Utils.iosPix2Android(getResources(), colitemradius);
                                            // Any JSONException, for example from a field missing
                                            // in an element, jumps to the catch below. Cells not
                                            // yet built for this row are then never added.
                                            for(int k=0; k<datas.length(); k++) {
                                                JSONObject data = (JSONObject)datas.get(k);
                                                FrameLayout.LayoutParams colItemParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                                                colItemParams.setMargins(0, 0, 0, 0);
                                                FrameLayout colItemLayout = new FrameLayout(getActivity());
                                                colItemLayout.setPadding(padding, padding, padding, padding);
                                                colItemLayout.setLayoutParams(colItemParams);
                                                itemScrollLayout.addView(colItemLayout);

                                                int paddingSub = 10;
                                                int iconWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                                                // The icon takes the top 70% of the row height and
                                                // the caption the bottom 30%. For example, sheight
                                                // 200 gives an icon 140 px high and a caption 60 px
                                                // high.
                                                int iconHeigth = Math.round(sheight * 0.7f) + 0;
                                                int textHeigth = Math.round(sheight * 0.3f) - padding;
                                                int textWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                                                int imageGravity = Gravity.TOP;
                                                int textGravity = Gravity.BOTTOM;
                                                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

                                                FrameLayout.LayoutParams colItemParamsSub = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                                colItemParamsSub.setMargins(0, 0, 0, 0);
                                                colItemParamsSub.gravity = Gravity.CENTER;
                                                FrameLayout colItemLayoutSub = new FrameLayout(getActivity());
                                                // A fixed 10 px inset around the icon and caption
                                                // inside each cell.
                                                colItemLayoutSub.setPadding(paddingSub, paddingSub, paddingSub, paddingSub);
                                                colItemLayoutSub.setLayoutParams(colItemParamsSub);
                                                colItemLayout.addView(colItemLayoutSub);

                                                if (rowItem.getConfigMap().containsKey("bgcolor")) {
                                                    String bgcolor = ((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("bgcolor")).getValue();
                                                    colItemLayoutSub.setBackgroundColor(Color.parseColor("#" + Utils.colors2Hexs(bgcolor)));
                                                }

                                                final ImageView.ScaleType finalScaleType = scaleType;
                                                // Elements without the icon field get no image view.
                                                // Only the caption, if present, is shown.
                                                if(data.has(colitemsjsonicon)) {
                                                    final ImageViewSuper itemImage = new ImageViewSuper(getActivity());
                                                    FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeigth);
                                                    buttonLayoutParams.gravity = imageGravity;
                                                    itemImage.setLayoutParams(buttonLayoutParams);
                                                    colItemLayoutSub.addView(itemImage);
                                                    String icon = data.getString(colitemsjsonicon);
                                                    ImageRequest imageRequest = new ImageRequest(icon,
                                                            new Response.Listener<Bitmap>() {
                                                                @Override
                                                                public void onResponse(Bitmap response) {
                                                                    itemImage.setAdjustViewBounds(true);
                                                                    itemImage.setScaleType(finalScaleType);
                                                                    itemImage.setImageBitmap(response);
                                                                    // The same radius goes into all eight entries of the
                                                                    // array passed to setRids, and only after the bitmap
                                                                    // is set.
                                                                    if (temradius > 0) {
                                                                        float rids[] = {temradius, temradius, temradius, temradius, temradius, temradius, temradius, temradius};
                                                                        itemImage.setRids(rids);
                                                                    }
                                                                }
                                                            }, 0, 0, Bitmap.Config.RGB_565,
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {

                                                                }
                                                            });
                                                    imgQueue.add(imageRequest);
                                                }

                                                // Stays empty when the element has no name field.
                                                // The click handlers below then pass an empty title.
                                                String ntilte = "";
                                                if(data.has(colitemsjsonname)) {
                                                    final String name = data.getString(colitemsjsonname);
                                                    ntilte = name;
                                                    TextView textView = new TextView(getActivity());
                                                    textView.setGravity(Gravity.CENTER);
                                                    textView.setTextColor(Color.BLACK);
                                                    textView.setText(name);
                                                    FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeigth);
                                                    buttonLayoutParams.gravity = textGravity;
                                                    textView.setLayoutParams(buttonLayoutParams);
                                                    colItemLayoutSub.addView(textView);
                                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                                                    // Style keys are read from the rowItem, not from the
                                                    // JSON element, so every cell in the row shares
                                                    // them.
                                                    if (rowItem.getConfigMap().containsKey("fontsize")) {
                                                        int fontsize = 0;
                                                        if (rowItem.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.INTEGER) == 0) {
                                                            fontsize = ((com.longevitysoft.android.xml.plist.domain.Integer)rowItem.getConfigMap().get("fontsize")).getValue();
                                                        } else if (rowItem.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.STRING) == 0) {
                                                            fontsize = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String)rowItem.getConfigMap().get("fontsize")).getValue());
                                                        }
                                                        textView.setTextSize(fontsize);
                                                    }

                                                    if (rowItem.getConfigMap().containsKey("bold")) {
                                                        boolean bold = ((True) rowItem.getConfigMap().get("bold")).getValue();
                                                        if (bold) {
                                                            textView.getPaint().setFakeBoldText(bold);
                                                        }
                                                    }

                                                    // Remote cells use colitemtextcolor, not textcolor,
                                                    // for their caption colour.
                                                    if (rowItem.getConfigMap().containsKey("colitemtextcolor")) {
                                                        String textcolor = ((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("colitemtextcolor")).getValue();
                                                        textView.setTextColor(Color.parseColor("#" + Utils.colors2Hexs(textcolor)));
                                                    }
                                                }

                                                // When colitemsjsonurl is present, the cell opens a
                                                // url. Only otherwise is colitemsjsonid used to open
                                                // content by ID.
                                                if (rowItem.getConfigMap().containsKey("colitemsjsonurl")) {
                                                    final String colitemsjsonurl = ((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("colitemsjsonurl")).getValue();
                                                    String url = "";
                                                    // Falls back to the element's "url" field, and then
                                                    // to an empty string. An empty url still goes
                                                    // through toContent to WebActivity, because "" is
                                                    // not null.
                                                    if(data.has(colitemsjsonurl)) {
                                                        url = data.getString(colitemsjsonurl);
                                                    } else if(data.has("url")) {
                                                        url = data.getString("url");
                                                    }
                                                    final String urlStr = url;
                                                    final String title=ntilte;
                                                    // The whole cell is clickable, not just the icon or
                                                    // caption.
                                                    colItemLayout.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            HashMap item = new HashMap();
                                                            item.put("url", urlStr);
                                                            item.put("title", title);
                                                            toContent(item);
                                                        }
                                                    });
                                                }

                                                else if(rowItem.getConfigMap().containsKey("colitemsjsonid")) {
                                                    // In this branch, the map carries "ID" instead of
                                                    // "url", which makes toContent open ContentActivity.
                                                    String colitemsjsonid = ((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("colitemsjsonid")).getValue();
                                                    // getString throws JSONException when the element
                                                    // lacks the id field. That stops building the rest
                                                    // of this row.
                                                    final String idStr = data.getString(colitemsjsonid);
                                                    final String titleStr=ntilte;
                                                    colItemLayout.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            HashMap item = new HashMap();
                                                            item.put("ID", idStr);
                                                            item.put("title", titleStr);
                                                            toContent(item);
                                                        }
                                                    });
                                                }

                                            }

                                        } catch (JSONException e) {
                                            // A JSON error only prints a stack trace. Cells added
                                            // before the failure stay on screen.
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener(){
                                    @Override
                                    public void onErrorResponse(VolleyError error){
                                        // Network and parse failures are only logged, so the row
                                        // stays empty, showing just its background colour.
                                        Log.d("apptrace", String.valueOf(error.getMessage()));
                                    }
                                }) {
                                    // Every remote list request sends a "database" header: the app
                                    // name string resource in lower case.
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("database", getResources().getString(R.string.name).toLowerCase());
                                        return params;
                                    }
                                };
                                // Uses a separately obtained queue from Utils.getRequestQueue, not
                                // the image queue.
                                listQueue.add(jsonObjectRequest);
                            }

                            else if(rowItem.getConfigMap().containsKey("colItems")) {
                                // Inline columns: every cell is described directly in the plist.
                                Array colItems = (Array)rowItem.getConfigMap().get("colItems");
                                // The size check avoids the division by zero on the next line.
                                if(colItems.size()>0) {
                                    // The default cell width is an equal share of the screen. For
                                    // example, 1080 px and 3 items give 360 px each; a cell's
                                    // "width" key can override it.
                                    int width = getResources().getDisplayMetrics().widthPixels/colItems.size();
                                    HorizontalScrollView itemScrollView = new HorizontalScrollView(getActivity());
                                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    itemScrollView.setLayoutParams(pars);
                                    itemLayout.addView(itemScrollView);
                                    LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    scrollLayoutParams.setMargins(0, 0, 0, 0);
                                    scrollLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                                    LinearLayout itemScrollLayout = new LinearLayout(getActivity());
                                    itemScrollLayout.setLayoutParams(scrollLayoutParams);
                                    itemScrollView.addView(itemScrollLayout);

                                    // Optional outer padding for every cell in the row, stored as
                                    // a numeric string and scaled like the other sizes.
                                    int padding = 0;
                                    if (rowItem.getConfigMap().containsKey("padding")) {
                                        padding = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String) rowItem.getConfigMap().get("padding")).getValue());
                                        padding = Utils.iosPix2Android(getResources(), padding);
                                    }

                                    for(int k=0; k<colItems.size(); k++) {
                                        Dict colItem=(Dict)colItems.get(k);
                                        String str = "";
                                        // Style 0 lays out an icon above a caption. Style 1 puts a
                                        // height-wide icon at the right. Other values keep the
                                        // full-cell defaults.
                                        int substyle = 0;
                                        int colwidth = width;
                                        if(colItem.getConfigMap().containsKey("style")) {
                                            substyle = ((com.longevitysoft.android.xml.plist.domain.Integer)colItem.getConfigMap().get("style")).getValue();
                                        }
                                        if(colItem.getConfigMap().containsKey("width")) {
                                            str = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("width")).getValue();
                                            // "super" makes the cell as wide as the screen. It
                                            // also turns off the icon-over-caption sizing below.
                                            if(str.equals("super")) {
                                                colwidth = getResources().getDisplayMetrics().widthPixels;
                                            }

                                            else {
                                                colwidth = Integer.parseInt(str);
                                                // Any other width must be a numeric string, which is
                                                // scaled. A non-numeric value throws
                                                // NumberFormatException.
                                                colwidth = Utils.iosPix2Android(getResources(), colwidth);
                                            }
                                        }
                                        FrameLayout.LayoutParams colItemParams = new FrameLayout.LayoutParams(colwidth, ViewGroup.LayoutParams.MATCH_PARENT);
                                        colItemParams.setMargins(0, 0, 0, 0);
                                        FrameLayout colItemLayout = new FrameLayout(getActivity());
                                        colItemLayout.setPadding(padding, padding, padding, padding);
                                        colItemLayout.setLayoutParams(colItemParams);
                                        itemScrollLayout.addView(colItemLayout);

                                        // By default, the icon and the caption both fill the whole
                                        // cell and overlap, with the caption's text centred over
                                        // the image.
                                        int paddingSub = 0;
                                        int iconWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                                        int iconHeigth = ViewGroup.LayoutParams.MATCH_PARENT;
                                        int textHeigth = ViewGroup.LayoutParams.MATCH_PARENT;
                                        int textWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                                        int imageGravity = Gravity.TOP;
                                        int textGravity = Gravity.BOTTOM;
                                        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                                        // Icon-over-caption layout for style 0. For example, a
                                        // scaled height of 150 and padding 10 give an icon of 105
                                        // - 20 = 85 px and a caption of 45 - 10 = 35 px.
                                        if (substyle==0 && colItem.getConfigMap().containsKey("icon") && !str.equals("super")) {
                                            paddingSub = 10;
                                            iconHeigth = Math.round(height * 0.7f) - padding * 2;
                                            textHeigth = Math.round(height * 0.3f) - padding;
                                            scaleType = ImageView.ScaleType.CENTER_INSIDE;
                                        }

                                        // Style 1 makes the icon as wide as the row is high and
                                        // aligns it to the right, while the caption keeps full
                                        // width.
                                        if (substyle==1) {
                                            iconWidth = height;
                                            imageGravity = Gravity.RIGHT;
                                            scaleType = ImageView.ScaleType.FIT_CENTER;
                                        }

                                        FrameLayout.LayoutParams colItemParamsSub = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        colItemParamsSub.setMargins(0, 0, 0, 0);
                                        colItemParamsSub.gravity = Gravity.CENTER;
                                        // FrameLayoutSuper is used here so that the cell
                                        // background can take the radii set below.
                                        FrameLayoutSuper colItemLayoutSub = new FrameLayoutSuper(getActivity());
                                        colItemLayoutSub.setPadding(paddingSub, paddingSub, paddingSub, paddingSub);
                                        colItemLayoutSub.setLayoutParams(colItemParamsSub);
                                        colItemLayout.addView(colItemLayoutSub);

                                        if(colItem.getConfigMap().containsKey("bgcolor")) {
                                            String bgcolor = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("bgcolor")).getValue();
                                            colItemLayoutSub.setBackgroundColor(Color.parseColor("#" + Utils.colors2Hexs(bgcolor)));
                                        }
                                        // Inline cells default to a radius of 5 when "radius" is
                                        // absent. An explicit 0 turns the rounding off.
                                        int itemradius = 5;
                                        if(colItem.getConfigMap().containsKey("radius")) {
                                            itemradius = ((com.longevitysoft.android.xml.plist.domain.Integer)colItem.getConfigMap().get("radius")).getValue();
                                        }
                                        float radius = Utils.iosPix2Android(getResources(), itemradius);
                                        if(radius>0) {
                                            float rids[] = {radius, radius, radius, radius, radius, radius, radius, radius};
                                            colItemLayoutSub.setRids(rids);
                                        }

                                        final ImageView.ScaleType finalScaleType = scaleType;
                                        // The icon view is added before the caption, so the
                                        // caption draws on top when they overlap.
                                        if(colItem.getConfigMap().containsKey("icon")) {
                                            final ImageViewSuper itemImage = new ImageViewSuper(getActivity());
                                            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeigth);
                                            buttonLayoutParams.gravity = imageGravity;
                                            itemImage.setLayoutParams(buttonLayoutParams);
                                            colItemLayoutSub.addView(itemImage);
                                            String icon = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("icon")).getValue();
                                            ImageRequest imageRequest = new ImageRequest(icon,
                                                    new Response.Listener<Bitmap>() {
                                                        @Override
                                                        public void onResponse(Bitmap response) {
                                                            itemImage.setAdjustViewBounds(true);
                                                            itemImage.setScaleType(finalScaleType);
                                                            itemImage.setImageBitmap(response);
                                                            // The image view gets the same radius array as its
                                                            // container once the bitmap has loaded.
                                                            if (radius > 0) {
                                                                float rids[] = {radius, radius, radius, radius, radius, radius, radius, radius};
                                                                itemImage.setRids(rids);
                                                            }
                                                        }
                                                    }, 0, 0, Bitmap.Config.RGB_565,
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {

                                                        }
                                                    });
                                            imgQueue.add(imageRequest);
                                        }

                                        String ntilte = "";
                                        // The title sent on click is the name, or an empty string
                                        // if there is no name.
                                        if(colItem.getConfigMap().containsKey("name")) {
                                            final String name = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("name")).getValue();
                                            ntilte = name;
                                            {
                                                TextView textView = new TextView(getActivity());
                                                textView.setGravity(Gravity.CENTER);
                                                textView.setTextColor(Color.BLACK);
                                                textView.setText(name);
                                                FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeigth);
                                                buttonLayoutParams.gravity = textGravity;
                                                textView.setLayoutParams(buttonLayoutParams);
                                                colItemLayoutSub.addView(textView);
                                                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                                                // Same handling as in the header row: integer or
                                                // numeric-string values, otherwise a size of 0.
                                                if(colItem.getConfigMap().containsKey("fontsize")) {
                                                    int fontsize = 0;
                                                    if(colItem.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.INTEGER)==0) {
                                                        fontsize = ((com.longevitysoft.android.xml.plist.domain.Integer)colItem.getConfigMap().get("fontsize")).getValue();
                                                    } else if(colItem.getConfigMap().get("fontsize").getType().compareTo(PListObjectType.STRING)==0) {
                                                        fontsize = Integer.parseInt(((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("fontsize")).getValue());
                                                    }
                                                    textView.setTextSize(fontsize);
                                                }

                                                if(colItem.getConfigMap().containsKey("bold")) {
                                                    boolean bold = ((True)colItem.getConfigMap().get("bold")).getValue();
                                                    if(bold) {
                                                        textView.getPaint().setFakeBoldText(bold);
                                                    }
                                                }

                                                if(colItem.getConfigMap().containsKey("textcolor")) {
                                                    String textcolor = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("textcolor")).getValue();
                                                    textView.setTextColor(Color.parseColor("#" + Utils.colors2Hexs(textcolor)));
                                                }

                                                // With a subname, the cell shows two stacked halves:
                                                // the name at the top, bottom-aligned, and the
                                                // subname at the bottom, top-aligned. Both are
                                                // indented 20 px and start-aligned.
                                                if(colItem.getConfigMap().containsKey("subname")) {
                                                    // Each half is half the row height minus padding.
                                                    // For example, height 120 and padding 10 give 55 px
                                                    // each.
                                                    textHeigth = (height-padding)/2;
                                                    FrameLayout.LayoutParams buttonLayoutParams1 = new FrameLayout.LayoutParams(textWidth, textHeigth);
                                                    buttonLayoutParams1.gravity = Gravity.TOP;
                                                    textView.setLayoutParams(buttonLayoutParams1);
                                                    textView.setPadding(20, 0, 0, 0);
                                                    textView.setGravity(Gravity.BOTTOM);
                                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                                                    String subname = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("subname")).getValue();
                                                    TextView stextView = new TextView(getActivity());
                                                    stextView.setGravity(Gravity.TOP);
                                                    stextView.setTextColor(Color.BLACK);
                                                    stextView.setText(subname);
                                                    FrameLayout.LayoutParams sbuttonLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeigth);
                                                    // textGravity is BOTTOM, so the subname sits in the
                                                    // lower half while the name was moved to the top.
                                                    sbuttonLayoutParams.gravity = textGravity;
                                                    stextView.setLayoutParams(sbuttonLayoutParams);
                                                    stextView.setPadding(20, 0, 0, 0);
                                                    colItemLayoutSub.addView(stextView);
                                                    stextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                                                    if(colItem.getConfigMap().containsKey("stextcolor")) {
                                                        String stextcolor = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("stextcolor")).getValue();
                                                        stextView.setTextColor(Color.parseColor("#" + Utils.colors2Hexs(stextcolor)));
                                                    }
                                                    // Only "center" changes the alignment. Any other
                                                    // value keeps the start alignment set above.
                                                    if(colItem.getConfigMap().containsKey("stextalign")) {
                                                        String textalign = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("stextalign")).getValue();
                                                        if(textalign.equals("center")) {
                                                            stextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                                        }
                                                    }
                                                    if(colItem.getConfigMap().containsKey("sshadow")) {
                                                        int shadow = ((com.longevitysoft.android.xml.plist.domain.Integer)colItem.getConfigMap().get("sshadow")).getValue();
                                                        if(shadow!=0) {
                                                            // One value serves as blur radius and as both
                                                            // offsets. For example, 2 gives a black shadow with
                                                            // blur 2 offset 2 px right and 2 px down.
                                                            stextView.setShadowLayer(shadow, shadow, shadow, Color.BLACK);
                                                        }
                                                    }
                                                }

                                                // Applies the same shadow rule to the main caption.
                                                if(colItem.getConfigMap().containsKey("shadow")) {
                                                    int shadow = ((com.longevitysoft.android.xml.plist.domain.Integer)colItem.getConfigMap().get("shadow")).getValue();
                                                    if(shadow!=0) {
                                                        textView.setShadowLayer(shadow, shadow, shadow, Color.BLACK);
                                                    }
                                                }

                                                // Applied after the subname block, so "center"
                                                // overrides the start alignment that a subname sets.
                                                if(colItem.getConfigMap().containsKey("textalign")) {
                                                    String textalign = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("textalign")).getValue();
                                                    if(textalign.equals("center")) {
                                                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                                    }
                                                }

                                            }
                                        }

                                        // Inline cells are clickable only when they define a url.
                                        // Their map carries just url and title.
                                        if(colItem.getConfigMap().containsKey("url")) {
                                            final String urlStr = ((com.longevitysoft.android.xml.plist.domain.String)colItem.getConfigMap().get("url")).getValue();
                                            final String title=ntilte;
                                            colItemLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    HashMap item = new HashMap();
                                                    item.put("url", urlStr);
                                                    item.put("title", title);
                                                    toContent(item);
                                                }
                                            });
                                        }

                                    }
                                }

                            }

                            // Draws a 1 px light-grey line under the row. Only rows with a height
                            // reach this point.
                            if(rowItem.getConfigMap().containsKey("split")) {
                                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                lineLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                                lineLayoutParams.setMargins(0, 0, 0, 0);
                                LinearLayout lineLayout = new LinearLayout(getActivity());
                                lineLayout.setLayoutParams(lineLayoutParams);
                                lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                                linearLayout.addView(lineLayout);
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Parses Home.plist from assets, then builds the screen. Parsing and building both run on the
     * calling thread.
     */
    public void loadData() {
        // The flag is raised before parsing and lowered again afterwards. Only IOException is
        // caught, so other exceptions from parsing or buildData leave this method early.
        if(!running) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.home_progressBar);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            running = true;
            try {
                PListXMLParser parser = new PListXMLParser();
                PListXMLHandler handler = new PListXMLHandler();
                parser.setHandler(handler);
                // Reads the asset through the app's AssetManager. A missing file surfaces as
                // IOException.
                parser.parse(getActivity().getAssets().open("Home.plist"));
                PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();
                PListObject rootElement = actualPList.getRootElement();
                // The plist root must be a dictionary for the cast to work.
                home = (Dict)rootElement;
                // buildData returns once the views exist. Images and remote rows keep loading
                // after the progress bar is hidden.
                buildData();
                progressBar.setVisibility(ProgressBar.INVISIBLE);
                running = false;
            } catch (IOException e) {
                // On a read failure, the bar is hidden and the error logged, and home keeps its
                // previous value.
                progressBar.setVisibility(ProgressBar.INVISIBLE);
                Log.d("apptrace", e.toString());
                e.printStackTrace();
                running = false;
            }
            running = false;
        }
    }

    /**
     * Routes one click. An "ID" key opens ContentActivity. Otherwise the url is matched by
     * substring: "//clearmemory" clears memory through Utils, and "//list" with "?tag=" or "?url="
     * opens ListActivity. Any other url opens WebActivity. A "//list" url with neither parameter
     * does nothing.
     */
    public void toContent(HashMap item) {
        // "ID" is checked first, so it takes precedence over any url in the same map.
        if(item.get("ID")!=null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ContentActivity.class);
            Bundle bundle = new Bundle();
            // String concatenation turns a missing title into the text "null", not an empty
            // string.
            bundle.putString("id", ""+item.get("ID"));
            bundle.putString("title", ""+item.get("title"));
            intent.putExtras(bundle);
            startActivity(intent);
            // A custom enter animation runs for the new screen while the current one stays in
            // place.
            getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
        } else if (item.get("url")!=null) {
            // Checked before "//list", so a url containing both markers only clears memory.
            if (item.get("url").toString().indexOf("//clearmemory")!=-1) {
                Utils.onClearMemory(getActivity());
            } else if (item.get("url").toString().indexOf("//list")!=-1) {
                // "?tag=" is tested before "?url=", so a url containing both is treated as a tag
                // list.
                if (item.get("url").toString().indexOf("?tag=")!=-1) {
                    // Everything after the first "?tag=" becomes the tag. For example,
                    // "//list?tag=news" splits into "//list" and "news".
                    String tag = item.get("url").toString().split("\\?tag=")[1];
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", ""+item.get("title"));
                    bundle.putString("type", tag);
                    // Tag lists always pass "-1" as typesetting.
                    bundle.putString("typesetting", "-1");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                } else if (item.get("url").toString().indexOf("?url=")!=-1) {
                    String url = item.get("url").toString().split("\\?url=")[1];
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", ""+item.get("title"));
                    bundle.putString("url", ""+url);
                    // Keys missing from the map become the text "null" here. Column cells send
                    // only url and title, so for them every extra from this line on is "null".
                    bundle.putString("typesetting", ""+item.get("typesetting"));
                    bundle.putString("firstindex", "1");
                    // Renames the plist's colitemsjson* keys to the extra names that ListActivity
                    // reads. "firstindex" is fixed at "1".
                    bundle.putString("root.list", ""+item.get("colitemsjson"));
                    bundle.putString("imglink", ""+item.get("colitemsjsonicon"));
                    bundle.putString("ttitle", ""+item.get("colitemsjsonname"));
                    bundle.putString("turl", ""+item.get("colitemsjsonurl"));
                    bundle.putString("root.count", ""+item.get("colitemsjsontotal"));
                    bundle.putString("opc", ""+item.get("colitemsjsonopc"));
                    bundle.putString("npc", ""+item.get("colitemsjsonnpc"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
                }
            } else {
                // Any url without a recognised marker, including an empty one, opens in
                // WebActivity.
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", ""+item.get("url"));
                bundle.putString("title", ""+item.get("title"));
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            }
        }
    }

    /**
     * Only calls the superclass. All the setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void test() {
        new HurlStack(null, HttpsURLConnection.getDefaultSSLSocketFactory());
        RequestQueue listQueue = Utils.getRequestQueue(this.getActivity());
        String https = "https://v.juhe.cn/joke/randJoke.php?key=YOUR_API_KEY";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(https, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                Log.d("apptrace", response.toString());
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                error.printStackTrace();
                Log.d("apptrace", ":::::" +error.getMessage());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("database", getResources().getString(R.string.name).toLowerCase());
                return params;
            }
        };
        listQueue.add(jsonObjectRequest);
    }

    /**
     * Inflates the layout, sets the activity toolbar title and then loads the data. The view is
     * built fresh every time this method runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // The fragment must be created with an arguments Bundle, because getArguments() returns
        // null otherwise and this call would throw. A missing or empty title leaves the toolbar
        // unchanged.
        String title = getArguments().getString("title");
        if(title!=null && !title.equals("")) {
            // The toolbar belongs to the host activity, not to this fragment's layout.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(title);
        }

        // Called after view is assigned, because loadData and buildData look up views through it.
        loadData();
        return view;
    }

    /**
     * Only calls the superclass. Pending Volley callbacks are not cancelled, which is why the list
     * callback checks getActivity().
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

}
