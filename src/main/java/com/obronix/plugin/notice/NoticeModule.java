/*
 * Exposes Android notification features to uni-app JavaScript: posting, cancelling, listing active
 * notifications, checking and requesting notification permission, and opening the app's
 * notification settings. A send call hands its JSON options to createNotice, which reads each
 * option with a default and builds a NotificationCompat notification. Its tap intent and optional
 * button carry the noticeId and payload as JSON under the extra "obronixNotice". On API 26 and
 * later it registers the channel, then posts and answers the callback with status 200 or 400.
 * Image options go through getImgBitmap, which loads a bundled static image, an http URL or a file
 * path. The manager and builder fields are static, shared by every instance and rewritten on each
 * use.
 */
package com.obronix.plugin.notice;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoticeModule extends UniModule {


    /**
     * Runs createNotice only when the module is bound to an SDK instance; with none, the callback
     * is never invoked, so the JS side gets no reply at all.
     */
    @UniJSMethod(uiThread = false)
    public void send(JSONObject jsOpt, UniJSCallback callback) {
        if (mUniSDKInstance != null) {
            //创建
            createNotice(jsOpt, callback);
        }
    }
    /**
     * Cancels the notification posted under noticeId, the same id createNotice passes to notify,
     * after refreshing the shared static manager field.
     */
    @UniJSMethod(uiThread = false)
    public void delete(int noticeId) {
        mNotificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(noticeId);
    }
    /**
     * Removes every notification this app has posted, whatever its noticeId or channel.
     */
    @UniJSMethod(uiThread = false)
    public void deleteAll() {
        mNotificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
    @UniJSMethod(uiThread = false)
    public void requestPopup() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request; any exception thrown while requesting, such as a failed Activity cast, is
        // dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                requestPermissions();
            }catch (Exception e){}
        } 
    }
    /**
     * Answers with {type, msg}, where type is the boolean from checkNotifyPermission and msg is
     * "authorized" or "denied" to match it; without an SDK instance the answer is false with
     * "denied".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject determinePermissions() {
        JSONObject res = new JSONObject();
        if (mUniSDKInstance == null) {
            
            res.put("type",false);
            res.put("msg","denied");
            return res;
        }
        //获取当前context
        boolean b = checkNotifyPermission(mUniSDKInstance.getContext());
        String msg = "";
        if(b){
            msg = "authorized";
        }else{
            msg = "denied";
        }
        res.put("type",b);
        res.put("msg",msg);
      
        return res;
    }
    @UniJSMethod(uiThread = false)
    public void openSetting() {
        if (mUniSDKInstance != null) {
           
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                String packageName = mUniSDKInstance.getContext().getPackageName();
                // From API 26 the settings screen reads the package from EXTRA_APP_PACKAGE; older
                // releases get the app_package and app_uid extras instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                } else {
                    intent.putExtra("app_package", packageName);
                    intent.putExtra("app_uid", mUniSDKInstance.getContext().getApplicationInfo().uid);
                }
                // Any failure to start the settings screen is swallowed, so the JS call returns
                // the same way whether or not the screen opened.
                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception e) {

            }
         
        }
    }
    /**
     * Builds one JSON object per notification this app currently shows; below API 23
     * getActiveNotifications is unavailable, so the array comes back empty.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getNoticeList() {
        JSONArray data = new JSONArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
           
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification notification : activeNotifications) {
                        Notification notify = notification.getNotification();
                        // Notifications marked local-only are left out of the list.
                        if (!NotificationCompat.getLocalOnly(notify)) {
                        Bundle extras = NotificationCompat.getExtras(notify);
                        // Post time is in epoch milliseconds and is rendered to the second in the
                        // device's default time zone.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = format.format(notification.getPostTime());
                        JSONObject o = new JSONObject();
                        // This is the id given to notify, so a caller can pass it straight back to
                        // delete.
                        o.put(
                            "noticeId",
                            notification.getId()
                        );
                        o.put(
                            "date",
                            dateStr
                       
                        );
                   
                        o.put(
                            "title",
                            extras.getString(Notification.EXTRA_TITLE)
                        );
                         o.put(
                            "content",
                            extras.getString(Notification.EXTRA_TEXT)
                       
                        );
                         o.put(
                            "subText",
                            extras.getString(Notification.EXTRA_SUB_TEXT)
                        );
                        data.add(o);
                    }
                }
            
        }
        return data;
    }
    /**
     * Holds only POST_NOTIFICATIONS; requestPermissions asks for the whole array in one request.
     */
    private   static final   String[] permissions =  
    {
        Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * True when the given Activity currently lacks the permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean lacksPermission(Activity act,String permission) {  
        return ContextCompat.checkSelfPermission(act, permission) ==
        PackageManager.PERMISSION_DENIED;  
    }  
    /**
     * Request code attached to the permission request so its result can be told apart from other
     * requests.
     */
    final int REQUEST_CODE = 11111;  
    public void requestPermissions() {  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            for (String permission : permissions) { 
                if (mUniSDKInstance.getContext() != null) { 
                    // The cast throws ClassCastException when the SDK context is not an Activity;
                    // requestPopup catches that.
                    Activity act = (Activity) mUniSDKInstance.getContext(); 
                   // The request is only made while the permission is denied, so calling again
                   // after it has been granted does nothing.
                   if (lacksPermission(act,permission)) {  
                        PermissionControler.requestPermissions(act,permissions, REQUEST_CODE);  
                    } 
               }
         } 
        } 
    } 
    /**
     * Static and shared by all instances; delete, deleteAll and createNotice each overwrite it
     * with a fresh system lookup before use.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Also static; createNotice replaces it with a new builder on every call, so no setting from
     * one notification carries into the next.
     */
    private static NotificationCompat.Builder mBuilder;
    public void createNotice(JSONObject _options, UniJSCallback cb) {
        try{
           
        // The fallback id is current epoch milliseconds truncated to int, so it can be negative;
        // it is computed even when the caller supplies noticeId.
        int systemIds = dateTransformToTimeSp();
        // Reusing an id that is still showing makes notify replace that notification instead of
        // adding a second one.
        int noticeId =_options.containsKey("noticeId")? _options.getIntValue("noticeId") : systemIds;
        String channalId_ = _options.containsKey("channalId")? _options.getString("channalId") : "Default_id";
     
        String channalName_ = _options.containsKey("channalName")? _options.getString("channalName"):"Default";
        String notice_title =  _options.containsKey("title")? _options.getString("title") : "";
        String notice_content =  _options.containsKey("content")? _options.getString("content") : "";
        // smallColor goes through Color.parseColor, which throws IllegalArgumentException on an
        // unknown format such as "red1"; the outer catch then reports status 400 and nothing is
        // posted.
        String smallColor =  _options.containsKey("smallColor")? _options.getString("smallColor") : "#000000";

        // By default a tap dismisses the notification and the user can swipe it away, since
        // ongoing defaults to false.
        boolean isAutoCancel =  _options.containsKey("autoCancel")? _options.getBoolean("autoCancel") : true;
        boolean isOngoing;
        if(_options.containsKey("ongoing")){
            isOngoing = _options.getBoolean("ongoing");
        }else{
            isOngoing = false;
        }
        boolean isShowWhen = true;
        long notice_time = System.currentTimeMillis();
    
      
        // noticeTime is overloaded: a boolean toggles whether a time is shown, and a Long replaces
        // the displayed timestamp. A number that arrives as Integer matches neither check and is
        // ignored, leaving the current time.
        if(_options.containsKey("noticeTime")){
            Object time = _options.get("noticeTime");
            if(time instanceof Boolean){
                isShowWhen = _options.getBoolean("noticeTime");
            }
            if(time instanceof Long){
                notice_time = _options.getLongValue("noticeTime");
            }
        }
      
        // Targets the class of the current context, so tapping reopens the host screen. The extras
        // carry the same "obronixNotice" JSON that holds noticeId and any payload.
        Intent mClickIntent = new Intent(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getClass());
        // meta is serialized to a string so the same noticeId and payload travel with both the tap
        // intent and the button broadcast.
        JSONObject meta = new JSONObject();
        meta.put(
            "noticeId",
            noticeId
        );
        if(_options.containsKey("payload")){
            JSONObject payload = _options.getJSONObject("payload");
            meta.put(
                "payload",
                payload
            );
        }
      
        mClickIntent.putExtra("obronixNotice", meta.toJSONString());
        PendingIntent mClickPendingIntent = null; 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is the noticeId, so each notification has its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces its extras when the same noticeId is sent again.
            mClickPendingIntent = PendingIntent.getActivity(mUniSDKInstance.getContext(), noticeId, mClickIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            // Below S the intent is one-shot: after it has fired once, later taps on the same
            // notification send nothing.
            mClickPendingIntent = PendingIntent.getActivity(mUniSDKInstance.getContext(), noticeId, mClickIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        }
       
       
         // The same channalId_ is used for the builder and for the channel created before notify;
         // on API 26 and later a notification is only shown on a channel that exists.
         mBuilder = new NotificationCompat.Builder(mUniSDKInstance.getContext(),channalId_);
         mBuilder.setContentTitle(notice_title);
         mBuilder.setContentText(notice_content);
        //设置状态栏通知的小图标
         mBuilder.setSmallIcon(R.mipmap.pushicon);
        //通知产生的时间
        mBuilder.setWhen(notice_time);
        mBuilder.setShowWhen(isShowWhen);
        mBuilder.setChannelId(channalId_);
        mBuilder.setContentIntent(mClickPendingIntent);
         mBuilder.setColor(Color.parseColor(smallColor));
        //设置这个标志当用户单击面板就可以让通知将自动取消
         mBuilder.setAutoCancel(isAutoCancel);
         mBuilder.setOngoing(isOngoing);
        // badge is the count passed to setNumber; launchers may show it on the app icon.
        if(_options.containsKey("badge")){
            int badge = _options.getIntValue("badge");
            mBuilder.setNumber(badge);
        }
        // A non-blank customButton title adds one action that sends a NOTICE_CLICK broadcast,
        // limited to this app's package and carrying the same meta JSON. An empty or
        // whitespace-only title adds no button.
        if(_options.containsKey("customButton")){
            String customButtonTitle = _options.getString("customButton");
            if(!isStrEmpty(customButtonTitle)){
                Intent intent = new Intent( "NOTICE_CLICK");
                intent.setPackage(mUniSDKInstance.getContext().getPackageName());
                intent.putExtra("obronixNotice",meta.toJSONString());
                PendingIntent pendingIntent =  null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), noticeId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingIntent = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), noticeId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                  
                }
                
                mBuilder.addAction(0, customButtonTitle, pendingIntent);
            }
        }
        if(_options.containsKey("subText")){
            boolean b = isStrEmpty(_options.getString("subText"));
            if(!b){
                
                 mBuilder.setSubText(_options.getString("subText"));
            }
        }
        // largeIcon takes either a string path, resolved by getImgBitmap, or true to use the app's
        // own icon; false or any other type leaves no large icon.
        if(_options.containsKey("largeIcon")){
            
            Object largeIcon = _options.get("largeIcon");
            if(largeIcon instanceof String){
               
                String path = _options.getString("largeIcon");
                
                if(!isStrEmpty(path)){
                 
                    Bitmap bm = getImgBitmap(path);
                     mBuilder.setLargeIcon(bm);
                     
                }
            }
            if(largeIcon instanceof Boolean){
                boolean b = _options.getBoolean("largeIcon");
                if(b){
                     mBuilder.setLargeIcon(BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(),getAppIcon()));
                }
            }
            
        }
        // When both bigPicture and bigText are set, bigText runs later and its setStyle replaces
        // the picture style.
        if(_options.containsKey("bigPicture")){
            boolean b = isStrEmpty(_options.getString("bigPicture"));
            if(!b){
                String path = _options.getString("bigPicture");
                // The bitmap is null when the path cannot be resolved or decoded, in which case
                // the expanded picture is empty.
                Bitmap bm = getImgBitmap(path);
               mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
               .bigPicture(bm));

            }
        }
         if(_options.containsKey("bigText")){
            boolean b = isStrEmpty(_options.getString("bigText"));
            if(!b){
                String bigText = _options.getString("bigText");              
               mBuilder.setStyle(new NotificationCompat.BigTextStyle()
               .bigText(bigText));

            }
        }
        //获取系统服务
        mNotificationManager =(NotificationManager)mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int imp = NotificationManager.IMPORTANCE_HIGH;
            // Maps import 1 to MIN, 2 to LOW and 3 to DEFAULT; any other value, such as 0 or 5,
            // gives HIGH, which is also the value when import is absent.
            if(_options.containsKey("import")){
                int priority = _options.getIntValue("import");
                if(priority == 1){
                    imp = NotificationManager.IMPORTANCE_MIN;
                }else if(priority == 2){
                    imp = NotificationManager.IMPORTANCE_LOW;
                }else if(priority == 3){
                    imp = NotificationManager.IMPORTANCE_DEFAULT;
                }else{
                    imp = NotificationManager.IMPORTANCE_HIGH;
                }
            }
            // The channel is registered on every send, before notify, so the first notification on
            // a new channalId_ already has its channel.
            NotificationChannel notificationChannel = new NotificationChannel(channalId_, channalName_, imp);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        //加入通知
        mNotificationManager.notify(noticeId, mBuilder.build());
        // On success the callback receives status 200 with noticeId, any payload, and the channel
        // id and name actually used, so callers that relied on defaults learn them.
        JSONObject normalBack  = new JSONObject();
        JSONObject data  = new JSONObject();
        data.put(
            "noticeId",
            noticeId
        );
        if(_options.containsKey("payload")){
            JSONObject payload1 = _options.getJSONObject("payload");
            data.put(
                "payload",
                payload1
            );
        }
        data.put(
            "channalId",
            channalId_
        );
        data.put(
            "channalName",
            channalName_
        );
        normalBack.put("status",200);
        normalBack.put("data",data);
        normalBack.put("msg","success");
        cb.invoke(normalBack);
    }catch(Exception e){

        // Any exception from reading options, parsing the colour, loading images or posting ends
        // up here. The callback then gets status 400 with the exception object as msg.
        JSONObject errorback  = new JSONObject();
        errorback.put("status",400);
        errorback.put("data","");
        errorback.put("msg",e);
        cb.invoke(errorback);
        
    }
    }

    /**
     * True only for zero.
     */
    public static boolean isIntEmpty(int i){
        if(i == 0){
            return true;
        }
        return false;
    }
    /**
     * True for null, for "", and for a string of whitespace alone such as two spaces or a tab,
     * because trim strips every leading and trailing char up to U+0020.
     */
    public static boolean isStrEmpty(String s) {
      
        // 如果变量为null，直接返回true  
        if (s == null) {  
            return true;  
        }

        if ("".equals(s)) {  
            return true;  
        }  
  
        // 如果去掉字符串中的所有空格（包括空白字符）后，  
        // 长度为0，则认为它是空的  
        
        return s.length() == 0 || s.trim().length() == 0;  
    }
    /**
     * Dispatches on the first four characters. "stat" is for bundled files under static/image,
     * "http" covers both http and https URLs, and anything else is treated as a file-system path.
     * A path shorter than four characters returns null.
     */
    public Bitmap getImgBitmap(String path){
      
        if(path.length() < 4){
            return null;
        }
        String pre = path.substring(0,4);
        Bitmap bitmap = null;
        
        switch(pre){
            case "stat":
           if(path.length() < 12){
              return null;
           }
            // A "stat" path must begin with "static/image". For example, "static/image/logo.png"
            // gets "_www/" prefixed and is rewritten by the SDK into a file URI, while
            // "static/icon.png" yields null.
            String staticPre = path.substring(0,12);
             if(staticPre.equals("static/image")){
                 
                 Uri uri = mUniSDKInstance.rewriteUri(Uri.parse("_www/" + path), "file");
                 InputStream inputStream = null;
                 try {
                     inputStream = new FileInputStream(uri.getPath());
                 } catch (FileNotFoundException e) {
                     // A missing file becomes a RuntimeException that is not caught in this
                     // method, so createNotice answers with status 400.
                     throw new RuntimeException(e);
                 }
                 // decodeStream returns null when the bytes are not a decodable image, and that
                 // null is handed back to the caller.
                 bitmap = BitmapFactory.decodeStream(inputStream);
                 try {
                     inputStream.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }else{
                 bitmap = null;
             }
            break;
            case "http":
            bitmap = decodeUriAsBitmapFromNet(path);
            break;
            default:
           
            // Reads the raw path as a local file, the same way as the static branch.
            if(!isStrEmpty(path)){
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                         
            break;
        }

        return bitmap;
    }
    /**
     * Downloads and decodes on the calling thread, so createNotice waits until the image arrives
     * or fails. A malformed URL or any IOException yields null rather than an exception, unlike a
     * missing local file.
     */
    public Bitmap decodeUriAsBitmapFromNet(String path)
    {
        URL url = null;
        Bitmap bitmap = null;
        try
        {
            url = new URL(path);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Returns the icon resource id declared for this app's package, or 0 if the package lookup
     * fails.
     */
    public int getAppIcon(){
        try
        {
        PackageManager pm = mUniSDKInstance.getContext().getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0);
        return packageInfo.applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e)
        {
        e.printStackTrace();
       
        }
        return 0;
    }
    /**
     * Delegates to NotificationManagerCompat.areNotificationsEnabled, which reports whether the
     * user allows this app's notifications.
     */
    public static boolean checkNotifyPermission(Context context) {
        NotificationManagerCompat notification = NotificationManagerCompat.from(context);
        return notification.areNotificationsEnabled();
    }
     /**
    * 时间戳转int
    */

    public static int dateTransformToTimeSp() {
        Date date = new Date();
        long ts = date.getTime();
        // Keeps only the low 32 bits of epoch milliseconds; for example, 4294967297 ms becomes 1,
        // and values with bit 31 set come out negative.
        return (int)ts;
    }
}
