/*
 * Shows the seller's orders that are waiting to be received, in a pull-to-refresh list that loads
 * one page at a time from the orders endpoint with status to_receive. Every load path reads the
 * first stored User from FinalDb, sets or keeps the page counter, and calls getMessage. The
 * getMessage callback parses the JSON reply and posts code 1 or 2 to a Handler, which appends the
 * page to oList, advances startPage and refreshes the adapter. The outer adapter draws each order
 * either as a single DIY part or as a nested part list backed by FootviewAdapter. Tapping an order
 * opens SalesDetailActivity for a result, and returning from it reloads the list from page 1.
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

/**
 * The fragment never clears the refresh spinner itself on success. The Handler or the error
 * branches call onRefreshComplete after each request.
 */
public class SalesReceiverFragment extends BaseFragement {

    private PullToRefreshListView lv_inquiry;
    private View rootView;
    private ImageView iv_nothing;
    private FinalDb db;
    private User user;
    /**
     * Holds every row shown so far. SampleListAdapter reads this field on each call, so replacing
     * it with a new list on refresh takes effect after the next notify.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    /**
     * Holds only the most recently parsed page until the handler appends it to oList.
     */
    private List<OfferPartBean> list = new ArrayList<>();
    /**
     * startPage is the next page number to request, and each handled reply advances it by one.
     * pageSize is sent as the size parameter.
     */
    private int startPage = 0 , pageSize = 10;
    private SampleListAdapter sampleListAdapter;
    private int total_pages;
    public static SalesReceiverFragment receiverFragment;
    private TextView tv_more;

    /**
     * Returns the instance stored in the static field when one is set. Otherwise it returns a
     * fresh fragment without storing it.
     */
    public static SalesReceiverFragment getInstance(){
        if (receiverFragment == null){
            return new SalesReceiverFragment();
        }else {
            return receiverFragment;
        }
    }


