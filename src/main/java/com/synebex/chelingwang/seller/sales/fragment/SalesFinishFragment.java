/*
 * Shows a seller's completed sales as a paged pull-to-refresh list. A pull-down, a return from the
 * detail screen or the tab becoming visible clears oList, sets startPage to 1 and calls
 * getMessage, while a pull-up requests the current startPage. getMessage sends the stored user's
 * phone and token with the history status, parses the reply into list and posts a message to
 * handler, which appends that page to oList, refreshes SampleListAdapter and advances startPage.
 * Each row shows either a single DIY part or a nested FootviewAdapter list of parts. A tap opens
 * SalesDetailActivity with that row's bean.
 */
package com.synebex.chelingwang.seller.sales.fragment;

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
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;
import com.synebex.chelingwang.seller.sales.activity.SalesDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesFinishFragment extends BaseFragement{
    /**
     * Read from each ok reply; the list itself finds its end from an empty data array.
     */
    private int total_pages;
    /**
     * Rows shown by SampleListAdapter; replaced by a new empty list on every reset and grown by
     * one page per handled reply.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    /**
     * Last parsed page, handed from onResponse to handler message 1, which copies it into oList.
     */
    private List<OfferPartBean> list = new ArrayList<>();
    private View rootView;

    private ImageView iv_nothing;
    private PullToRefreshListView lv_inquiry;
    private TextView tv_more;

    private SampleListAdapter sampleListAdapter;
    private FinalDb db;

    public static SalesFinishFragment finishFragment;

    /**
     * Returns the stored finishFragment if one is set, otherwise a fresh instance.
     */
    public static SalesFinishFragment getInstance() {
        return finishFragment == null ? new SalesFinishFragment() : finishFragment;
    }

    private User user;
    /**
     * Next page number to request; reset to 1 before a reload and incremented after each handled
     * reply, so page 1 with rows leaves it at 2 and the next pull-up asks for page 2.
     */
    private int startPage = 0;
    private int pageSize = 10;

    /**
     * Runs on the thread that created the fragment. The network callback parses the page and posts
     * 1 (rows received) or 2 (empty page) here.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Appending rather than replacing keeps earlier pages on screen when a pull-up
                    // loads the next one.
                    oList.addAll(list);
                    iv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage++;
                    break;
                case 2:
                    // An empty first page means there is no history at all, so the placeholder
                    // image shows; an empty later page only means the end was reached.
                    if(startPage ==1){
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        iv_nothing.setVisibility(View.VISIBLE);
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),"没有更多了",Toast.LENGTH_SHORT).show();
                    }
                    // It still advances on an empty page, so a further pull-up asks for the page
                    // after that one.
                    startPage++;

                    break;
            }
        }
    };
    /**
     * The parameter shadows the field, so callers pass the page they want. user must already be
     * set, because its phone and token are read while the request is built.
     */
    private void getMessage(int startPage){
        OkHttpClientManager.getAsyn("https://api.partsmarket.example/seller/orders?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Ending the refresh here keeps the list from staying stuck in its loading
                        // state after a network failure.
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),"您的网络有问题",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response",response);
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a message of ok counts as success; any other message is shown
                            // as a toast and the refresh is ended without posting to handler.
                            if (jsonObject.getString("message").equals("ok")){
                                total_pages = jsonObject.getInt("total_pages");
                                // A non-empty data array is parsed with a Gson TypeToken into a
                                // List of OfferPartBean and posts 1; an empty one posts 2.
                                if (jsonObject.getJSONArray("data")!=null&&jsonObject.getJSONArray("data").length()!=0){
                                    list = new ArrayList<OfferPartBean>();
                                   list = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>() {}.getType());
                                    handler.sendEmptyMessage(1);
                                }else {
                                    handler.sendEmptyMessage(2);
                                }
                            }else {
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(),jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Malformed JSON or a missing key ends the refresh without posting, so
                            // startPage is unchanged and the next pull-up requests the same page
                            // again.
                            lv_inquiry.onRefreshComplete();
                            e.printStackTrace();
                        }
                    }
                },
                new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("status","histories"),
                new OkHttpClientManager.Param("page",startPage+""),
                new OkHttpClientManager.Param("size",pageSize+""),
                new OkHttpClientManager.Param("token",user.getToken()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates; the views inside are found and wired in initView, which loadData calls.
        rootView = View.inflate(getContext(),R.layout.fragment_quote_layout,null);
        return rootView;
    }

    private void initView() {
        db = FinalDb.create(getActivity());
        // The first User row in the local FinalDb is the logged-in user; with no rows, user keeps
        // its previous value.
        List<User> list = db.findAll(User.class);
        if(list.size()!=0){
            user = list.get(0);
        }
        iv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down for a reload from page 1 and pull-up for the next page.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The stored user is read again on each pull, so a login since the last load is
                // picked up; with no user the refresh is ended and a login prompt is shown.
                if(db.findAll(User.class).size()!=0){
                    user = db.findAll(User.class).get(0);
                    // Replacing oList before notifying empties the list on screen while page 1
                    // loads.
                    oList = new ArrayList<OfferPartBean>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage = 1 ;
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if(db.findAll(User.class).size()!=0){
                    user = db.findAll(User.class).get(0);
                    // No reset here: startPage already points past the last page handled.
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
        });
        //listview 监听事件
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);

        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), SalesDetailActivity.class);
                // position counts the pull-to-refresh list's header row, so the data index is one
                // less.
                i.putExtra("OfferPartBean", oList.get(position - 1));
                i.putExtra("from", "finish");
                // Request code 1; onActivityResult reloads from page 1 whatever the code or
                // result.
                startActivityForResult(i, 1);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-reads the user and reloads page 1 after any started activity returns, so changes made
        // on the detail screen show up.
        db = FinalDb.create(getActivity());
        List<User> users = db.findAll(User.class);
        if(users.size()!=0){
            user = users.get(0);
            oList = new ArrayList<OfferPartBean>();
            sampleListAdapter.notifyDataSetInvalidated();
            startPage=1;
            getMessage(startPage);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the tab becomes visible the list reloads from page 1. The adapter check is
        // needed because this can run before initView has created the adapter.
        if (isVisibleToUser){
            Log.e("setUserVisibleHint","setUserVisibleHint");
            db = FinalDb.create(getActivity());
            List<User> users = db.findAll(User.class);
            if(users.size()!=0){
                user = users.get(0);
                oList = new ArrayList<OfferPartBean>();
                if (sampleListAdapter != null) {
                    sampleListAdapter.notifyDataSetChanged();
                }
                startPage=1;
                getMessage(startPage);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // Ignores forceUpdate and always passes true to the base class.
        super.prepareFetchData(true);
    }

    @Override
    public void loadData() {
        initView();
    }

    /**
     * Lists the parts of one order inside a SampleListAdapter row; the list constructor supplies
     * the plist that getCount and getItem read.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;
        public FootviewAdapter(){

        }
        public FootviewAdapter(List<OfferPart> list){
            this.plist = list;
        }
        @Override
        public int getCount() {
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

        private ListItemView listItemView = null;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart offerPart = (OfferPart) getItem(position);
            // Recycled rows keep their ListItemView in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.part_list_item, parent,false);
                listItemView = new ListItemView();
                creatView(convertView,listItemView);
                convertView.setTag(listItemView);
            }else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(offerPart.getPart_name());
            listItemView.tv_num.setText(offerPart.getQuantity());
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.partsmarket.example/"+offerPart.getPart_picture()));
            return convertView;
        }

        /**
         * Fills the holder with the row's views once, right after inflation.
         */
        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView
                    .findViewById(R.id.iv_logo);
        }
        public final class ListItemView {
            public TextView tv_name;
            public TextView tv_class;
            public TextView tv_num;
            public SimpleDraweeView iv_logo;
        }
    }

    /**
     * Reads oList directly, so assigning a new oList and calling notify is enough to change what
     * the list shows.
     */
    private class SampleListAdapter extends BaseAdapter {
        private int count = 0;

        @Override
        public int getCount() {
            return oList.size();
        }

        @Override
        public Object getItem(int index) {
            return oList.get(index);
        }

        @Override
        public long getItemId(int index) {

            return index;
        }

        private FootviewAdapter adapter;

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            // A recycled view is reused as is; every field below is set again, so nothing from its
            // previous order stays visible.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.offered_item_layout, null);
            }
            final OfferPartBean bean = oList.get(index);

            TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
            tv_carName.setText(bean.getModel_title());

            TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);
            LinearLayout ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
            ListView lv_part = (ListView) view.findViewById(R.id.lv_part);

            SimpleDraweeView iv_log = (SimpleDraweeView) view.findViewById(R.id.iv_log);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
            TextView tv_change = (TextView) view.findViewById(R.id.tv_change);
            tv_change.setVisibility(View.GONE);
            tv_change.setText("联系卖家");
            tv_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tv_offered.setText(bean.getStatus_text());
            tv_price.setText(bean.getAmount_text()+"");
            // DIY orders show the first part's name and the brand logo in ll_diy; other types hide
            // it and list all parts in lv_part.
            if(bean.getPart_type().equals("DIY")){
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(bean.getParts().get(0).getPart_name());
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.partsmarket.example/"+bean.getBrand_logo()));
            }else {
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // A new FootviewAdapter on every bind, since a recycled row may have shown another
                // order's parts.
                adapter = new FootviewAdapter(bean.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getActivity(), SalesDetailActivity.class);
                        // index is the outer row captured as final, so a tap on any part opens the
                        // whole order; no header offset applies because index comes from getView,
                        // not the pull-to-refresh list.
                        i.putExtra("OfferPartBean", oList.get(index));
                        i.putExtra("from", "finish");
                        startActivityForResult(i, 1);
                    }
                });
            }
            return view;
        }
    }


}
