/*
 * Hosts the app's main screen: it swaps three content fragments inside a sliding-menu layout,
 * tries a silent login from saved credentials, checks the server for a newer app version and can
 * download and install it, and can confirm a friend request delivered through a push notification.
 * Network calls run on HttpPostThread or HttpURLConnectionThread and report back through the
 * shared handler, whose what code (1 login, 2 version, 3 add friend) picks the JSON parser. Login
 * state lives in the "miaoyi" preferences file; loadHead re-reads it to refresh the menu header,
 * and clear wipes it on logout or failed login. The status field links loginJson to next(), and
 * the version field links getVersionJson to the update dialog and the download.
 */
package com.valberio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.valberio.bean.User;
import com.valberio.bean.Version;
import com.valberio.fragment.GPSFragment;
import com.valberio.fragment.HardWareFragment;
import com.valberio.fragment.HomePageFragment;
import com.valberio.service.HeartService;
import com.valberio.thread.HttpPostThread;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.ExampleUtil;
import com.valberio.util.MyDialog;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Wires every sliding-menu entry to its own onClick and keeps the three fragments alive across
 * switches, so each one keeps its state while hidden.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Bottom-bar tabs; each selects one fragment index in showFragment.
     */
    private TextView tv_homepage;
    private TextView tv_GPS;
    private TextView tv_hardware;

    /**
     * Header and menu entries; tv_userName also serves as the login flag, because it shows the
     * default placeholder text whenever no name is stored.
     */
    private TextView tv_userName;
    private TextView tv_set;
    private TextView tv_version;
    private TextView tv_zhuxiao;
    private TextView tv_zhanghao;
    private CircleImageView civ_head;
    /**
     * Sliding menu that the logout entry closes before it asks for confirmation.
     */
    private SlidingMenu sm;

    private FragmentManager fm;

    /**
     * Created lazily by showFragment and then reused, so every switch after the first only hides
     * and shows existing instances.
     */
    private HomePageFragment homePageFragment;
    private GPSFragment gpsFragment;
    private HardWareFragment hardWareFragment;

    /**
     * Filled by loginJson when the response carries a non-null user object.
     */
    private User user;
    /**
     * Set by getVersionJson; showUpdateDialog and its download button read the version name and
     * URL from it.
     */
    private Version version;
    /**
     * Progress dialog shared by the download thread, which advances it, and down(), which closes
     * it on the main thread.
     */
    private ProgressDialog pBar;

    //JPUSH
    public static boolean isForeground = false;
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Only broadcasts with this exact action reach MessageReceiver's handling.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    private String jPushId;
    /**
     * Kept in its own preferences file, so clear() does not erase the stored registration ID on
     * logout.
     */
    public SharedPreferences jPush;
    private MessageReceiver mMessageReceiver;
    
    /**
     * Usually points at the "miaoyi" file, but clear() leaves it on the "cookie" file, so readers
     * that need login data fetch "miaoyi" again first.
     */
    public SharedPreferences sharedpreferences;
    
    private MyDialog dialog;
    /**
     * Extras JSON from the launching intent; held here so the dialog's OK button can hand it to
     * friendJson later.
     */
    private String friendJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialized before setContentView so the layout's map views can be
        // created while it is inflated.
        SDKInitializer.initialize(getApplicationContext());
        sharedpreferences = getSharedPreferences("miaoyi",Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);

        JPushInterface.init(getApplicationContext());
        // The ID is saved only when it is non-empty; an empty one leaves any earlier stored value
        // untouched.
        jPushId = JPushInterface.getRegistrationID(getApplicationContext());
        if(!jPushId.isEmpty())
        {
            jPush = getSharedPreferences("miaoyijPushId", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = jPush.edit();
            editor.putString("jPushId",jPushId);
            editor.commit();
        }
        
        // initView also starts autoLogin, so the login request may already be running before the
        // receiver is registered.
        initView();
        registerMessageReceiver();
        // fm must be set before showFragment(1), which opens its transaction from it.
        fm = this.getFragmentManager();
        showFragment(1);
        // Runs on every creation, so the version check repeats each time the activity is rebuilt.
        getVersion();
    }

    //自动登录
    public void autoLogin()
    {
        // Both values are needed; getString returns null for a missing key, which sends control to
        // the clearing branch.
        String username = sharedpreferences.getString("username", null);
        String password = sharedpreferences.getString("password", null);
        
      //上次登录状态保存
        if(username != null && password != null)
        {
        	login(username,password);
        }
        else
        {
        	// Wipes the whole file, so partial state such as a username without a password is not
        	// carried into the next launch.
        	SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.commit();
        }
    }
    
    /**
     * Parses the login response, stores status and user, then calls next() to act on status; parse
     * errors produce a server-error toast.
     */
    public void loginJson(String json)
    {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();
            while (reader.hasNext()) {

                // Each check calls nextName() again and so reads the following key, so the keys
                // must arrive in exactly this order.
                if ("result".equals(reader.nextName()))
                {
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        if("resCode".equals(reader.nextName()))
                        {
                            // resCode and errMsg are printed to standard output only; they do not
                            // affect status.
                            System.out.println(reader.nextString());
                        }
                        if("errMsg".equals(reader.nextName()))
                        {
                            System.out.println(reader.nextString());
                        }
                    }
                    reader.endObject();
                }

                if("status".equals(reader.nextName()))
                {
                    status =reader.nextString();
                }

                if("user".equals(reader.nextName()))
                {
                    // A null user, as a failed login may send, is skipped and the user field keeps
                    // its previous value.
                    if(reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    }
                    else
                    {
                        reader.beginObject();
                        // Fields are read in a fixed order (id, name, loginid, idcard, mobile,
                        // gender, intro, birthday, email, photo, token, jpushRegID, deviceType);
                        // the peek checks let idcard, intro, birthday, email and photo be null.
                        user = new User();
                        while (reader.hasNext())
                        {
                            if("id".equals(reader.nextName()))
                            {
                                user.setId(reader.nextInt());
                            }
                            if("name".equals(reader.nextName()))
                            {
                                user.setName(reader.nextString());
                            }
                            if("loginid".equals(reader.nextName()))
                            {
                                user.setLoginid(reader.nextInt());
                            }
                            if("idcard".equals(reader.nextName()))
                            {
                                if(reader.peek() == JsonToken.NULL)
                                {
                                    reader.skipValue();
                                }
                                else
                                {
                                    user.setIdcard(reader.nextString());
                                }
                            }
                            if("mobile".equals(reader.nextName()))
                            {
                                user.setMobile(reader.nextString());
                            }
                            if("gender".equals(reader.nextName()))
                            {
                                user.setGender(reader.nextInt());
                            }
                            if("intro".equals(reader.nextName()))
                            {
                                if(reader.peek() == JsonToken.NULL)
                                {
                                    reader.skipValue();
                                }
                                else
                                {
                                    user.setIntro(reader.nextString());
                                }
                            }
                            if("birthday".equals(reader.nextName()))
                            {
                                if(reader.peek() == JsonToken.NULL)
                                {
                                    reader.skipValue();
                                }
                                else
                                {
                                    user.setBirthday(reader.nextString());
                                }
                            }
                            if("email".equals(reader.nextName()))
                            {
                                if(reader.peek() == JsonToken.NULL)
                                {
                                    reader.skipValue();
                                }
                                else
                                {
                                    user.setEmail(reader.nextString());
                                }
                            }
                            if("photo".equals(reader.nextName()))
                            {
                                if(reader.peek() == JsonToken.NULL)
                                {
                                    reader.skipValue();
                                }
                                else
                                {
                                    user.setPhoto(reader.nextString());
                                }
                            }
                            if("token".equals(reader.nextName()))
                            {
                                user.setToken(reader.nextString());
                            }
                            // The registration ID and device type sent back are skipped, not
                            // stored.
                            if("jpushRegID".equals(reader.nextName()))
                            {
                                reader.skipValue();
                            }
                            if("deviceType".equals(reader.nextName()))
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                }
            }
            reader.endObject();
            reader.close();
            // Runs only after the whole object parsed, so a parse failure skips next() and shows
            // only the server-error toast.
            next();
        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * Written by loginJson and read by next(); until a response sets it, it stays null, which
     * next() treats as a network error.
     */
    private String status;
    /**
     * Picks the outcome of a login from status: "ok" starts HeartService, "fail" logs the user out
     * locally, and any other value, null included, only shows a network error toast.
     */
    public void next()
    {
        if("ok".equals(status))
        {
            Intent intent = new Intent(this, HeartService.class);
            startService(intent);
        }
        else if("fail".equals(status))
        {
            Toast.makeText(getApplicationContext(), "自动登录失败！", 3000).show();
            // Clears the stored credentials and then refreshes the header, so the menu returns to
            // the placeholder name and default photo.
            clear();
            loadHead();
        }
        else
        {
            Toast.makeText(getApplicationContext(), "服务器或网络出错！", 3000).show();
        }
    }

    /**
     * Sends the stored mobile and password with a device type of "android"; the reply arrives as a
     * what == 1 message for loginJson.
     */
    public void login(String name, String password)
    {
        String url =  "http://ios.appserver.example:7777/login/mobilePassword";

        Map<String, String> data = new HashMap<>();
        data.put("mobile", name);
        data.put("password", password);
        // The key is sent with a null value; the stored jPushId is not used here.
        data.put("registrationid", null);
        data.put("devicetype", "android");
        new HttpPostThread(this, handler, 1, data, url).start();
    }

    /**
     * Created on the main thread without an explicit Looper, so handleMessage and posted Runnables
     * run on the UI thread even when a worker thread sends them.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            String result;
            if (msg.what == 1)
            {
                result = msg.obj.toString();
                // An empty string from a worker counts as a network failure: a toast is shown and
                // that response is not parsed.
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(),
                            "加载失败，请检查网络状态...");
                    return;
                }
                loginJson(result);
            }
            if (msg.what == 2)
            {
                result = msg.obj.toString();
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(),
                            "加载失败，请检查网络状态...");
                    return;
                }
                getVersionJson(result);
            }
            if (msg.what == 3)
            {
                result = msg.obj.toString();
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(),
                            "加载失败，请检查网络状态...");
                    return;
                }
                addfriendJson(result);
            }
        }
    };

    //JSON处理
    public void getVersionJson(String json)
    {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();
            while (reader.hasNext()) {

                if ("result".equals(reader.nextName()))
                {
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        if("resCode".equals(reader.nextName()))
                        {
                            reader.skipValue();
                        }
                        if("errMsg".equals(reader.nextName()))
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }

                if("version".equals(reader.nextName()))
                {
                    reader.beginObject();
                    version =new Version();
                    while (reader.hasNext())
                    {
                        if("name".equals(reader.nextName()))
                        {
                            version.setName(reader.nextString());
                        }
                        if("version".equals(reader.nextName()))
                        {
                            version.setVersion(reader.nextString());
                        }
                        if("url".equals(reader.nextName()))
                        {
                            version.setUrl(reader.nextString());
                        }
                    }
                    reader.endObject();
                }
            }
            reader.endObject();
            reader.close();
            // Runs only after the reader reached the end of the object, so a malformed response
            // produces the toast rather than the dialog.
            isNeedUpdate(version.getVersion());
        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    //获取新版本
    public void getVersion()
    {
        String url = "http://api.appserver.example:7777/version/version";
        new HttpURLConnectionThread(this, handler,url ,2).start();
    }

    //判断是否更新
    public void isNeedUpdate(String version)
    {
        // If the package lookup fails, this holds the placeholder text, which never matches a
        // server version, so the dialog appears.
        String localversion = getAppVersion();

        if(!localversion.equals(version))
        {
            showUpdateDialog();
        }

    }

    //更新程序
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("请升级APP至版本" + version.getVersion());
        builder.setMessage("您的应用发现了新版本，请立即更新吧！");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The APK goes to external storage, so the download starts only when that storage
                // is mounted; otherwise only a toast appears.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    downFile(version.getUrl());
                } else {
                    Toast.makeText(MainActivity.this, "SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
        // Closes the dialog with no further action; the update will be offered again the next time
        // onCreate runs.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Downloads the APK on a background thread into the external storage root while pBar tracks
     * the byte count; when the stream ends, down() hands control back to the main thread to
     * install.
     */
    public void downFile(final String url)
    {
        //设置进度条对话框
        pBar = new ProgressDialog(this);

        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle("正在下载");
        pBar.setMessage("请稍候...");
        pBar.setProgress(0);
        pBar.show();

        new Thread(){
            public void run()
            {
                int ch;
                int progress = 0;
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                FileOutputStream fileOutputStream = null;
                try {
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The entity length becomes the bar's maximum, so progress is counted in
                    // bytes.
                    int length = (int) entity.getContentLength();   //获取文件大小
                    pBar.setMax(length);                            //设置进度条的总长度
                    InputStream is = entity.getContent();
                    if(is != null)
                    {
                      File file = new File(Environment.getExternalStorageDirectory(),"健医网.apk");
                        fileOutputStream = new FileOutputStream(file);
                        // Copies in chunks of up to 1024 bytes; for a 3000-byte body the bar would
                        // read 1024, 2048, then 3000 if each read fills the buffer.
                        byte[] buf = new byte[1024];

                        while((ch = is.read(buf))!= -1)
                        {
                            fileOutputStream.write(buf, 0, ch);
                            progress += ch;
                            pBar.setProgress(progress);
                        }
                    }
                    fileOutputStream.flush();
                    if(fileOutputStream != null)
                    {
                        fileOutputStream.close();
                    }
                    // Called only after the file has been flushed and closed, so the installer
                    // opens a complete file.
                    down();

                } catch (ClientProtocolException e) {
                    Utils.showToast(getApplicationContext(), "服务器错误");
                } catch (IOException e) {
                    Utils.showToast(getApplicationContext(), "服务器错误");
                }
            }
        }.start();
    }

    /**
     * Posting through the handler moves the dialog close and the installer launch onto the main
     * thread from the download thread.
     */
    public void down()
    {
        handler.post(new Runnable() {
            public void run()
            {
                pBar.cancel();
                update();
            }
        });
    }

    /**
     * Opens the package installer on the same file name that downFile writes, so the two names
     * must stay identical.
     */
    public void update()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "健医网.apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Returns this package's versionName, or the placeholder text when the package lookup fails.
     */
    private String getAppVersion()
    {
        String version = "版本号未知";

        try{
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
        return  version;
    }

    /**
     * Shared singleton; loadHead initializes it with a default configuration before each display
     * call.
     */
    private ImageLoader imageloader = ImageLoader.getInstance();

    //页面运行
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the header each time the screen becomes visible, so a login or logout done in
        // another activity shows on return.
        loadHead();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadHead();
    }

    //页面设置调用,加载头像
    public void loadHead()
    {
        // Fetched again because clear() may have left the field on the cookie file.
        sharedpreferences = getSharedPreferences("miaoyi",Context.MODE_PRIVATE);
        tv_userName.setText(sharedpreferences.getString("name", "登录/注册"));
        
        String imageUrl = sharedpreferences.getString("photo", null);
        if(imageUrl != null)
        {
            // The default avatar is shown while loading and if loading fails, and downloaded
            // images are cached on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.userphoto)
                    .showImageOnFail(R.drawable.userphoto).cacheOnDisk(true)
                    .build();
            imageloader.init(ImageLoaderConfiguration.createDefault(this));
            imageloader.displayImage(imageUrl, civ_head, options);
        }
        else
        {
            civ_head.setImageResource(R.drawable.userphoto);
        }
    }

    //初始化控件
    private void initView(){
    	
    	Intent intent = this.getIntent();  
        if (null != intent) {  
            Bundle bundle = getIntent().getExtras();  
            // Any extras bundle triggers the dialog; title, alert text and extras JSON are read
            // under the push library's keys, so a missing key gives null.
            if (null != bundle) {  
                String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);  
                String content = bundle  
                        .getString(JPushInterface.EXTRA_ALERT);  
                friendJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
                
                dialog = new MyDialog(MainActivity.this,R.style.MyDialog,new MyDialog.MyDialogListener()
        		{
        			@Override
        			public void onClick(View view)
        			{
        				switch (view.getId())
        				{
        					case R.id.btn_ok:
        						dialog.dismiss();
        						// Only OK passes the saved extras JSON on, which ends in a
        						// friend-confirm request; cancel just closes the dialog.
        						friendJson(friendJson);
        						break;
        					case R.id.btn_cancle:
        						dialog.dismiss();
        						break;
        					default:
        						break;
        				}
        			}
        		},content);
                dialog.setTitle(title);
                dialog.setContentView(R.layout.dialog);
        		dialog.show();  
            }  
        }
    	
        tv_homepage = (TextView) findViewById(R.id.tv_homepage);
        tv_GPS = (TextView) findViewById(R.id.tv_GPS);
        tv_hardware = (TextView) findViewById(R.id.tv_hardware);

        tv_userName = (TextView) findViewById(R.id.tv_userName);
        civ_head = (CircleImageView) findViewById(R.id.civ_head);
        tv_zhanghao = (TextView) findViewById(R.id.tv_zhanghao);
        tv_set = (TextView) findViewById(R.id.tv_set);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_zhuxiao = (TextView) findViewById(R.id.tv_zhuxiao);

        // Views must be bound before autoLogin, whose failure path ends in loadHead and uses
        // tv_userName and civ_head.
        sm = (SlidingMenu) findViewById(R.id.slidingmenu);
        
        autoLogin();
        tv_userName.setOnClickListener(this);
        civ_head.setOnClickListener(this);
        tv_homepage.setOnClickListener(this);
        tv_GPS.setOnClickListener(this);
        tv_hardware.setOnClickListener(this);
        tv_zhanghao.setOnClickListener(this);
        tv_set.setOnClickListener(this);
        tv_version.setOnClickListener(this);
        tv_zhuxiao.setOnClickListener(this);
    }
    
    //JSON处理
    public void addfriendJson(String json)
    {
    	
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();
            while (reader.hasNext()) {

                if ("result".equals(reader.nextName()))
                {
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        if("resCode".equals(reader.nextName()))
                        {
                            System.out.println(reader.nextString());
                        }
                        if("errMsg".equals(reader.nextName()))
                        {
                            System.out.println(reader.nextString());
                        }
                    }
                    reader.endObject();
                }

                if("status".equals(reader.nextName()))
                {
                    // This local status is separate from the field, so the next() call below acts
                    // on whatever status loginJson last stored.
                    String status = reader.nextString();
                    if("ok".equals(status))
                    {
                      	Utils.showToast(getApplicationContext(), "添加好友成功！");
                    }else
                    {
                    	Utils.showToast(getApplicationContext(), "添加好友失败！");
                    }
                }

            }
            reader.endObject();
            reader.close();
            next();
        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }
    
    /**
     * Reads the friend id from the push extras JSON and sends it to addFriend; keys must come as
     * id, then type.
     */
    public void friendJson(String json)
    {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();
            while (reader.hasNext()) {

                if("id".equals(reader.nextName()))
                {
                    // The id is read as a string, so a numeric JSON value is returned as its text.
                    String id = reader.nextString();
                    addFriend(id);
                }
                if("type".equals(reader.nextName()))
                {
                	reader.skipValue();
                }

            }
            reader.endObject();
            reader.close();
            next();
        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * The reply returns as a what == 3 message and is handled by addfriendJson.
     */
    public void addFriend(String friendId)
    {
        String url =  "http://api.appserver.example:7777/friend/confirm";

        Map<String, String> data = new HashMap<>();
        data.put("friendid", friendId);
        new HttpPostThread(this, handler, 3, data, url).start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.civ_head:
                if(tv_userName.getText().toString().equals("登录/注册"))
                {
                    Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_GPS:
                showFragment(2);
                break;
            case R.id.tv_homepage:
                showFragment(1);
                break;
            case R.id.tv_hardware:
                showFragment(3);
                break;
            case R.id.tv_userName:
                if(tv_userName.getText().toString().equals("登录/注册"))
                {
                    Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_zhanghao:
                if(tv_userName.getText().toString().equals("登录/注册"))
                {
                    Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(MainActivity.this,PersonDataActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_set:
                Intent intent1 = new Intent(MainActivity.this, SetActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_version:
                Intent intent2 = new Intent(MainActivity.this, VersionActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_zhuxiao:
                // The menu closes before the login check, so it closes even when nobody is logged
                // in.
                sm.toggle();
                sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
                // A missing id reads as 0, which is treated as logged out.
                int id = sharedpreferences.getInt("id", 0);
                if(id == 0)
                {
                    Toast.makeText(getApplicationContext(),"您还没有登录用户！", 3000).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("注销");
                builder.setMessage("您确定退出账户？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the local data is wiped, the home tab is shown and the header
                        // reset to its logged-out look.
                        clear();
                        showFragment(1);
                        loadHead();
                    }
                });
                builder.setNegativeButton("取消", null );
                builder.show();
                break;
        }
    }

    //切换子页面
    private void showFragment(int index)
    {
        FragmentTransaction ft = fm.beginTransaction();
        hideFragments(ft);
        switch(index)
        {
            case 1:
                // First call: nothing exists yet, so the home fragment is created and added; later
                // calls only show it again.
                if(homePageFragment != null)
                {
                    ft.show(homePageFragment);
                }
                else
                {
                    homePageFragment =new HomePageFragment();
                    ft.add(R.id.mainFragment, homePageFragment);
                }
                break;
            case 2:
                if(gpsFragment != null)
                {
                    ft.show(gpsFragment);
                }
                else
                {
                    gpsFragment = new GPSFragment();
                    ft.add(R.id.mainFragment, gpsFragment);
                }
                break;
            case 3:
                if(hardWareFragment != null)
                {
                    ft.show(hardWareFragment);
                }
                else
                {
                    hardWareFragment = new HardWareFragment();
                    ft.add(R.id.mainFragment, hardWareFragment);
                }
                break;
            default:
                break;
        }
        ft.commit();
    }

    /**
     * Skips fragments not yet created, so it is safe to call before all three exist.
     */
    public void hideFragments(FragmentTransaction ft)
    {
        if(homePageFragment != null)
        {
            ft.hide(homePageFragment);
        }
        if(gpsFragment != null)
        {
            ft.hide(gpsFragment);
        }
        if(hardWareFragment != null)
        {
            ft.hide(hardWareFragment);
        }
    }

    //注销清除SharedPreferences
    public void clear()
    {
        sharedpreferences = getSharedPreferences("miaoyi",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.clear();
        editor.commit();
        
        sharedpreferences = getSharedPreferences("cookie",Context.MODE_PRIVATE);
        SharedPreferences.Editor editorck = sharedpreferences.edit();
        editorck.clear();
        editorck.commit();
    }
    
    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }


    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate, so the receiver stops when the activity is
        // destroyed.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Registers a receiver at system-high priority for MESSAGE_RECEIVED_ACTION; it stays
     * registered until onDestroy.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a "message : text" line and adds an "extras : text" line only when extras are
            // non-empty, then passes the text to setCostomMsg.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                }
                setCostomMsg(showMsg.toString());
            }
        }
    }

    private void setCostomMsg(String msg){
    }

    
}