    /**
     * Requests one page for the stored user's phone and token. Both must be set before the call,
     * because the params are built from user at once.
     */
    private void getMessage(int startpage){
        OkHttpClientManager.getAsyn("https://api.autoparts.example/seller/orders?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String message = jsonObject.getString("message");
                            // Only the exact string "ok" counts as success.
                            if (message.equals("ok")) {
                                total_pages = jsonObject.getInt("total_pages");
                                // A non-empty data array goes to case 1. An empty array goes to
                                // case 2, which tells "no orders at all" apart from "no more
                                // pages".
                                if (jsonObject.getJSONArray("data")!=null && jsonObject.getJSONArray("data").length()!=0){
                                    list = new ArrayList<>();
                                    // Gson turns the array into OfferPartBean objects. The handler
                                    // then copies them into oList.
                                    list = gson.fromJson(jsonObject.getJSONArray("data").toString() , new TypeToken<List<OfferPartBean>>(){}.getType());
                                    handler.sendEmptyMessage(1);
                                }else{
                                   handler.sendEmptyMessage(2);
                                }
                            } else {
                                // Any message other than "ok" is shown as a toast and ends the
                                // refresh; nothing is sent to the handler.
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply still stops the spinner, but no handler message is
                            // sent, so startPage does not move and the loading dialog is not
                            // dismissed here.
                            lv_inquiry.onRefreshComplete();
                            e.printStackTrace();
                        }
                    }


                },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("status", "to_receive"),
                new OkHttpClientManager.Param("page", "" + startpage),
                new OkHttpClientManager.Param("size", "" + pageSize),
                new OkHttpClientManager.Param("token", user.getToken())
        );
    }

    /**
     * Case 1 and case 2 both end by advancing startPage and dismissing the shared loading dialog
     * held by SalesInfoFragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Appends rather than replaces, so pull-up pages add to what is shown.
                    // Pull-down gets a fresh list by resetting oList before the request.
                    oList.addAll(list);
                    iv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();

                    sampleListAdapter.notifyDataSetChanged();
                    // Example: pull-down sets startPage to 1 and page 1 arrives, so startPage
                    // becomes 2. The next pull-up then asks for page 2.
                    startPage++;
                    SalesInfoFragment.loading.dismiss();
                    break;
                case 2:
                    // An empty reply while startPage is still 1 means the first page had no data,
                    // so the empty-state image is shown. On any later page the user only gets a
                    // "no more" toast.
                    if (startPage == 1){
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        iv_nothing.setVisibility(View.VISIBLE);
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity() , "没有更多了" , Toast.LENGTH_SHORT).show();
                    }
                    // The counter advances even on an empty page. A second pull-up after "no more"
                    // therefore asks for the page after that one.
                    startPage++;
                    SalesInfoFragment.loading.dismiss();
                    break;
            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getContext(), R.layout.fragment_quote_layout, null);
        return rootView;
    }

    @Override
    public void loadData() {
        initView();
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // Passes true whatever forceUpdate is, so the base class is always asked to refetch.
        super.prepareFetchData(true);
    }

    /**
     * Wires up the list and its listeners. sampleListAdapter is created here, and the callbacks
     * below depend on it existing.
     */
    private void initView() {
        db = FinalDb.create(getActivity());
        List<User> users = db.findAll(User.class);
        // With no stored user, user stays as it was. A later getMessage call needs it to be set.
        if (users.size() !=0 ){
            user = users.get(0);
        }

        iv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down (reload from page 1) and pull-up (load startPage).
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The user is re-read on each pull, so a login or logout since the last load is
                // picked up. With no stored user, the spinner stops and a login prompt is shown.
                if (db.findAll(User.class).size()!=0){
                    user = db.findAll(User.class).get(0);
                    // The old rows are dropped before the request, so the list empties while page
                    // 1 loads.
                    oList = new ArrayList<>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage = 1;
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (db.findAll(User.class).size()!=0) {
                    user = db.findAll(User.class).get(0);
                    // No reset here: this requests whatever page the handler last advanced
                    // startPage to.
                    getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity() , SalesDetailActivity.class);
                // The list puts one row ahead of the data, so position 1 maps to oList index 0.
                intent.putExtra("OfferPartBean" , oList.get(position-1));
                intent.putExtra("from" , "receive");
                // Request code 1 leads to onActivityResult, which reloads the list.
                startActivityForResult(intent , 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        db = FinalDb.create(getActivity());
        List<User> users = db.findAll(User.class);
        if (users.size() !=0 ){
            user = users.get(0);
        }
        oList = new ArrayList<>();
        sampleListAdapter.notifyDataSetInvalidated();
        startPage = 1;
        getMessage(startPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser){
            Log.e("setUserVisibleHint" , "setUserVisibleHint");
            db = FinalDb.create(getActivity());
            List<User> users = db.findAll(User.class);
            if (users.size() !=0 ){
                user = users.get(0);
                oList = new ArrayList<>();
                if (sampleListAdapter != null){
                    sampleListAdapter.notifyDataSetChanged();
                }
                startPage = 1;
                getMessage(startPage);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 自己写适配器
     */
    private class SampleListAdapter extends BaseAdapter {
        private FootviewAdapter adapter;
        private int count = 0;

        @Override
        public int getCount() {
            // Row count follows oList directly, so a notify is needed after oList is changed or
            // replaced.
            return oList.size();
        }

        @Override
        public Object getItem(int i) {
            return oList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            //四要素是上下文，布局，数据，时机
            //首先判断有没有缓存的，没有就去找孩子
            if (convertView == null) {
                //动态加载子布局
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.offered_item_layout, null);
            }
            OfferPartBean offerParts = oList.get(i);
            // Child views are looked up on every bind, since no holder is kept for outer rows.
            TextView tv_carName = (TextView) convertView.findViewById(R.id.tv_carName);
            tv_carName.setText(offerParts.getModel_title());                      //车名

            TextView tv_offered = (TextView) convertView.findViewById(R.id.tv_offered);    //状态
            LinearLayout ll_diy = (LinearLayout) convertView.findViewById(R.id.ll_diy);

            ListView lv_part = (ListView) convertView.findViewById(R.id.lv_part);

            SimpleDraweeView iv_log = (SimpleDraweeView) convertView.findViewById(R.id.iv_log);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);        //价格
            TextView tv_change = (TextView) convertView.findViewById(R.id.tv_change);

            // This button is hidden on every row of this list.
            tv_change.setVisibility(View.GONE );
            tv_offered.setText(offerParts.getStatus_text());
            tv_price.setText(offerParts.getAmount_text() + "");

            // For DIY orders only the first part is shown, so parts must hold at least one entry.
            // The brand logo URL is a fixed host followed by getBrand_logo.
            if (offerParts.getPart_type().equals("DIY")) {      //判断是否是diy配件
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(offerParts.getParts().get(0).getPart_name());
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.autoparts.example/" + offerParts.getBrand_logo()));
            } else {
                //配件里面的listview
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // Each bind builds a new nested adapter for this order's parts and keeps the
                // latest one in the adapter field.
                adapter = new FootviewAdapter(offerParts.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The captured index i is the outer adapter index, so unlike the outer
                        // list's click handler no -1 offset is applied.
                        Intent intent = new Intent(getActivity() , SalesDetailActivity.class);
                        intent.putExtra("OfferPartBean" , oList.get(i));
                        intent.putExtra("from" , "receive");
                        startActivityForResult(intent , 1);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Lays out the parts of one order inside the outer row, reusing row views through a tag-held
     * ListItemView.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;
        private ListItemView listItemView = null;

        public FootviewAdapter() {
        }

        public FootviewAdapter(List<OfferPart> list) {
            // The list is stored as given, so plist must be set before the adapter is attached.
            // The no-argument constructor leaves it null.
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart parts = (OfferPart) getItem(position);
            // A freshly inflated row gets its children looked up once and cached in its tag. A
            // reused row takes them back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);          //关联子项adapter布局
                listItemView = new ListItemView();
                creatView(convertView, listItemView);     //调用方法找孩子
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(parts.getPart_name());
            listItemView.tv_num.setText(parts.getQuantity());
            // The picture URL is a fixed host followed by getPart_picture.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.autoparts.example/" + parts.getPart_picture()));
            return convertView;
        }

        /**
         * Fills the holder's view fields from the row's layout. The holder is kept on the row as
         * its tag.
         */
        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        public final class ListItemView {
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;
        }
    }
}
