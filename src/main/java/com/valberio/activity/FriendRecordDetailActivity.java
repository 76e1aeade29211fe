/*
 * Shows one record of a relative. The relative's name, gender and photo come from the intent,
 * while blood, analysis and suggestion text come from a detail request. onCreate wires the back
 * button, then initView reads the "id" and "friend" extras and fills the header views. getRecord
 * then starts a background HTTP thread, whose reply returns through handler to recordJson.
 * recordJson walks the reply with a strictly ordered JsonReader, writing three fields straight
 * into text views and filling user from the "user" object. An empty reply or a parse error leaves
 * the server-filled views as they were and shows a toast.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.BLImages;
import com.valberio.bean.Relatives;
import com.valberio.bean.User;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;

/***
 * 亲友病历详细界面
 */
public class FriendRecordDetailActivity extends Activity implements View.OnClickListener {
    private ImageView iv_back;
    /**
     * Record id taken from the list screen's "id" extra and sent as id in the detail request.
     */
    private int id;
    /**
     * Filled from the reply's "user" object when that object is not null.
     */
    private User user;
    private TextView tv_blood;
    private TextView tv_fenxi;
    private TextView tv_jianyi;
    private Relatives relatives;
    public SharedPreferences sharedpreferences;
    private TextView tv_name;
    private TextView tv_sex;
    private TextView tv_birthday;
    private TextView tv_age;
    private CircleImageView civ;
    private String photo;
    /**
     * Gender label: "男" for gender "1" and "女" for "2". Any other value leaves it null, which
     * TextView shows as empty text.
     */
    private String sex;
    private String name;
    private String birthday;
    private ImageLoader imageloader = ImageLoader.getInstance();
    /**
     * Created with the activity on the main thread, so recordJson may set views directly. It only
     * acts on what 1, the value getRecord passes to the thread. An empty reply just shows a toast,
     * with no retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String result = msg.obj.toString();

                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
                } else {
                    recordJson(result);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendrecorddetail);
        back();
        initView();
        // getRecord needs relatives and id, both of which initView sets.
        getRecord();
    }

    private void back() {
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        Intent intent = getIntent();
        // The intent must carry extras. The list screen puts "id" there as an int.
        id = intent.getExtras().getInt("id");
        relatives = (Relatives) intent.getSerializableExtra("friend");
        sharedpreferences = getSharedPreferences("miaoyi", Activity.MODE_PRIVATE);
        // Name and photo come from the intent, not from the reply, so they show even when the
        // detail request fails.
        name = relatives.getName();
        photo = relatives.getIconurl();
        // equals is called on getGender, so the "friend" extra must carry a non-null gender.
        if (relatives.getGender().equals("1")) {
            sex = "男";
        } else if (relatives.getGender().equals("2")) {
            sex = "女";
        }

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_blood = (TextView) findViewById(R.id.tv_blood);
        tv_fenxi = (TextView) findViewById(R.id.tv_fenxi);
        tv_jianyi = (TextView) findViewById(R.id.tv_jianyi);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        civ = (CircleImageView) findViewById(R.id.civ);

        tv_name.setText(name);
        tv_sex.setText(sex);
        tv_birthday.setText(birthday);
        // Only a non-null icon URL is loaded. The placeholder shows while loading and on failure,
        // and the image is also cached on disk.
        if (photo != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.userphoto)
                    .showImageOnFail(R.drawable.userphoto).cacheOnDisk(true)
                    .build();
            // displayImage needs the shared ImageLoader instance to be initialised first, so it is
            // given the default configuration just before use.
            imageloader.init(ImageLoaderConfiguration
                    .createDefault(FriendRecordDetailActivity.this));
            imageloader.displayImage(photo, civ, options);
        }
    }

    /**
     * Expects "result", then "detail", with detail holding illnessHistory, user, hospital and
     * images in that order. Most tests below call nextName inside the if itself, so every test
     * consumes one key. The keys must therefore arrive exactly in the order of the tests, and each
     * value must be read or skipped before the next test.
     */
    public void recordJson(String result) {
        try {
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("result".equals(name)) {
                    reader.beginObject();
                    // Each pass prints resCode and then errMsg to standard output. Neither value
                    // controls anything here, so a non-200 code still goes on to parse detail.
                    while (reader.hasNext()) {
                        // 响应编码
                        if (reader.nextName().equals("resCode")) {
                            System.out.println(reader.nextString());
                        }
                        // "错误消息信息"
                        if (reader.nextName().equals("errMsg")) {
                            System.out.println(reader.nextString());
                        }

                    }
                    reader.endObject();
                }
                // detail is taken with a fresh nextName in the same pass, so it must come directly
                // after the result object.
                if (reader.nextName().equals("detail")) {
                    // 进入详情
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if ("illnessHistory".equals(reader.nextName())) {
                            reader.beginObject();
                            // One pass reads all sixteen keys in this fixed order. Only blood,
                            // analyzed and suggest reach the views (tv_blood, tv_fenxi and
                            // tv_jianyi), and a JSON null leaves that view's text unchanged.
                            while (reader.hasNext()) {
                                if (reader.nextName().equals("id")) {
                                    reader.skipValue();
                                }
                                if (reader.nextName().equals("user_id")) {
                                    reader.skipValue();
                                }
                                if (reader.nextName().equals("title")) {
                                    reader.skipValue();
                                }
                                if (reader.nextName().equals("create_time")) {
                                    reader.skipValue();
                                }
                                if (reader.nextName().equals("blood")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        tv_blood.setText(reader.nextString());
                                    }
                                }
                                if (reader.nextName().equals("analyzed")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        tv_fenxi.setText(reader.nextString());
                                    }
                                }
                                if ("suggest".equals(reader.nextName())) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        tv_jianyi.setText(reader.nextString());
                                    }
                                }
                                if ("last_update".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("hospital_id".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("contact".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("description".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("result".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("status".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("patient".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("birthday".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                                if ("gender".equals(reader.nextName())) {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        // A null user is skipped and leaves the user field as it was. hospital and
                        // images are only read inside this branch, that is, when the key after
                        // illnessHistory is user.
                        if ("user".equals(reader.nextName())) {
                            if (reader.peek() != JsonToken.NULL) {
                                reader.beginObject();
                                user = new User();
                                // The thirteen user keys are read in this fixed order. id, loginid
                                // and gender use nextInt, so a non-numeric value there ends the
                                // whole parse through NumberFormatException.
                                while (reader.hasNext()) {
                                    if ("id".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setId(reader.nextInt());
                                        }
                                    }
                                    if ("name".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setName(reader.nextString());
                                        }
                                    }
                                    if ("loginid".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setLoginid(reader.nextInt());
                                        }
                                    }
                                    if ("idcard".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setIdcard(reader.nextString());
                                        }
                                    }
                                    if ("mobile".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setMobile(reader.nextString());
                                        }
                                    }
                                    if ("gender".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setGender(reader.nextInt());
                                        }
                                    }
                                    if ("intro".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setIntro(reader.nextString());
                                        }
                                    }
                                    if ("birthday".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setBirthday(reader.nextString());
                                        }
                                    }
                                    if ("email".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setEmail(reader.nextString());
                                        }
                                    }
                                    if ("photo".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setPhoto(reader.nextString());
                                        }
                                    }
                                    if ("token".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            user.setToken(reader.nextString());
                                        }
                                    }
                                    // jpushRegID and deviceType are consumed in both branches and
                                    // not stored.
                                    if ("jpushRegID".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    if ("deviceType".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }

                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }

                            if ("hospital".equals(reader.nextName())) {
                                reader.skipValue();
                            }
                            // 图片列表
                            if ("images".equals(reader.nextName())) {
                                reader.beginArray();
                                // Each image object is read key by key with nextString, which also
                                // accepts numbers. The BLImages made for a key lives only for that
                                // key, so the effect of this loop is to move the reader past the
                                // array.
                                while (reader.hasNext()) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String nextName = reader.nextName();
                                        BLImages img = new BLImages();
                                        if (nextName.equals("id")) {
                                            img.setId(reader.nextString());
                                        } else if (nextName.equals("type")) {
                                            img.setType(reader.nextString());
                                        } else if (nextName.equals("innertype")) {
                                            img.setInnertype(reader.nextString());
                                        } else if (nextName.equals("for_id")) {
                                            img.setFor_id(reader.nextString());
                                        } else if (nextName.equals("sequence")) {
                                            img.setSequence(reader.nextString());
                                        } else if (nextName.equals("url")) {
                                            img.setUrl(reader.nextString());
                                        }
                                    }
                                    reader.endObject();
                                }
                                reader.endArray();
                            }

                        }
                    }

                }
            }
            reader.endObject();
            reader.close();

        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            // Parsing stops at the first error. Views already set earlier in the same pass keep
            // their new text.
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * 获取病历详情
     */
    public void getRecord() {
        // userid is the relative's id, and id is the record chosen on the list screen.
        String url = "http://api.clinic.example:7777/illness/history/detail?userid=" + relatives.getId() + "&id=" + id;
        HttpURLConnectionThread thread = new HttpURLConnectionThread(this, handler, url, 1);
        // The thread reports back through handler with what 1, and the reply is parsed on the main
        // thread.
        thread.start();
    }

    @Override
    public void onClick(View v) {
        // When this activity receives a click, only the back image id is acted on, and it finishes
        // the screen like the listener set in back.
        switch (v.getId()) {
            // 返回
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }
}
