/*
 * Shows illness history records in a pull-to-refresh list, lets the user tick several of them, and
 * passes the ticked record ids to HospitalActivity when the finish button is pressed. onCreate
 * binds the views and requests the first page. HttpURLConnectionThread posts each response as
 * message 1 to the handler, which on the main thread parses it into list and rebuilds the adapter.
 * Paging state lives in start and count: each request advances start by count, and a failed
 * response rolls it back. Pulling either way runs LoadaDataThread, which asks for the next page
 * only if the last parse saw a success code.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.adapter.RecordChooseAdapter;
import com.valberio.bean.Record;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 *这个界面为选择专家会诊
 */
public class WenZhenChooseActivity extends Activity implements AdapterView.OnItemClickListener {
    public SharedPreferences sharedpreferences;
    private PullToRefreshListView lv_record;
    static HashMap<Integer, Boolean> isSelected;
    private TextView tv_title, tv_time, tv_finish;
    private ImageView iv_back;
    private int user_id;
    /**
     * Ids of the records currently ticked, in the order they were ticked; the whole list is sent
     * as the list_id extra.
     */
    private ArrayList<Integer> list_id = new ArrayList<Integer>();
    /**
     * Set by recordJson to success when resCode is 200 and to error otherwise; it stays null until
     * a response has parsed, which LoadaDataThread treats as error.
     */
    private String updateResult;
    /**
     * Grows across pages: every parsed record is appended, and the adapter is rebuilt over the
     * whole list after each page.
     */
    private List<Record> list = new ArrayList<Record>();
    /**
     * Offset of the next page to request; getRecord adds count after sending, so with count 10 the
     * requests go start=0, 10, 20 and so on.
     */
    private int start = 0;
    private int count = 10;
    private RecordChooseAdapter adapter;
    private int position;//用来记录每次下拉刷新后listview的位置


