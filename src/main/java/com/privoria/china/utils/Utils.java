/*
 * Static helpers shared across the app: a lazily created Volley request queue, drawable tinting,
 * density scaling, Bundle and dotted-path JSON lookups, conversion of comma-separated 0–1 colour
 * components to hex, circular bitmap cropping, memory figures, and a photo upload path.
 * uploadPhoto re-encodes the chosen image as a cache JPEG and posts it through the UpYun upload
 * engine, using form parameters built from string resources. By default it then passes the
 * uploaded file's URL to the page's setphoto function in the activity's WebView. The cached
 * request queue is the only state kept between calls.
 */
package com.privoria.china.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.privoria.china.R;
import com.privoria.china.WebActivity;
import com.upyun.library.common.UploadEngine;
import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;
import com.upyun.library.utils.UpYunUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Created on the first getRequestQueue call and kept for the life of the process; it is built
     * from the application context, so it holds no activity.
     */
    private static RequestQueue requestQueue;

    //整个应用共用一个请求队列，它的调度线程只启动一次
    static public synchronized RequestQueue getRequestQueue(Context context){
        if(requestQueue==null){
            requestQueue=Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Callers must use the returned drawable, because the tint is set on the compat wrapper and
     * not on the drawable passed in.
     */
    static public Drawable tintDrawable(Drawable drawable,ColorStateList colors){
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Scales a point value by screen density and rounds it; for example 44 at density 3.0 gives
     * 132 pixels.
     */
    static public int iosPix2Android(Resources resource,int height){
        float desity=resource.getDisplayMetrics().density;
        return Math.round(height * desity);
    }

    /**
     * Returns the Bundle value for key def as a string, or the key itself when the Bundle is null
     * or has no such key; a missing "title" returns "title".
     */
    static public String parname(Bundle datapars,String def){
        return  datapars==null||datapars.get(def)==null?def:(""+datapars.get(def));
    }


    /**
     * Resolves a dotted path recursively: "a.b.c" descends into object "a" and then resolves
     * "b.c". A leading dot (indexOf 0) is not split, so ".x" is looked up as a plain key, and a
     * missing key throws JSONException.
     */
    static public Object getItem(String name,JSONObject dict) throws JSONException {
        Object item;
        if(name.indexOf(".")>0){
            //需要分割,取第一个key
            String[] names=name.split("\\.");
            item=getItem(name.substring(name.indexOf(".")+1,name.length()),dict.getJSONObject(names[0]));
        }else{
            item=dict.get(name);
        }
        return item;
    }

    /**
     * Input is "r,g,b" or "r,g,b,a" with components from 0 to 1, and alpha moves to the front.
     * "1,0,0.5,1" gives "ff0080", then "ffff0080". Fewer than three parts throw
     * ArrayIndexOutOfBoundsException.
     */
    static public String colors2Hexs(String color){
        String[] colors=color.split(",");
        String hex="";
        for (int i = 0; i < 3; i++) {
            hex=hex+color2Hex(colors[i]);
        }
        if(colors.length>3){
            hex=color2Hex(colors[3])+hex;
        }
        return hex;
    }

    /**
     * Rounds 255 times the value and pads it to two digits: 0.02 gives 5.1, which rounds to 5,
     * giving "05". Values above 1 produce longer strings; 1.5 gives "17f".
     */
    static public String color2Hex(String color){
        float colorfloat=Float.parseFloat(color);
        int colorint=Math.round(255.0f*colorfloat);
        String hex=Integer.toHexString(colorint);
        if(hex.length()<2){
            hex="0"+hex;
        }
        return hex;
    }

    /**
     * The output is min by min pixels, and the source is drawn unscaled at the origin, so only its
     * top-left min-square fills the circle.
     */
    static public Bitmap getRoundedCornerBitmap(Bitmap source, int min) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        //先画圆形遮罩，再用SRC_IN只保留圆内的原图
        canvas.drawCircle(min / 2, min / 2, min / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint); //在 0，0坐标开始画入src
        return target;
    }


    /**
     * Passing null selects the default listener, which reports the uploaded URL to the page.
     */
    static public void uploadPhoto(Uri uri,Activity thisObj){
        uploadPhoto(uri,thisObj,null);
    }


    /**
     * The first line of /proc/meminfo has the form "MemTotal: N kB", and the second
     * whitespace-separated token is N in kB. The result is in MB, so 3906704 kB gives 3815. An
     * IOException leaves the value at 0.
     */
    public static long getTotalMemory() {
        String firstLine;
        String[] fields;
        long initial_memory = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");// 系统内存信息文件
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
            fields = firstLine.split("\\s+");
            initial_memory = Integer.valueOf(fields[1]).intValue();// 获得系统总内存，单位是KB
            bufferedReader.close();
        } catch (IOException e) {
        }
        return initial_memory / 1024;
    }

    /**
     * availMem is in bytes; integer division truncates it to whole MB.
     */
    public static long getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 当前系统的可用内存，单位MB
        return mi.availMem / (1024 * 1024);
    }

    /**
     * Logs available and total memory, then calls killProcess on every running process that
     * ActivityManager reports, except the caller's own package.
     */
    public static void onClearMemory(Context thisObj) {

        long beforeCleanMemory = Utils.getAvailMemory(thisObj);
        Log.d("jdoe", "start:" + beforeCleanMemory + "M/" + Utils.getTotalMemory() + "M");

        ActivityManager activityManger = (ActivityManager)thisObj.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManger.getRunningAppProcesses();

        for(int i = 0; i < runningAppProcessInfoList.size(); i++){
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = runningAppProcessInfoList.get(i);
            String processName = runningAppProcessInfo.processName;
            // Skipping the caller's own package keeps the app's own process alive.
            if(processName.equals(thisObj.getPackageName())){
                continue;
            }
            Log.d("jdoe", "::::" + processName);
            android.os.Process.killProcess(runningAppProcessInfo.pid);
        }
        Log.d("jdoe", "end:" + beforeCleanMemory + "M/" + Utils.getTotalMemory() + "M");
    }


    /**
     * The permission request is asynchronous, and the method goes on without waiting for the
     * user's answer.
     */
    static public void uploadPhoto(Uri uri,Activity thisObj,UpCompleteListener completeListener){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//如果 API level 是大于等于 23(Android 6.0) 时
                thisObj.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET}, 16);
            }
            // The fixed name temp.jpg in the cache dir means each upload overwrites the previous
            // temporary file.
            File extDir=thisObj.getCacheDir();
            String filename="temp.jpg";
            File file = new File(extDir, filename);
            file.deleteOnExit();
            file.createNewFile();
            file.setWritable(Boolean.TRUE);
            InputStream is=thisObj.getContentResolver().openInputStream(uri);
            // The image is fully decoded and then re-encoded as JPEG at quality 100, whatever its
            // original format.
            Bitmap bitmap=BitmapFactory.decodeStream(is);
            is.close();
            file.setWritable(true);
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

            final String host= thisObj.getResources().getString(R.string.up_host);
            final String bucket= thisObj.getResources().getString(R.string.up_bucket);
            final String operator= thisObj.getResources().getString(R.string.up_operator);
            String password= thisObj.getResources().getString(R.string.up_password);
            // The save key is "<name>/<name><epoch millis>.jpg"; with name "app" at time 1000 it
            // becomes "app/app1000.jpg".
            final String savekey=thisObj.getResources().getString(R.string.name)+"/"+thisObj.getResources().getString(R.string.name)+new Date().getTime()+".jpg";
            String url= thisObj.getResources().getString(R.string.data_url);

            List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
            Map<String, Object> app1 = new HashMap<String, Object>();
            app1.put("name", "imgaudit");
            // Adds an imgaudit task whose notify URL carries the user id, so the server can
            // receive the audit result for that user.
            app1.put("notify_url", url + "Imgaudit.action?userid="+Users.getID(thisObj));
            apps.add(app1);

            // 准备参数
            final Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("bucket", bucket);
            paramsMap.put("save-key", savekey);
            paramsMap.put("apps", apps);

            UpProgressListener progressListener = new UpProgressListener() {
                @Override
                public void onRequestProgress(long bytesWrite, long contentLength) {
                }
            };

            // The default listener is installed only when the caller gave none. On success it
            // builds host/savekey and calls setphoto(url,1) in the WebView whose id matches the
            // activity type.
            if(completeListener==null)
                completeListener = new UpCompleteListener() {

                @Override
                public void onComplete(boolean isSuccess, String result) {
                    if(isSuccess) {
                        String url=host+"/"+savekey;
                        WebView mWebview = (WebView) thisObj.findViewById(thisObj instanceof WebActivity ? R.id.web_webView : R.id.web_f_webView);
                        // evaluateJavascript exists from API 19 (KitKat); older versions run the
                        // same call by loading a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebview.evaluateJavascript("javascript:setphoto('" + url + "',1)", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String responseJson) {

                                }
                            });
                        } else {
                            mWebview.loadUrl("javascript:setphoto('" + url + "',1)");
                        }
                    }
                }
            };

            // The password resource is sent as its MD5 hash, as UpYunUtils computes it.
            UploadEngine.getInstance().formUpload(file, paramsMap, operator,
                    UpYunUtils.md5(password), completeListener, progressListener);
        } catch (Exception e) {
            e.printStackTrace();
            // If the failure happens after the default listener was installed, that listener
            // receives false and does nothing. If it happens before, with no caller listener, no
            // callback runs.
            if(completeListener!=null)
                completeListener.onComplete(false, String.valueOf(e));
        }
    }


    /**
     * Concatenates "35" with twelve digits, each a Build field's length modulo 10, giving a
     * 14-character string. It is string concatenation, not addition, because evaluation starts
     * from the string "35". A device always yields the same value, but different devices can
     * collide.
     */
    public static String getID() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 +   Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 + Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 + Build.USER.length() % 10;
        return m_szDevIDShort;
    }

}
