/*
 * Shows a relative's medical-record list one page at a time from a paging HTTP endpoint. onCreate
 * reads the relative passed in the "friend" extra, sets up the pull-to-refresh list and calls
 * getRecord. getRecord starts a background HTTP thread and advances the start offset. The reply
 * comes back through handler, which either rolls the offset back or hands the JSON to recordJson.
 * recordJson appends the page to list, rebuilds the adapter and the parallel list_id, installs the
 * refresh listener and restores the saved scroll position. Pulling either end runs
 * LoadaDataThread, which asks for the next page only if the last parsed reply reported success.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.Record;
import com.valberio.bean.Relatives;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/***
 * 亲友病历列表
 *
 */
public class FriendRecordActivity extends Activity implements AdapterView.OnItemClickListener {
    private ImageView iv_back;
    private PullToRefreshListView lv_record;
    /**
     * Ids of the rows in list, index for index. It is rebuilt after every parsed page so
     * onItemClick can map a tapped row to its record id.
     */
    private List<Integer> list_id = new ArrayList<Integer>();
    /**
     * All records loaded so far. Each page is appended and the list is never cleared, and
     * MyAdapter is built on this same list object.
     */
    private List<Record> list = new ArrayList<Record>();
    private MyAdapter adapter;
    /**
     * Offset of the next page to request. getRecord adds count after starting a request, and
     * handler subtracts it again on an empty reply. With count 7 the requests use 0, 7, 14, and a
     * failed request at 7 leaves start at 7 so the same page is asked for next time.
     */
    private int start = 0;
    private int count = 7;
    public SharedPreferences sharedpreferences;
    private int user_id;
    private TextView tv_title;
    /**
     * First visible row, saved by location whenever scrolling stops. recordJson uses it to put the
     * list back in place after it swaps in a new adapter.
     */
    private int position;
    private TextView tv_time;
    /**
     * Set by recordJson from resCode: "success" for "200", otherwise "error". It stays null until
     * a reply has been parsed, and LoadaDataThread treats null like an error.
     */
    private String updateResult;
    private Relatives relatives;
    /**
     * Created with the activity on the main thread, so replies posted by the HTTP thread are
     * handled where the views may be touched. It only acts on messages whose what is 1, the same
     * value getRecord passes to HttpURLConnectionThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String result = msg.obj.toString();

                // An empty reply counts as a failed load. In that case nothing is parsed and the
                // list stays as it was.
                if (result.equals("")) {
                    Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
                    start = start - count;// 这一页没有取到，下次重新请求
                } else {
                    recordJson(result);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initView();
        // The first page is requested only after initView, because getRecord reads relatives,
        // which initView sets from the intent.
        getRecord();
    }

    private void back() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initView() {
        back();
        // The activity must be started with a Relatives under "friend". Its id is the userid of
        // every list request, and it is forwarded unchanged to the detail screen.
        relatives = (Relatives) getIntent().getSerializableExtra("friend");
        sharedpreferences = getSharedPreferences("miaoyi", Activity.MODE_PRIVATE);
        // Defaults to -1 when no id is stored. The list requests use the relative's id, not this
        // value.
        user_id = sharedpreferences.getInt("id", -1);

        lv_record = (PullToRefreshListView) findViewById(R.id.lv_record);
        lv_record.setOnItemClickListener(this);
        initPull();
        location();
    }

    /***
     * 保持位置
     */
    private void location() {
        // setAdapter in recordJson returns the list to the top. The row saved here on each idle
        // scroll state is what setSelection restores after a new page arrives.
        lv_record.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    position = lv_record.getRefreshableView().getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initPull() {
        // Mode BOTH enables both the pull-down header and the pull-up footer. Both ends are
        // handled by the same listener set in updataData.
        lv_record = (PullToRefreshListView) findViewById(R.id.lv_record);
        lv_record.setOnItemClickListener(this);
        //设置刷新模式
        lv_record.setMode(PullToRefreshBase.Mode.BOTH);
        //设置下拉刷新文本
        ILoadingLayout startLabels = lv_record.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("放开刷新...");
        //设置上拉刷新文本
        ILoadingLayout endLabels = lv_record.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开加载...");
    }


    /**
     * 列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 belongs to the list's pull-to-refresh header row, so one is subtracted to
        // index list_id, where list_id[i] is the id of list[i].
        int detailId = list_id.get(position - 1);
        Intent intent = new Intent(this, FriendRecordDetailActivity.class);
        // The detail screen reads this as an int "id" and reads the relative back from "friend".
        intent.putExtra("id", detailId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("friend", relatives);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Expects a top-level object with "result" followed by "list". JsonReader is strictly
     * sequential, so each name taken with nextName must have its value read or skipped before the
     * next name is taken.
     */
    private void recordJson(String result) {
        try {

            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("result".equals(name)) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Each pass reads resCode and then errMsg with two nextName calls. The
                        // result object is therefore expected to hold exactly these two keys, in
                        // this order.
                        if (reader.nextName().equals("resCode")) {
                            String resCode = reader.nextString();
                            if ("200".equals(resCode)) {
                                updateResult = "success";
                            } else {
                                updateResult = "error";
                            }
                        }
                        // "错误消息信息"
                        if (reader.nextName().equals("errMsg")) {
                            reader.skipValue();
                        }

                    }
                    reader.endObject();
                }
                // "list" is taken with a second nextName in the same pass, so it must come
                // directly after the result object.
                if ("list".equals(reader.nextName())) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Record record = new Record();
                        reader.beginObject();
                        // Every key of a record must hit one of the branches below so that its
                        // value is consumed. Only id, user_id, title and create_time are kept, and
                        // a JSON null leaves that Record field unset.
                        while (reader.hasNext()) {
                            String nextName = reader.nextName();
                            if ("id".equals(nextName)) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setId(reader.nextInt());
                                }
                            }
                            if ("user_id".equals(nextName)) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setUser_id(reader.nextInt());
                                }
                            }
                            if ("title".equals(nextName)) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setTitle(reader.nextString());
                                }
                            }
                            if ("create_time".equals(nextName)) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    record.setTime(reader.nextString());
                                }
                            }

                            if ("blood".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("analyzed".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("suggest".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("last_update".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("hospital_id".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("contact".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("description".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("result".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("status".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("patient".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("birthday".equals(nextName)) {
                                reader.skipValue();
                            }
                            if ("gender".equals(nextName)) {
                                reader.skipValue();
                            }
                        }
                        // Records are appended, so list grows by one page for each successfully
                        // parsed reply.
                        list.add(record);
                        reader.endObject();
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
            reader.close();

            // A new adapter over the same list is set for every page. This resets the scroll,
            // which the setSelection call below undoes using the saved position.
            adapter = new MyAdapter(list);
            lv_record.setAdapter(adapter);
            // list_id is rebuilt from scratch to stay aligned with list. For example, after pages
            // of 7 and 3 records it holds 10 ids in display order.
            list_id = new ArrayList<Integer>();
            for (int i = 0; i < list.size(); i++) {
                list_id.add(list.get(i).getId());
            }
            // setOnRefreshListener replaces any earlier listener, so calling this after every page
            // still leaves a single listener installed.
            updataData();
            lv_record.getRefreshableView().setSelection(position);

        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            // Malformed JSON, which arrives as an IOException, or a non-numeric id ends parsing
            // here. Records read before the error stay in list, but the adapter and list_id are
            // not rebuilt.
            Utils.showToast(getApplicationContext(), "服务器错误");

        }

    }

    /**
     * 获取病历列表
     */
    public void getRecord() {
        // userid is the relative's id. start and limit select the page, for example
        // start=7&limit=7 for the second page.
        String url = "http://api.clinic.example:7777/illness/history/list?userid=" + relatives.getId() + "&start=" + start + "&limit=" + count;
        HttpURLConnectionThread thread = new HttpURLConnectionThread(this,
                handler, url, 1);
        // The thread posts its reply to handler. start is advanced at once, before the reply
        // arrives, and handler undoes the step if the reply is empty.
        thread.start();

        start = start + count;
    }

    public void updataData() {
        // Both pull directions run the same task, so pulling down also asks for the next page
        // rather than reloading from offset 0.
        lv_record.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                new LoadaDataThread().execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                new LoadaDataThread().execute();

            }
        });
    }

    /**
     * Decides whether another page may be requested, based only on updateResult from the last
     * parsed reply. doInBackground does no network work.
     */
    class LoadaDataThread extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = "error";
            if ("success".equals(updateResult)) {
                result = "success";
            } else {
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("success".equals(result)) {
                // getRecord only starts the request. The new rows appear later, when handler
                // parses the reply and recordJson installs a new adapter.
                getRecord();
                adapter.notifyDataSetChanged();
                // 刷新完毕，关闭刷新动画
                lv_record.onRefreshComplete();
            } else {
                Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
                // The refresh animation is ended on failure too, so the list can be pulled again.
                lv_record.onRefreshComplete();
            }


        }

    }

    /**
     * 适配器
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(FriendRecordActivity.this);
        private List<Record> list;

        /**
         * Holds the activity's own list rather than a copy, so records appended there are counted
         * by getCount.
         */
        public MyAdapter(List<Record> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id. onItemClick takes the record id from
            // list_id instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup vg) {
            ViewHolder vh;
            // Rows are recycled. The ViewHolder kept in the view's tag saves repeating the
            // findViewById lookups for a reused row.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_record_item, null);
                vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.tv_title.setText(list.get(position).getTitle());
            vh.tv_time.setText(list.get(position).getTime());

            return convertView;
        }

        /**
         * Caches the title and time views of one inflated row.
         */
        class ViewHolder {
            TextView tv_title;
            TextView tv_time;
        }

    }

}