    /**
     * Runs on the main thread, so parsing and adapter changes happen there; what 1 is the code
     * passed to HttpURLConnectionThread in getRecord.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();
                    // An empty string marks a failed request; e.g. a request sent at start 0 has
                    // already moved start to 10, and subtracting count puts it back to 0.
                    if (result.equals("")) {
                        Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
                        start -= count;// 这一页没有取到，下次重新请求
                    } else {
                        recordJson(result);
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
        setContentView(R.layout.activity_wenzhenchoose);
        initView();
        // initView must run first so lv_record and its listeners exist before any response can
        // reach recordJson.
        getRecord();
    }

    /**
     * 返回键
     */
    private void back() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WenZhenChooseActivity.this.finish();
            }
        });
    }

    public void initView() {
        back();
        sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
        // The id is read from the private preferences file, with -1 when no id is stored.
        user_id = sharedpreferences.getInt("id", -1);

        lv_record = (PullToRefreshListView) findViewById(R.id.lv_record);
        tv_finish = (TextView) findViewById(R.id.tv_finish);
        // The activity itself handles item clicks through onItemClick.
        lv_record.setOnItemClickListener(this);
        initPull();
        location();
        //完成按钮
        /**
         *
         * intent传的值是一个arrayList集合，包括着所问诊的id
         *
         */
        tv_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WenZhenChooseActivity.this, HospitalActivity.class);
                // The ids are those ticked at the moment of the click.
                intent.putIntegerArrayListExtra("list_id", list_id);
                startActivity(intent);
            }
        });
    }

    /**
     * 滚动刷新后listview的位置不会变
     */
    private void location() {
        lv_record.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is recorded, so position holds where scrolling stopped;
                // recordJson restores it after rebinding the adapter.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //当停止滚动时记录参照view
                    ListView lv = lv_record.getRefreshableView();
                    position = lv.getFirstVisiblePosition();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    private void initPull() {
        lv_record = (PullToRefreshListView) findViewById(R.id.lv_record);
        // Both modes are enabled, so pulling down and pulling up each fire the listener set in
        // updataData; the two proxies give the header and the footer their own labels.
        lv_record.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = lv_record.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("放开刷新...");
        ILoadingLayout endLabels = lv_record.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开加载...");
    }

    /**
     * Parses one page with the streaming JsonReader, appends each record to list, then rebuilds
     * the adapter, sets the refresh listener and scrolls back to position. Each check calls
     * nextName anew, so the keys must arrive in the order the checks are written. Inside a record
     * only id, user_id, title and create_time are kept; the rest are skipped. On the caught
     * exceptions it shows a server error toast, and records added before the failure stay in list.
     */
    private void recordJson(String result) {
        try {
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while (reader.hasNext()) {
                if ("result".equals(reader.nextName())) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("resCode")) {
                            // nextString also returns the text of a numeric token, so resCode 200
                            // counts as success whether it is sent as a number or a string.
                            if ("200".equals(reader.nextString())) {
                                updateResult = "success";
                            } else {
                                updateResult = "error";
                            }
                        }
                        if (reader.nextName().equals("errMsg")) {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }

                if ("list".equals(reader.nextName())) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Record record = new Record();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("id".equals(reader.nextName())) {
                                // A JSON null is skipped and leaves the Record field at its
                                // default.
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setId(reader.nextInt());
                                }
                            }
                            if ("user_id".equals(reader.nextName())) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setUser_id(reader.nextInt());
                                }
                            }
                            if ("title".equals(reader.nextName())) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setTitle(reader.nextString());
                                }
                            }
                            if ("create_time".equals(reader.nextName())) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setTime(reader.nextString());
                                }
                            }

                            if ("blood".equals(reader.nextName())) {
                                reader.skipValue();
                            }
                            if ("analyzed".equals(reader.nextName())) {
                                reader.skipValue();
                            }
                            if ("suggest".equals(reader.nextName())) {
                                reader.skipValue();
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
                            if ("illness".equals(reader.nextName())) {
                                reader.skipValue();
                            }
                        }
                        // The record is appended even if some of its fields were null.
                        list.add(record);
                        reader.endObject();
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
            reader.close();
            // Each page gets a new adapter over the whole accumulated list, replacing the previous
            // one.
            adapter = new RecordChooseAdapter(list, this);
            lv_record.setAdapter(adapter);
            // The refresh listener is first set here, so no pull handler exists until a page has
            // parsed.
            updataData();//刷新
            ListView lv = lv_record.getRefreshableView();//滚动刷新后，listview的位置
            lv.setSelection(position);

        } catch (NumberFormatException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (Resources.NotFoundException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }
    }

    /**
     * 获得记录
     */
    public void getRecord() {
        // The query asks for count records starting at offset start.
        String url = "http://ios.health.example:7777/illness/history/list" + "?start=" + start + "&limit=" + count;
        HttpURLConnectionThread httpURLConnectionThread = new HttpURLConnectionThread(this, handler, url, 1);
        httpURLConnectionThread.start();
        // start moves on as soon as the request is sent, before any response; the handler undoes
        // this on failure.
        start += count;
    }

    /**
     * Each call installs a new listener. Both directions run the same task, so pulling down also
     * loads the next page rather than reloading from offset 0.
     */
    public void updataData() {
        lv_record.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new LoadaDataThread().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new LoadaDataThread().execute();
            }
        });
    }

    /**
     * Item点击获取相应地位置，判断是否选中
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        // The ViewHolder stored in the row's tag gives direct access to its checkbox.
        RecordChooseAdapter.ViewHolder holder = (RecordChooseAdapter.ViewHolder) view.getTag();
        holder.cb.toggle();
        // The position is shifted down by one to index the adapter's map and list; e.g. a click at
        // position 3 toggles list entry 2.
        RecordChooseAdapter.getIsSelected().put(position - 1, holder.cb.isChecked());

        /**
         * 如果这个实例各项的状态为我们选中的话，他就会被看成是我们选中的
         */
        if (holder.cb.isChecked()) {
            list_id.add(list.get(position - 1).getId());
        } else {
            // Unticking removes entries whose id matches, comparing the unboxed Integer with the
            // record's id.
            for (int i = 0; i < list_id.size(); i++) {
                if (list_id.get(i) == list.get(position - 1).getId()) {
                    list_id.remove(i);
                }
            }
        }
    }

    /**
     * The background step only reads updateResult from the last parsed page. onPostExecute, on the
     * main thread, requests the next page on success and ends the refresh animation in both
     * branches.
     */
    class LoadaDataThread extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            if ("success".equals(updateResult)) {
                return "success";
            } else {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("success".equals(result)) {
                getRecord();
                // This runs before the new page arrives; its rows appear when recordJson rebuilds
                // the adapter.
                adapter.notifyDataSetChanged();
                lv_record.onRefreshComplete();
            } else {
                Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
                lv_record.onRefreshComplete();
            }
        }

    }
}
