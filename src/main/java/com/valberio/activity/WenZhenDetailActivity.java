/*
 * Fetches one consultation purchase record by the id in the launching intent and shows the
 * doctor's name, department, title, hospital, reply, comment and avatar. onCreate wires the back
 * button, then initView reads the id, binds the views and calls initData, which starts
 * HttpURLConnectionThread. The thread posts its result as message 1 to the handler. On the main
 * thread the handler passes the result to getJson, which fills doctor and then calls next to copy
 * it into the views. An empty result only shows a network toast.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.WenZhenDoctor;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;

public class WenZhenDetailActivity extends Activity {
    private TextView tv_name, tv_ke, tv_zhiwei, tv_hospital, tv_liuyan, tv_result;
    /**
     * Read from the launching intent's id extra and sent as the id query parameter.
     */
    private int doctorId;
    private CircleImageView civ_head;
    private ImageLoader imageloader = ImageLoader.getInstance();
    /**
     * Created fresh when a purchase object is parsed and null before that; next reads it.
     */
    private WenZhenDoctor doctor;

    /**
     * 子线程不能做UI操作，设置值就是一个UI操作，所以必须有也给handler，来传递数据，让主线程完成操作
     */
    private Handler handler = new Handler() {
        // what 1 matches the code passed in initData; an empty result means the request failed,
        // and no parsing happens.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();
                    if (result.equals("")) {
                        Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
                    } else {
                        getJson(result);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wenzhendetail);
        // initView sends the request, so the views are found before a response can reach getJson.
        back();
        initView();
    }

    public void initView() {
        Intent intent = getIntent();
        // getInt returns 0 when the bundle holds no id key.
        doctorId = intent.getExtras().getInt("id");
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_ke = (TextView) findViewById(R.id.tv_ke);
        tv_zhiwei = (TextView) findViewById(R.id.tv_zhiwei);
        tv_hospital = (TextView) findViewById(R.id.tv_hospital);
        civ_head = (CircleImageView) findViewById(R.id.civ_head);
        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_liuyan = (TextView) findViewById(R.id.tv_liuyan);
        initData();
    }

    /**
     * 返回键
     */
    private void back() {
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WenZhenDetailActivity.this.finish();
            }
        });
    }


    /**
     * Streams the detail response: the result block is read and its values skipped, then each
     * field of purchase is matched by name into doctor. The top-level checks each read a new name,
     * so result must come before purchase, and inside result resCode must come before errMsg. On
     * success it hands off to next; on the caught exceptions it shows a server error toast
     * instead.
     */
    public void getJson(String result) {
        try {
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while (reader.hasNext()) {
                if ("result".equals(reader.nextName())) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("resCode")) {
                            reader.skipValue();
                        }
                        if (reader.nextName().equals("errMsg")) {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                if (reader.nextName().equals("purchase")) {
                    reader.beginObject();
                    doctor = new WenZhenDoctor();
                    while (reader.hasNext()) {
                        // The name is read once and tested by each branch, so the known purchase
                        // fields may arrive in any order.
                        String name = reader.nextName();
                        if (name.equals("id")) {
                            // A JSON null is skipped so the field keeps its default.
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                // Ids are kept as strings; nextString also returns the text of a
                                // numeric token.
                                doctor.setId(reader.nextString());
                            }
                        } else if (name.equals("ih_ids")) {
                            reader.skipValue();
                        } else if (name.equals("user_id")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setUser_id(reader.nextString());
                            }
                        } else if (name.equals("doc_id")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setDoc_id(reader.nextString());
                            }
                        } else if (name.equals("comment")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setComment(reader.nextString());
                            }
                        } else if (name.equals("purchasedate")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setPurchasedate(reader.nextString());
                            }
                        } else if (name.equals("reply")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setReply(reader.nextString());
                            }
                        } else if (name.equals("replydate")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setReplydate(reader.nextString());
                            }
                        } else if (name.equals("docicourl")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setDocicourl(reader.nextString());
                            }
                        } else if (name.equals("docdepart")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setDocdepart(reader.nextString());
                            }
                        } else if (name.equals("doctitle")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setDoctitle(reader.nextString());
                            }
                        } else if (name.equals("docname")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setDocname(reader.nextString());
                            }
                        } else if (name.equals("hospitalname")) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else {
                                doctor.setHospitalname(reader.nextString());
                            }
                        }
                    }
                    reader.endObject();
                }
            }
            reader.endObject();
            reader.close();
            // next runs only after the whole object has been read and the reader closed.
            next();
        } catch (NumberFormatException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (Resources.NotFoundException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * Copies doctor's text fields into the views and loads the avatar URL, showing loadfail while
     * loading and on failure, with disk caching on.
     */
    private void next() {
        tv_name.setText(doctor.getDocname());
        tv_ke.setText(doctor.getDocdepart());
        tv_zhiwei.setText(doctor.getDoctitle());
        tv_hospital.setText(doctor.getHospitalname());
        tv_result.setText(doctor.getReply());
        tv_liuyan.setText(doctor.getComment());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadfail).showImageOnFail(R.drawable.loadfail)
                .cacheOnDisk(true).build();
        // ImageLoader needs init before displayImage, so a default configuration built from this
        // activity is used.
        imageloader.init(ImageLoaderConfiguration.createDefault(this));
        imageloader.displayImage(doctor.getDocicourl(), civ_head, options);
    }

    /**
     * 获得问诊详情
     */
    public void initData() {
        // The id is the only query parameter.
        String url = "http://api.health.example:7777/purchase/detail" + "?id=" + doctorId;
        // The thread posts its result to handler as message 1, which is handled on the main
        // thread.
        HttpURLConnectionThread httpURLConnectionThread = new HttpURLConnectionThread(this, handler, url, 1);
        httpURLConnectionThread.start();
    }
}
