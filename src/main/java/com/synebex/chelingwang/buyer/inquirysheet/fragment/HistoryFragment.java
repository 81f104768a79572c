/*
 * Shows the buyer's finished inquiries as a paged pull-to-refresh list fetched from the server.
 * The logged-in user is read from the FinalDb User table, and getMessage sends that user's phone
 * and token with a page number. The callback parses the JSON and sends message 1 for a page with
 * rows or 2 for an empty one to the handler, which appends to iList, advances startPage and pushes
 * the locked count to the host screen. Pulling down, becoming visible and returning from a detail
 * screen all restart at page 1, while pulling up asks for startPage. Rows open a DIY or standard
 * detail activity depending on part_type.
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
import com.synebex.chelingwang.widget.TimeTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史询价
 *
 */
public class HistoryFragment extends BaseFragement {
    public static HistoryFragment inquiryFragment;
    private List<InquiryPartBean> iList = new ArrayList<>();
    private View rootView;
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;
    private ImageView tv_nothing;
    private User user;
    private FinalDb db;
    private List<InquiryPartBean> list = new ArrayList<>();
    private String part_type;
    /**
     * Returns the static inquiryFragment when it is set; otherwise builds a fresh fragment without
     * storing it, so two such calls return different instances.
     */
    public static HistoryFragment getInstance() {

        if (inquiryFragment == null) {
            return new HistoryFragment();
        } else {
            return inquiryFragment;
        }
    }
    /**
     * Next page to request. It starts at 0, but visibility, pull-down and activity results set it
     * to 1 before fetching, and the handler adds one after every response, whether or not it had
     * rows.
     */
    private int startPage=0;
    private int pageSize=10;
    private int total_pages;
    /**
     * Locked count from list_count in the latest ok response, which the handler forwards to the
     * host.
     */
    private int locknum=0;
    /**
     * Bound to the looper of the thread that constructs the fragment; the response callback posts
     * here instead of touching iList itself. Example with pageSize 10: pull-down fetches page 1,
     * and message 1 appends its rows and sets startPage to 2, so a pull-up asks for page 2; if
     * that page comes back empty, message 2 shows the no-more toast and moves startPage to 3.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // list was just replaced by the parsed page, so page N is appended after pages
                    // 1 to N-1.
                    iList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=startPage+1;
                    // The locked count goes to whichever host holds this fragment, through that
                    // host's static setShowNum.
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1,locknum);
                    }
                    break;
                case 2:
                    // startPage is still 1 only when the first page came back empty, which brings
                    // up the empty-state image; an empty later page only means the end was
                    // reached.
                    if(startPage==1){
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        sampleListAdapter.notifyDataSetChanged();
                    }else{
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),"没有更多了",Toast.LENGTH_SHORT).show();
                    }
                    startPage=startPage+1;
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1,locknum);
                    }
                    break;
            }
        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.history_inquiry_layout, container, false);
        return rootView;
    }

    /**
     * Binds views and listeners. It runs from loadData, and the handler and fetch callbacks use
     * lv_inquiry, tv_nothing and sampleListAdapter, so they depend on it having run.
     */
    private void initView() {
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // db is assigned only in setUserVisibleHint and onActivityResult, so one of them
                // must have run first. An empty User table means no one is logged in, so the
                // spinner stops and a login prompt appears.
                List<User> list=db.findAll(User.class);
                if(list.size()!=0){
                    user=list.get(0);
                    // Swap in a new list rather than clearing the old one. The adapter reads the
                    // field on each call, so it picks up the new list once notified.
                    iList=new ArrayList<>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=1;
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                List<User> list=db.findAll(User.class);
                if(list.size()!=0){
                    user=list.get(0);
                    // No reset here, because startPage already points past the last page the
                    // handler received.
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the pull-to-refresh header row
                if(iList.get(position-1).getPart_type().equals("DIY")){

                    Intent intent = new Intent(getActivity(), InquiryDIYDetailActivity.class);
                    intent.putExtra("inquiry",iList.get(position-1));
                    intent.putExtra("from", "history");
                    // Request code 1 brings the user back through onActivityResult, which reloads
                    // the list from page 1 whatever the result was.
                    startActivityForResult(intent, 1);
                }
                else{
                    Intent intent = new Intent(getActivity(), InquiryDetailActivity.class);
                    intent.putExtra("inquiry",iList.get(position-1));
                    intent.putExtra("from", "history");
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Fetches one page of histories for the current user. user must be non-null, because its phone
     * and token are read while the params are built; every caller checks or sets it first.
     */
    private void getMessage(final int startpage) {
        String url="https://api.carparts.example/buyer/inquiries?";
        OkHttpClientManager.getAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                lv_inquiry.onRefreshComplete();
                Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    // Any message other than "ok" is shown as a toast and stops the spinner,
                    // leaving startPage and the list unchanged.
                    if(jsonObject.getString("message").equals("ok")){
                        JSONObject jsonObject1=jsonObject.getJSONObject("list_count");
                        // Read before data is checked, so both the page message and the empty
                        // message carry the fresh locked count.
                        locknum=  jsonObject1.getInt("locked");
                        if(jsonObject.getJSONArray("data").length()!=0){
                            list=new ArrayList<>();
                            // Replaces list instead of filling it; the handler appends whatever
                            // list holds when message 1 arrives.
                            list = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<InquiryPartBean>>() {
                            }.getType());
                            handler.sendEmptyMessage(1);
                        }else{
                            handler.sendEmptyMessage(2);
                        }
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    lv_inquiry.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("status", "histories"),
                new OkHttpClientManager.Param("page",startpage+""),
                new OkHttpClientManager.Param("size",+pageSize+""),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Reloads from page 1 after any return from the detail screens, regardless of requestCode or
     * resultCode; if no user has ever been loaded, the list is only cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        db=FinalDb.create(getActivity());
        List<User> lis=db.findAll(User.class);
        if(lis.size()!=0){
            user=lis.get(0);
        }
        iList = new ArrayList<>();
        sampleListAdapter.notifyDataSetInvalidated();
        startPage=1;
        if(user!=null){
            getMessage(startPage);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Swaps iList without notifying the adapter; the rows refresh when the page 1 response
        // reaches the handler.
        if(isVisibleToUser){
            Log.e("setUserVisibleHint","setUserVisibleHint");
            db=FinalDb.create(getActivity());
            List<User> lis=db.findAll(User.class);
            if(lis.size()!=0){
                user=lis.get(0);
            }
            iList = new ArrayList<>();
            startPage=1;
            if(user!=null){
                getMessage(startPage);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void loadData() {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareFetchData(true);
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }

    /**
     * One row per inquiry; the list recycles row views, but each bind looks up the child views
     * again.
     */
    private class SampleListAdapter extends BaseAdapter {
        private int selectedIndex = 0;
        private FootviewAdapter adapter;

        @Override
        public int getCount() {
            return iList.size();
        }

        @Override
        public Object getItem(int index) {
            return iList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup arg2) {

            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.inquiry_item_layout, null);
            }
            InquiryPartBean bean = iList.get(index);
            // The FootviewAdapter built below keeps this row's part_type for its labels.
            part_type=bean.getPart_type();
            TimeTextView time = (TimeTextView) view.findViewById(R.id.tv_time);
            time.setText("已结束");
            TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
            tv_carName.setText(bean.getModel_title());
            TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);
            LinearLayout ll_diy=(LinearLayout)view.findViewById(R.id.ll_diy);
            ListView lv_part = (ListView) view.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log=(SimpleDraweeView)view.findViewById(R.id.iv_log);
            TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
            // Any offering value other than "0" shows the offers-received text.
            if (!bean.getOffering().equals("0")) {
                tv_offered.setText("已有报价");
            } else {
                tv_offered.setText("暂无报价");
            }
            // DIY rows show the description and brand logo and hide the nested part list. Other
            // rows do the reverse and get a new FootviewAdapter on every bind, built from this
            // row's parts.
            if (bean.getPart_type().equals("DIY")) {
                lv_part.setVisibility(view.GONE);
                ll_diy.setVisibility(view.VISIBLE);
                tv_name.setText(bean.getDescription());
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.carparts.example/" + bean.getBrand_logo()));
            } else {
                ll_diy.setVisibility(view.GONE);
                lv_part.setVisibility(view.VISIBLE);
                adapter = new FootviewAdapter(bean.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), InquiryDetailActivity.class);
                        // index is the row's own position in iList, with no header offset,
                        // captured when the row was bound.
                        intent.putExtra("inquiry", iList.get(index));
                        intent.putExtra("from", "history");
                        startActivityForResult(intent, 1);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Lists one inquiry's parts inside a row with name, quantity, grade label and picture. A
     * tag-held ListItemView lets recycled views skip findViewById.
     */
    public class FootviewAdapter extends BaseAdapter {
        public final class ListItemView {
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;
        }

        private ListItemView listItemView = null;
        private List<Part> plist;
        /**
         * Field initializers run when the adapter is built, so this copies the part type of the
         * row being bound and keeps it after later rows overwrite the outer field.
         */
        private String part_type = HistoryFragment.this.part_type;

        /**
         * Leaves plist null, so getCount would throw; this file only uses the constructor that
         * takes a list.
         */
        public FootviewAdapter() {
        }

        public FootviewAdapter(List<Part> plist) {
            this.plist = plist;

        }

        @Override
        public int getCount() {
            return plist.size();
        }

        @Override
        public Object getItem(int index) {
            return plist.get(index);
        }

        /**
         * Every item reports id 0.
         */
        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup arg2) {
            Part p = (Part) getItem(index);
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, arg2, false);
                listItemView = new ListItemView();
                creatView(view, listItemView);
                view.setTag(listItemView);
            } else {
                listItemView = (ListItemView) view.getTag();
            }
            listItemView.tv_name.setText(p.getPart_name());
            listItemView.tv_num.setText(p.getQuantity());
            // Grade labels apply only to NEW inquiries with preference CRT, CHP or BRA; OLD gets
            // its own label for any preference, and anything else hides the label. Example: CRT on
            // an OLD inquiry fails the first three tests and gets the OLD label.
            if (p.getPreference().equals("CRT") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("原厂件");
            } else if (p.getPreference().equals("CHP") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("同质件");
            } else if (p.getPreference().equals("BRA") && part_type.equals("NEW")) {
                listItemView.tv_class.setText("品牌件");
            } else if(part_type.equals("OLD")){
                listItemView.tv_class.setText("拆车件");
            }else{
                listItemView.tv_class.setVisibility(view.GONE);
            }
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.carparts.example/"+p.getPicture()));
            return view;
        }

        /**
         * Fills the holder once for each inflated view, so getView then only has to set values.
         */
        private void creatView(View view, ListItemView listItemView) {
            listItemView.tv_name = (TextView) view.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) view.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) view.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) view.findViewById(R.id.iv_logo);
        }
    }

}
