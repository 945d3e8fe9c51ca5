/*
 * A WebViewClient that intercepts page navigation to marker URLs and turns them into native
 * actions: an interstitial ad, the image picker, a picture download, saving a value, opening
 * profile, talk or detail screens, and a share chooser. Both shouldOverrideUrlLoading variants
 * delegate to urlLoading. Returning true stops the WebView from loading the URL; false lets it
 * load normally. The string saved by a //save URL in the "SAVE" preferences is handed back to
 * every finished page through websave(...). DownloadPic saves pictures on a background thread and
 * reports the result to the page's download function.
 */
package com.privoria.china.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.privoria.china.ContentActivity;
import com.privoria.china.ProfileActivity;
import com.privoria.china.R;
import com.privoria.china.TalkActivity;
import com.privoria.china.WebActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class WebClient extends WebViewClient {
    /**
     * A new ad object is created for each admob URL; it is kept in a field so the load listener
     * can show it.
     */
    private PublisherInterstitialAd mInterstitialAd;
    private Activity thisObj;
    /**
     * This id string is forwarded to TalkActivity. It is null with the one-argument constructor,
     * and then //talk URLs fall through to the later checks.
     */
    private String idStrs;
    public WebClient(Activity thisObj){
        this.thisObj=thisObj;
    }
    public WebClient(Activity thisObj,String idStrs){
        this.thisObj=thisObj;
        this.idStrs=idStrs;
    }

    /**
     * The checks are substring matches in order, and the first match wins. "//savephoto" must come
     * before "//save", which it contains. "showpic" has no slashes, so it matches anywhere in the
     * URL.
     */
    private boolean urlLoading(WebView view, String url) {
        if(url.indexOf("//admob")!=-1){
            //new large admob
            mInterstitialAd= new PublisherInterstitialAd(thisObj);
            mInterstitialAd.setAdUnitId(thisObj.getResources().getString(R.string.admob_interstitial_id));
            // If the ad is not yet loaded, it is shown from onAdLoaded when the request completes.
            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }else{
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mInterstitialAd.show();
                    }
                });
                mInterstitialAd.loadAd(new PublisherAdRequest.Builder().build());
            }

            return true;
        }else if(url.indexOf("//getphotos")!=-1){
            Intent intent=new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 routes the picked image to the host activity's onActivityResult.
            thisObj.startActivityForResult(intent, 1);
            thisObj.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            return true;
        }else if(url.indexOf("showpic")!=-1){
            return true;
        }else if(url.indexOf("//savephoto")!=-1){//execute js download
            // Everything after the first "url=" is the image address; a URL without "url=" throws
            // ArrayIndexOutOfBoundsException.
            String urlStr=url.split("url=")[1];
            new DownloadPic().execute(urlStr);
            return true;
        }else if(url.indexOf("//audiodb")!=-1){
            return true;
        }else if(url.indexOf("//save")!=-1) {
            // The text after "value=" is stored as is, without URL decoding, and onPageFinished
            // passes it back to the page.
            String valueStr=url.split("value=")[1];
            SharedPreferences sp = thisObj.getSharedPreferences("SAVE", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("value", valueStr);
            editor.commit();
            return true;
        } else if(url.indexOf("//profile")!=-1) {
            // Everything after the first "id=" becomes the profile id passed to ProfileActivity.
            String valueStr=url.split("id=")[1];
            Intent intent=new Intent();
            intent.setClass(thisObj, ProfileActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("users",  valueStr);
            intent.putExtras(bundle);
            thisObj.startActivity(intent);
            thisObj.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            return true;
        } else if(url.indexOf("//shark")!=-1){
            return true;
        } else if(url.indexOf("//sharesystem")!=-1||url.indexOf("//share")!=-1) {
            String s=url.indexOf("title=")!=-1?url.split("title=",-1)[1].split("&url=")[0]:"";
            String[] urlPars=url.split("[?&]url=");
            String urlStr=urlPars.length>1?urlPars[1]:"";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//如果 API level 是大于等于 23(Android 6.0) 时
                thisObj.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET}, 16);
            }
            // The app's launcher icon resource is attached as the shared image stream.
            Uri uri=Uri.parse("android.resource://"+thisObj.getPackageName()+"/"+R.mipmap.ic_launcher);
            Intent intent = new Intent(Intent.ACTION_SEND);//전송동작으로 인텐트를 생성한다.
            intent.setType("image/*");//이미지 형식으로 설정한다.
            intent.putExtra(Intent.EXTRA_STREAM, uri);//공유할 데이터를 지정한다.
            intent.putExtra(Intent.EXTRA_SUBJECT, thisObj.getResources().getString(R.string.app_name));//전송할 제목을 지정한다.
            intent.putExtra(Intent.EXTRA_TITLE, "Come on to Play2131623976");//전송할 제목을 지정한다.
            intent.putExtra(Intent.EXTRA_TEXT, "welcome to play: "+urlStr);//전송할 문자열 데이터를 지정한다.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//새로운 액티비티로 실행되게 설정한다.
            thisObj.startActivity(Intent.createChooser(intent, thisObj.getTitle()));//선택창으로 보여준다.
            thisObj.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            return true;
        } else if(url.indexOf("//talk")!=-1&&idStrs!=null) {
            Intent intent=new Intent();
            intent.setClass(thisObj, TalkActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("ids",  idStrs);
            intent.putExtras(bundle);
            thisObj.startActivity(intent);
            thisObj.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            return true;
        }else if(url.indexOf("//detail")!=-1) {
            // Everything after the first "id=" becomes the content id for ContentActivity.
            String idStr=url.split("id=")[1];
            Intent intent=new Intent();
            intent.setClass(thisObj, ContentActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("id",  idStr);
            intent.putExtras(bundle);
            thisObj.startActivity(intent);
            thisObj.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay);
            return true;
        } else{
            return false;
        }
    }

    /**
     * This String-based callback is the one used on older API levels; it shares the same routing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return urlLoading(view, url);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The toString fallback applies only below API 21; the request's own URL is used whenever
        // getUrl exists.
        String url=request.toString();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            url=request.getUrl().toString();
        }
         return urlLoading(view, url);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /**
     * Reads "value" from the "SAVE" preferences, defaulting to "0". JSONObject.quote makes it a
     * JavaScript string literal, so abc becomes websave("abc").
     */
    public void onPageFinished(WebView view, String url){
        SharedPreferences sp = thisObj.getSharedPreferences("SAVE", Activity.MODE_PRIVATE);
        //invoke str load in page
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript("javascript:websave(" + JSONObject.quote(sp.getString("value", "0")) + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            } else {
                view.loadUrl("javascript:websave(" +  JSONObject.quote(sp.getString("value", "0")) + ")");
            }
    }

    /**
     * doInBackground runs off the UI thread and returns the picture URL, or null after recording
     * any exception. onPostExecute then runs on the UI thread.
     */
    class DownloadPic extends AsyncTask<String, Void, String> {
        private Exception exception;
        protected String doInBackground(String... urls) {
            try {
                File extDir=Environment.getExternalStorageDirectory();
                // The file name is the last path segment; ".../p/cat.png" is saved as "cat.png" at
                // the external storage root.
                String[] urlarray=urls[0].split("/");
                String filename=urlarray[urlarray.length-1];
                File file = new File(extDir, filename);
                file.deleteOnExit();
                file.createNewFile();
                file.setWritable(Boolean.TRUE);
                URL pictureUrl = new URL(urls[0]);
                InputStream is=pictureUrl.openStream();
                Bitmap bitmap=BitmapFactory.decodeStream(is);
                is.close();
                BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
                // The extension is the text after the last dot: jpg or jpeg is encoded as JPEG,
                // and anything else as PNG, including a name with no dot.
                String ext=filename.substring(filename.lastIndexOf(".")+1);
                if(ext.equalsIgnoreCase("jpg")||ext.equalsIgnoreCase("jpeg"))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                else
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
                // The image is inserted into MediaStore and a media scan is broadcast, so gallery
                // apps can list the new file.
                MediaStore.Images.Media.insertImage(thisObj.getContentResolver(), file.getAbsolutePath(), filename, null);
                thisObj.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ file.getPath())));
                return pictureUrl.toString();
            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result){
            // The result goes to the page's download function, as the text "null" after a failure;
            // below API 19 the page is not notified.
            WebView mWebview = (WebView) thisObj.findViewById(thisObj instanceof WebActivity ? R.id.web_webView : R.id.web_f_webView);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                mWebview.evaluateJavascript("javascript:download('" + result + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }

    }

}
