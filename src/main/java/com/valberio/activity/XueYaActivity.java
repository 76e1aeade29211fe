/*
 * Lets the user enter three readings for a record type named in the starting Intent, and posts
 * them to a server. On creation the activity fetches that type's record list, and getRecordJson
 * turns the reply into UserRecordTypeItem objects whose numeric ids it collects in recordId.
 * Pressing commit copies the three fields into valueList, and setRecord pairs each id with the
 * value at the same index in a JSON array sent on a background thread. Both replies come back
 * through one Handler, keyed by what 1 (list) or 2 (submit), and a submit reply whose status is
 * "ok" closes the screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.UserRecordTypeItem;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.thread.JsonArrayThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XueYaActivity extends Activity {
    private TextView tv_title;
    private EditText et_gaoya,et_diya,et_maibo,et_type;
    private Button btn_commit;
    private String id,type;
    /**
     * Items parsed from the list reply, in reply order; getRecordJson appends to it and getJson
     * reads it to rebuild recordId.
     */
    private List<UserRecordTypeItem> typeItemList = new ArrayList<UserRecordTypeItem>();
    /**
     * Numeric ids taken from typeItemList in the same order; setRecord sends one entry per id and
     * refuses to send while this list is empty.
     */
    private List<Integer> recordId = new ArrayList<Integer>();
    /**
     * The entered strings, index-aligned with recordId, so valueList.get(i) is sent together with
     * recordId.get(i).
     */
    private List<String> valueList = new ArrayList<String>();

    /**
     * Created while the activity is constructed, so both parsers, the toasts and finish() run on
     * that thread rather than on the network threads; msg.obj is read with toString(), so every
     * message must carry a non-null object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = msg.obj.toString();
            // what 1 is the code getRecordId passes with the list request; an empty body counts as
            // a network failure and nothing is parsed.
            if (msg.what == 1) {
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(),"加载失败，请检查网络状态...");
                } else {
                    getRecordJson(result);
                }
            }
            // what 2 is the code setRecord passes with the submission, so that reply goes to
            // getJson.
            if (msg.what == 2) {
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(),"加载失败，请检查网络状态...");
                } else {
                    getJson(result);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before back() and initView() look up views, or findViewById would
        // find nothing.
        setContentView(R.layout.activity_xueya);
        back();
        initView();
    }

    private void back() {
        ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the fields and the commit button, then starts the list request; the Intent must carry
     * extras, because getExtras() is dereferenced directly.
     */
    public void initView(){
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_gaoya = (EditText) findViewById(R.id.et_gaoya);
        et_diya = (EditText) findViewById(R.id.et_diya);
        et_maibo = (EditText) findViewById(R.id.et_maibo);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // This id becomes the typeid query parameter of the list request.
        id = bundle.getString("id");
        type = bundle.getString("type");
        tv_title.setText(type);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when all three fields are non-empty is anything sent; otherwise a toast
                // asks for complete data.
                if(!TextUtils.isEmpty(et_gaoya.getText().toString())&&!TextUtils.isEmpty(et_diya.getText()
                        .toString())&&!TextUtils.isEmpty(et_maibo.getText().toString())){
                    // drop values from an earlier, failed submission
                    valueList.clear();
                    // Order matters: index 0 is et_gaoya, 1 is et_diya and 2 is et_maibo, matched
                    // by position with the first three ids in recordId.
                    valueList.add(et_gaoya.getText().toString());
                    valueList.add(et_diya.getText().toString());
                    valueList.add(et_maibo.getText().toString());
                    setRecord();
                }else{
                    Utils.showToast(getApplicationContext(),"请填写完整的数据！");
                }
            }
        });
        // Called last, so the request starts after the button is wired; a press before the reply
        // arrives is stopped by the empty check in setRecord.
        getRecordId();
    }

    /**
     * Handles the submit reply, expected as a result object followed by a status string, e.g.
     * {"result":{"resCode":0,"errMsg":null},"status":"ok"}. The result values are skipped, "ok"
     * shows a success toast and finishes the activity, and any other status shows a server-error
     * toast and keeps the screen open.
     */
    public void getJson(String result){
        try{
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while(reader.hasNext()){
                String name = reader.nextName();
                // Inside result, resCode and errMsg are read as a pair on each pass and their
                // values skipped, so neither affects the outcome.
                if("result".equals(name)){
                    reader.beginObject();
                    while(reader.hasNext()){
                        if("resCode".equals(reader.nextName())){
                            reader.skipValue();
                        }
                        if("errMsg".equals(reader.nextName())){
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                // The status key is read straight after the result object, so the reply must list
                // result first and status second.
                if(reader.nextName().equals("status")){
                    String status = reader.nextString();
                    if( "ok".equals(status) ){
                        Utils.showToast(getApplicationContext(),"数据提交成功！");
                        // The activity closes only once the server confirms; any other status
                        // leaves the entered values in place for another try.
                        finish();
                    }else{
                        Utils.showToast(getApplicationContext(),"服务器错误！");
                    }
                }
            }
            reader.endObject();
            reader.close();
            // Rebuilt from typeItemList, so after a rejected submit it still holds one id per
            // parsed item, in list order.
            recordId.clear();
            for(int i=0;i<typeItemList.size();i++){
                recordId.add(Integer.parseInt(typeItemList.get(i).getId()));
            }
        }catch (NumberFormatException | Resources.NotFoundException | IOException e){
            // NumberFormatException comes from a non-numeric item id and IOException includes
            // malformed JSON; both end in the same server-error toast.
            Utils.showToast(getApplicationContext(),"服务器错误");
        }
    }

    /**
     * Handles the list reply, expected as a result object followed by a list array of flat
     * objects. Each object becomes one UserRecordTypeItem with string fields set from matching
     * keys, and every id is then parsed into recordId. For example
     * "list":[{"id":"11","value":"120"},{"id":"12"}] adds two items and appends 11 and 12.
     */
    public void getRecordJson(String result){
        try{
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while(reader.hasNext()){
                String name = reader.nextName();
                if("result".equals(name)){
                    reader.beginObject();
                    while(reader.hasNext()){
                        if("resCode".equals(reader.nextName())){
                            reader.skipValue();
                        }
                        if("errMsg".equals(reader.nextName())){
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                if(reader.nextName().equals("list")){
                    reader.beginArray();
                    while(reader.hasNext()){
                        reader.beginObject();
                        UserRecordTypeItem utype = new UserRecordTypeItem();
                        while(reader.hasNext()){
                            name = reader.nextName();

                            if("id".equals(name)){
                                // A JSON null is skipped and the field left unset, since
                                // nextString would reject a null token.
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setId(reader.nextString());
                                }
                            }else if("userid".equals(name)){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setUserid(reader.nextString());
                                }
                            }else if("typename".equals(name)){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setTypename(reader.nextString());
                                }
                            }else if("name".equals(name)){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setName(reader.nextString());
                                }
                            }else if("unit".equals(name)){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setUnit(reader.nextString());
                                }
                            }else if(name.equals("date")){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setDate(reader.nextString());
                                }
                            }else if(name.equals("value")){
                                if(reader.peek() == JsonToken.NULL){
                                    reader.skipValue();
                                }else{
                                    utype.setValue(reader.nextString());
                                }
                            }
                        }
                        // Added only after its whole object is read, so items keep the server's
                        // list order.
                        typeItemList.add(utype);
                        reader.endObject();
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
            reader.close();
            // Appended in list order, the order setRecord uses to pair ids with the entered
            // values.
            for(int i=0;i<typeItemList.size();i++){
                recordId.add(Integer.parseInt(typeItemList.get(i).getId()));
            }
        }catch (NumberFormatException | Resources.NotFoundException | IOException e){
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * Passes handler and code 1, the code the handler routes to getRecordJson.
     */
    public void getRecordId(){
        String urlString = "http://api.healthrecords.example:7777/userrecord/list?typeid="+id;
        new HttpURLConnectionThread(this, handler, urlString, 1).start();
    }

    /**
     * Builds one JSON object per record id, holding that id, the entered value at the same index
     * and a timestamp shared by all entries. With recordId [11, 12, 13] and values "120", "80",
     * "70" it sends three objects, the first {"recordid":11,"value":"120","date":d}.
     */
    public void setRecord(){
        if(recordId.isEmpty()){// 记录id还没有取到
            Utils.showToast(getApplicationContext(),"加载失败，请检查网络状态...");
            return;
        }
        try{
            String urlJson = "http://api.healthrecords.example:7777/userrecord/create";
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            // The pattern gives local time to the second and is applied once, so every entry
            // carries the identical date string.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sDateFormat.format(new Date());
            for(int i = 0; i<recordId.size(); i++){
                int recordid = recordId.get(i);
                object = new JSONObject();
                object.put("recordid", recordid);
                object.put("value", valueList.get(i));
                object.put("date", date);
                array.put(object);
            }
            // Code 2 routes the server's reply to getJson through handler.
            new JsonArrayThread(this,handler,urlJson,array,2).start();
        }catch (JSONException e){
            // A failure while building the array is reported with the same server-error toast, and
            // nothing is sent.
            Utils.showToast(getApplicationContext(),"服务器错误");
        }
    }
}
