/*
 * Shows a seller's already-offered quotes in a pull-to-refresh list, fetched page by page from the
 * server for the first User stored in the local FinalDb. A fetch starts on pull-down, pull-up,
 * becoming visible, or returning from a detail screen. Pull-down, becoming visible and returning
 * from a detail screen restart at page 1 with a fresh oList, while pull-up appends the next page.
 * The HTTP callback parses the JSON and posts message 1 (rows received) or 2 (empty page) to the
 * Handler, which appends rows, advances startPage and refreshes the adapter. Each row shows the
 * offer's total price, and taps open a DIY or a standard detail screen depending on part_type.
 */
package com.synebex.chelingwang.seller.quote.fragement;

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
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListHasFragment extends BaseFragement {

    /**
     * getInstance returns this when it is set; otherwise each call builds a new fragment.
     */
    public static QuoteListHasFragment inquiryFragment;
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;
    private ImageView tv_nothing;
    /**
     * Rows currently shown. Restarts swap in a new list instead of clearing it; both adapters read
     * this field on every call, so they see the replacement once notified.
     */
    private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
    private FinalDb db;
    private List<User> uList;
    private User user;
    private int total_pages;
    private ImageView iv_return;
    private TextView tv_more;
    private View rootView;

    public QuoteListHasFragment() {
    }

    public static QuoteListHasFragment getInstance() {
        if (inquiryFragment == null) {
            return new QuoteListHasFragment();
        }
        return inquiryFragment;
    }

    /**
     * Page number sent with the next request. Restarts set it to 1, and the Handler adds one after
     * each response, so pull-up asks for the page after the last one loaded. For example, a
     * restart sends page 1, the handler makes it 2, and the next pull-up sends 2.
     */
    private int startPage = 0;
    private int pageSize = 10;
    /**
     * The page most recently parsed in onResponse, handed to the Handler, which appends it to
     * oList.
     */
    private List<OfferPartBean> list = new ArrayList<OfferPartBean>();
    /**
     * Message 1 means the page had rows and message 2 means it was empty. Both advance startPage,
     * so an empty page still moves paging on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    oList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage++;
                    break;
                case 2:
                    // startPage of 1 here means the first page after a restart came back empty, so
                    // the list is empty and the placeholder image is shown. Otherwise paging has
                    // reached its end and only a "no more" toast appears.
                    if (startPage==1){
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        tv_nothing.setVisibility(View.VISIBLE);
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }

                    startPage++;
                    break;
            }
        }
    };

    /**
     * The parameter shadows the field of the same name. user must be non-null, because its phone
     * and token are read to build the request, which always asks for status "offered" and pageSize
     * rows.
     */
    private void getMessage(int startPage) {


        OkHttpClientManager.getAsyn("https://api.shop.example/seller/offers?",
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
                            JSONObject object = new JSONObject(response);
                            // Only a message of "ok" counts as success. Any other message is shown
                            // to the user as a toast, and the refresh indicator is stopped without
                            // posting to the Handler.
                            if (object.getString("message").equals("ok")) {
                                total_pages = object.getInt("total_pages");
                                // An empty data array posts message 2, which the Handler treats as
                                // either an empty list or the end of paging.
                                if (object.getJSONArray("data") != null && object.getJSONArray("data").length() != 0) {
                                    list = new ArrayList<OfferPartBean>();
                                    // The anonymous TypeToken subclass keeps the generic
                                    // List<OfferPartBean> type, so Gson maps each array element to
                                    // an OfferPartBean.
                                    Type listType = new TypeToken<List<OfferPartBean>>() {
                                    }.getType();
                                    list = gson.fromJson(object.getJSONArray("data").toString(), listType);
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full())
                , new OkHttpClientManager.Param("status", "offered"),
                new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. Its child views are looked up later in
        // initView, which runs from loadData.
        rootView = View.inflate(getContext(), R.layout.fragment_quote_layout, null);
        return rootView;
    }


    /**
     * If FinalDb holds no User, user stays null; the refresh listeners check the database again
     * before each fetch.
     */
    private void initView() {
        db = FinalDb.create(getActivity());
        uList = db.findAll(User.class);
        if (uList.size() != 0) {
            user = uList.get(0);
        }
        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down (restart) and pull-up (next page) on the same list.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The user is re-read on every pull so that a login made after this fragment was
                // created is picked up. Without a stored user, no request is sent.
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    // oList is replaced rather than cleared; the adapter reads the field on every
                    // call, so it picks up the new list once notified.
                    oList = new ArrayList<OfferPartBean>();
                    sampleListAdapter.notifyDataSetChanged();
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
                    // startPage is not reset here, so this request continues from the last page
                    // loaded and its rows are appended.
                    getMessage(startPage);
                } else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
    }

    /**
     * Row taps start detail screens with request code 1. On return, the list reloads from page 1
     * whatever the result code. If no User is stored, the previously held user is used for the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        db = FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        oList = new ArrayList<OfferPartBean>();
        sampleListAdapter.notifyDataSetInvalidated();
        startPage = 1;
        getMessage(startPage);
    }


    /**
     * Binds oList rows to offered_item_layout. Every binding re-reads the outer oList field, so
     * swapping that list takes effect on the next notify.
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

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.offered_item_layout, null);
            }
            // Guards against binding while oList is empty, for example right after a restart
            // replaced it.
            if (oList.size() != 0) {
                final OfferPartBean bean = oList.get(index);
                TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
                tv_carName.setText(bean.getModel_title());
                TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);
                LinearLayout ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
                ListView lv_part = (ListView) view.findViewById(R.id.lv_part);
                SimpleDraweeView iv_log = (SimpleDraweeView) view.findViewById(R.id.iv_log);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);

                tv_offered.setText("已报价");
                TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
                TextView tv_change = (TextView) view.findViewById(R.id.tv_change);
                // The change button opens the detail screen with "from" set to "order" through
                // plain startActivity, so returning from it does not trigger the reload in
                // onActivityResult, unlike row taps.
                tv_change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oList.get(index).getPart_type().equals("DIY")) {
                            Intent intent = new Intent(getActivity(), QuoteDIYDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(index));
                            intent.putExtra("from", "order");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), QuoteDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(index));
                            intent.putExtra("from", "order");
                            startActivity(intent);
                        }

                    }
                });
                // The total is the sum of quantity times offered price over all parts. For
                // example, parts (2, "15.5") and (1, "30") give 2×15.5 + 1×30 = 61.0, shown as
                // "61.0" because a double is concatenated into the text. A non-numeric quantity or
                // price throws NumberFormatException.
                double total = 0;
                int allnum = 0;
                for (int i = 0; i < bean.getParts().size(); i++) {
                    allnum++;
                    int num = Integer.valueOf(bean.getParts().get(i).getQuantity());
                    double price = Double.valueOf(bean.getParts().get(i).getOffered_price());
                    total = total + num * price;
                }
                tv_price.setText(total + "");
                // DIY offers show their description and brand logo in ll_diy. All other offers
                // show their parts in the nested lv_part list instead.
                if (bean.getPart_type().equals("DIY")) {
                    lv_part.setVisibility(View.GONE);
                    ll_diy.setVisibility(View.VISIBLE);
                    tv_name.setText(bean.getDescription());
                    iv_log.setImageURI(Uri.parse("https://brand-images.shop.example/" + bean.getBrand_logo()));
                } else {
                    ll_diy.setVisibility(View.GONE);
                    lv_part.setVisibility(View.VISIBLE);
                    // A new FootviewAdapter is built on every bind and stored in the single
                    // adapter field, so that field always holds the adapter of the row bound last.
                    adapter = new FootviewAdapter(bean.getParts());
                    lv_part.setAdapter(adapter);
                    lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Intent intent = new Intent(getActivity(), QuoteDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(index));
                            intent.putExtra("from", "has");
                            startActivityForResult(intent, 1);

                        }
                    });
                }

                // This listener is replaced on every bind. It reads the tapped position rather
                // than this row's index, so whichever one was set last behaves the same.
                lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // the pull-to-refresh header takes position 0
                        if (oList.get(position - 1).getPart_type().equals("DIY")) {
                            Intent intent = new Intent(getActivity(), QuoteDIYDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(position - 1));
                            intent.putExtra("from", "has");
                            startActivityForResult(intent, 1);
                        } else {
                            Intent intent = new Intent(getActivity(), QuoteDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(position - 1));
                            intent.putExtra("from", "has");
                            startActivityForResult(intent, 1);
                        }

                    }
                });
            }
            return view;
        }

        private FootviewAdapter adapter;
    }

    /**
     * Lists the OfferParts of one offer inside a row. It must be built with the list constructor,
     * because getCount and getItem read plist directly.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;

        public FootviewAdapter() {
        }

        public FootviewAdapter(List<OfferPart> plist) {
            this.plist = plist;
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

        /**
         * Holds the view holder of the row being bound. It is created and stored as the row's tag
         * on first inflation and read back from the tag when the row is recycled.
         */
        private ListItemView listItemView = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);

                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            if (plist.size() != 0) {
                OfferPart object = (OfferPart) getItem(position);
                listItemView.tv_name.setText(object.getPart_name());
                listItemView.tv_num.setText(object.getQuantity());
                // Preference codes pick the label: CRT shows the original-factory label, CHP shows
                // the equivalent-quality label, and any other value shows the brand-part label.
                if (object.getPreference().equals("CRT")) {
                    listItemView.tv_class.setText("原厂件");
                } else if (object.getPreference().equals("CHP")) {
                    listItemView.tv_class.setText("同质件");
                } else {
                    listItemView.tv_class.setText("品牌件");
                }

                listItemView.iv_logo.setImageURI(Uri.parse("https://parts-images.shop.example/" + object.getPicture()));
            }
            return convertView;
        }

        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);

            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);

        }

        public final class ListItemView {
            public TextView tv_num;
            public TextView tv_name;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;

        }

    }

    /**
     * Each time the fragment becomes visible and a User is stored, the list restarts from page 1.
     * The adapter check is needed because this can run before initView has created the adapter.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser ) {
            db = FinalDb.create(getActivity());
            List<User> list = db.findAll(User.class);
            if (list.size() != 0) {
                user = list.get(0);
                oList = new ArrayList<OfferPartBean>();
                if (sampleListAdapter != null) {
                    sampleListAdapter.notifyDataSetChanged();
                }
                startPage = 1;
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
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }
}
