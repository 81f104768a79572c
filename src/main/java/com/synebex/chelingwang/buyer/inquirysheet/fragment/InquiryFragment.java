/*
 * Shows the buyer's inquiries in a pull-to-refresh list, fetched page by page from the server
 * using the phone and token of the first stored User. Becoming visible, pulling down and returning
 * from a detail screen each reset the list to page 1, while pulling up requests the page held in
 * startPage. getMessage parses the JSON reply and posts a result code to the handler, which
 * appends the page, advances startPage, shows the empty image or a toast, and pushes the locked
 * count to the host screen. Each row shows an expiry countdown, a quote status, and either a DIY
 * description or a nested parts list drawn by FootviewAdapter. The handler and the callbacks use
 * the list view and adapter that initView creates, so initView has to run through loadData before
 * a reply arrives.
 */
package com.synebex.chelingwang.buyer.inquirysheet.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.buyer.inquirysheet.InquirySheetFragment;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDIYDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.bean.InquiryPartBean;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.widget.RefreshLayout;
import com.synebex.chelingwang.widget.TimeTextView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryFragment extends BaseFragement {
    public static InquiryFragment inquiryFragment;
    private ImageView tv_nothing;
    /**
     * Rows shown by SampleListAdapter; each successful page is appended here, and each reset to
     * page 1 replaces it with an empty list.
     */
    private List<InquiryPartBean> iList = new ArrayList<>();
    /**
     * Holds only the most recently parsed page until the handler copies it into iList.
     */
    private List<InquiryPartBean> list = new ArrayList<>();
    private SampleListAdapter sampleListAdapter;
    private PullToRefreshListView lv_inquiry;
    private RefreshLayout myRefreshListView;
    /**
     * Page number sent with the next request; each reset sets it to 1, and each handler message
     * adds 1, so after page 1 is handled a pull-up asks for page 2.
     */
    private int startPage = 0;
    private int pageSize = 10;
    private int total_pages;
    /**
     * Count read from list_count.locked in the last "ok" reply and passed to the host screen's
     * setShowNum.
     */
    private int locknum = 0;
    private String part_type;
    private FinalDb db;
    private User user;
    private View rootView;

    /**
     * Returns the static inquiryFragment when it is set, otherwise a fresh instance.
     */
    public static InquiryFragment getInstance() {
        return inquiryFragment == null ? new InquiryFragment() : inquiryFragment;
    }

    /**
     * Handler created without a Looper argument, so it is bound to the thread that constructs the
     * fragment; list and adapter updates from a reply run there rather than inside the network
     * callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 means the reply had at least one row; the parsed page is appended after
                // any rows already shown.
                case 1:
                    iList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    // Advancing here is what makes the next pull-up request the following page.
                    startPage++;
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1, locknum);
                    }
                    break;
                // Code 2 means an "ok" reply with an empty data array.
                case 2:
                    // On the first page an empty reply means there are no inquiries at all, so the
                    // empty image is shown; on later pages it only means the end was reached.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        sampleListAdapter.notifyDataSetChanged();
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }
                    // startPage advances even for an empty page, and the locked count is still
                    // forwarded to whichever screen hosts this fragment.
                    startPage++;
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1, locknum);
                    }
                    break;
            }
        }
    };

    /**
     * Requests one page of inquiries asynchronously; the parameter shadows the field, so the page
     * sent is the value the caller passed.
     */
    private void getMessage(final int startPage) {

        // Query parameters are page, size (pageSize, 10), and the user's phone and token, so user
        // must already be loaded from FinalDb before this call.
        OkHttpClientManager.getAsyn("https://api.carparts.example/buyer/inquiries?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A network failure stops the refresh spinner but posts nothing to the
                        // handler, so startPage and the list stay unchanged.
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = JSONObjectInstrumentation.init(response);
                            // Only a "message" of "ok" updates the page count, the locked count
                            // and the list. Any other value is shown as a toast, and the refresh
                            // is completed without a handler message.
                            if (jsonObject.getString("message").equals("ok")) {
                                total_pages = jsonObject.getInt("total_pages");
                                JSONObject jsonObject1 = jsonObject.getJSONObject("list_count");
                                locknum = jsonObject1.getInt("locked");
                                // An empty data array still updates total_pages and locknum before
                                // code 2 is sent.
                                if (jsonObject.getJSONArray("data").length() != 0) {
                                    list = new ArrayList<>();
                                    Type type = new TypeToken<List<InquiryPartBean>>() {
                                    }.getType();
                                    JSONArray jsonarray = jsonObject.getJSONArray("data");
                                    // The array is turned back into a string and parsed by Gson;
                                    // the TypeToken keeps InquiryPartBean as the element type so
                                    // the result is a typed list rather than generic maps.
                                    list = GsonInstrumentation.fromJson(gson, !(jsonarray instanceof JSONArray) ? jsonarray.toString() : JSONArrayInstrumentation.toString(jsonarray), type);
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A missing key or a wrong value type ends here: the spinner stops,
                            // the list stays as it was and startPage is not advanced.
                            lv_inquiry.onRefreshComplete();
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inquiry_layout, container, false);
        return rootView;
    }

    /**
     * Builds the list view, its refresh listeners and the row adapter; the handler, getMessage and
     * onActivityResult all use the fields set here.
     */
    private void initView() {
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down for reloading from page 1 and pull-up for loading the next page.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Fetches only when a User row exists in FinalDb; otherwise the refresh is ended
                // at once and the user is asked to log in.
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    iList = new ArrayList<>();
                    sampleListAdapter.notifyDataSetChanged();
                    // Clearing iList and setting page 1 before the fetch means the reply's rows
                    // replace the old list instead of being appended to it.
                    startPage = 1;
                    getMessage(startPage);
                } else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    // Pull-up keeps iList and requests startPage, the page after the last one
                    // handled.
                    getMessage(startPage);
                } else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The pull-to-refresh list counts its header row in click positions, so position 1
                // maps to iList index 0; the DIY part type opens its own detail screen.
                if (iList.get(position - 1).getPart_type().equals("DIY")) {
                    Intent intent = new Intent(getActivity(), InquiryDIYDetailActivity.class);
                    intent.putExtra("inquiry", iList.get(position - 1));
                    intent.putExtra("from", "Inquriy");
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(getActivity(), InquiryDetailActivity.class);
                    intent.putExtra("inquiry", iList.get(position - 1));
                    intent.putExtra("from", "Inquriy");
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Any result from a detail screen started with request code 1 reloads the list from page 1
     * with the stored user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        db = FinalDb.create(getActivity());
        List<User> list1 = db.findAll(User.class);
        if (list1.size() != 0) {
            user = list1.get(0);
        }
        iList = new ArrayList<>();
        // Invalidating after replacing iList lets the list redraw from the new, empty list before
        // the reply arrives.
        sampleListAdapter.notifyDataSetInvalidated();
        startPage = 1;
        // user is kept from earlier loads when FinalDb now has no row, so a previously loaded user
        // still triggers the fetch.
        if (user != null) {
            getMessage(startPage);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the fragment becomes visible it re-reads the user and restarts from page 1;
        // becoming hidden changes nothing.
        if (isVisibleToUser) {
            Log.e("log", "setUserVisibleHint" + System.currentTimeMillis() / 1000 + "." + System.currentTimeMillis() % 1000);
            db = FinalDb.create(getActivity());
            List<User> list1 = db.findAll(User.class);
            if (list1.size() != 0) {
                user = list1.get(0);
            }
            // Unlike the other resets, the adapter is not notified here; the handler's
            // notifyDataSetChanged redraws once the reply arrives.
            iList = new ArrayList<>();
            startPage = 1;
            if (user != null) {
                getMessage(startPage);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true, and prepareFetchData below also forces true to the base class whatever
        // argument it receives.
        prepareFetchData(true);
    }

    @Override
    public void loadData() {
        initView();
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }

    /**
     * Draws one inquiry per row from iList; for non-DIY rows it builds a fresh FootviewAdapter for
     * that row's parts.
     */
    private class SampleListAdapter extends BaseAdapter {
        private FootviewAdapter adapter;
        private int position = 0;

        @Override
        public int getCount() {
            return iList.size();
        }

        @Override
        public Object getItem(int position) {

            return iList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view when given one, but looks up every child view again on each
         * call.
         */
        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.inquiry_item_layout, null);
            }
            InquiryPartBean inquiryPartBean = iList.get(index);
            // The FootviewAdapter built below keeps this row's part_type for its labels.
            part_type = inquiryPartBean.getPart_type();
            Log.e("log", part_type);
            TimeTextView tv_time = (TimeTextView) view.findViewById(R.id.tv_time);
            String startTime = inquiryPartBean.getStart_time();
            String endTime = inquiryPartBean.getExpire_time();

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {

                df.parse(startTime);
                Date date2 = df.parse(endTime);
                long endMillis = date2.getTime();
                Date date3 = new Date();
                long nowMillis = date3.getTime();
                long lastTime = endMillis - nowMillis;
                // Expiry is compared with the device clock, so a row whose expire_time has passed
                // shows the ended text; a start or expire time not in yyyy-MM-dd HH:mm:ss throws
                // ParseException and skips the timer update for that row.
                if (lastTime > 0) {
                    // Split the remaining time into day/hour/minute/second for the countdown
                    int second = (int) (lastTime / 1000);
                    int minute = 0;
                    int hour = 0;
                    int day = 0;
                    // Example: 90,061,000 ms left gives 90061 s, then 1501 min and 1 s, then 25 h
                    // and 1 min, then 1 day and 1 h, so the countdown starts at {1, 1, 1, 1}.
                    if (second > 60) {
                        minute = second / 60;
                        second = second % 60;
                    }
                    if (minute > 60) {
                        hour = minute / 60;
                        minute = minute % 60;
                    }
                    if (hour > 24) {
                        day = hour / 24;
                        hour = hour % 24;
                    }
                    long[] time = new long[]{day, hour, minute, second};
                    tv_time.setTimes(time);
                    // The timer is only started when it is not already running, so a recycled row
                    // view keeps one running timer and only gets new times.
                    if (!tv_time.isRun()) {
                        tv_time.run();
                    }
                } else {
                    tv_time.setText("已结束");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
            tv_carName.setText(inquiryPartBean.getModel_title());
            TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);
            LinearLayout ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
            ListView lv_part = (ListView) view.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log = (SimpleDraweeView) view.findViewById(R.id.iv_log);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            // Any offering value other than the string "0" counts as having a quote.
            if (!inquiryPartBean.getOffering().equals("0")) {
                tv_offered.setText("已有报价");
            } else {
                tv_offered.setText("暂无报价");
            }

            // DIY inquiries show the description and brand logo in place of the parts list; the
            // logo URL is the fixed host plus brand_logo.
            if (inquiryPartBean.getPart_type().equals("DIY")) {
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(inquiryPartBean.getDescription());
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.carparts.example/" + inquiryPartBean.getBrand_logo()));

            } else {
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // part_type has just been set from this row, so the new adapter labels its parts
                // according to this inquiry's type.
                adapter = new FootviewAdapter(inquiryPartBean.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), InquiryDetailActivity.class);
                        // A click on any part opens the detail of the whole inquiry at index,
                        // adding its expire time as an extra that the row-click path does not
                        // send.
                        intent.putExtra("inquiry", iList.get(index));
                        intent.putExtra("from", "Inquriy");
                        intent.putExtra("expireTime",iList.get(index).getExpire_time());
                        startActivityForResult(intent, 1);
                    }
                });
            }

            return view;
        }


    }


    /**
     * Draws one inquiry's parts with a view-holder kept in each row's tag, and labels each part
     * from its preference and the inquiry's part type.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<Part> plist;
        /**
         * Copied once when the adapter is built, so later changes to the fragment's part_type do
         * not affect this adapter.
         */
        private String part_type = InquiryFragment.this.part_type;
        private ListItemView listItemView = null;

        public FootviewAdapter() {

        }

        public FootviewAdapter(List<Part> plist) {
            this.plist = plist;

        }

        @Override
        public int getCount() {
            // plist is set only by the one-argument constructor; with the no-argument constructor
            // it stays null.
            return plist.size();
        }

        @Override
        public Object getItem(int position) {
            return plist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Part object = (Part) getItem(position);

            // A new row view gets its children looked up once and stored as the tag; a recycled
            // view reads them back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            listItemView.tv_name.setText(object.getPart_name());
            listItemView.tv_num.setText(object.getQuantity());
            // The CRT, CHP and BRA labels apply only when the inquiry type is NEW; for OLD every
            // part gets the same dismantled-part label whatever its preference, e.g. BRA with OLD
            // shows that label.
            if (object.getPreference().equals("CRT") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("原厂件");
            } else if (object.getPreference().equals("CHP") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("同质件");
            } else if (object.getPreference().equals("BRA") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("品牌件");
            } else if (part_type.equals("OLD")) {
                listItemView.tv_class.setText("拆车件");
            } else {
                // Any other combination hides the class label; nothing in getView makes it visible
                // again, so a recycled row that was hidden stays hidden.
                listItemView.tv_class.setVisibility(View.GONE);
            }
            // The part image URL is the fixed host followed by the part's picture value.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.carparts.example/" + object.getPicture()));
            return convertView;
        }


        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        /**
         * Holder for the four child views of a part row, filled by creatView and stored as the
         * row's tag.
         */
        public final class ListItemView {
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;
        }
    }
}
