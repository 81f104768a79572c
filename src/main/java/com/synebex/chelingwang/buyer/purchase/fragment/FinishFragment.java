/*
 * Shows the buyer's finished orders in a pull-to-refresh list, loaded page by page from a remote
 * endpoint. getMessage sends a GET request, parses an "ok" reply into the field list, and posts
 * message 1 (rows found) or 2 (empty page) to a Handler. The Handler appends list to oList,
 * advances startPage and refreshes SampleListAdapter. Pull-down, becoming visible and returning
 * from the detail screen each reset oList and set startPage to 1, while pull-up requests the
 * stored startPage. Each row offers a seller chat, which records the seller as a Friend in the
 * local FinalDb first, and shows either one DIY part or a nested part list built by
 * FootviewAdapter.
 */
package com.synebex.chelingwang.buyer.purchase.fragment;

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
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseDetailActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishFragment extends BaseFragement {
    private PullToRefreshListView lv_inquiry;
    private ImageView tv_nothing, iv_return;
    private TextView tv_more;
    private User user;
    /**
     * oList holds every row the adapter shows; list holds only the latest parsed page until
     * handler case 1 merges it into oList.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    private List<OfferPartBean> list = new ArrayList<>();
    /**
     * Next page number to request. It stays 0 until a reset sets it to 1, and each handler message
     * adds one.
     */
    private int startPage = 0;
    private int total_pages;
    private int pageSize = 10;
    private View rootView;
    private SampleListAdapter sampleListAdapter;
    public static FinishFragment finishFragment;
    /**
     * Returns the static field when it is set, otherwise a new fragment that is not stored in the
     * field, so each call made while the field is null yields a different instance.
     */
    public static FinishFragment getInstance() {
        if (finishFragment == null)
            return new FinishFragment();
        else
            return finishFragment;
    }
    /**
     * Opened in setUserVisibleHint and onActivityResult; the refresh listeners and the contact
     * button read it, so one of those methods must run first.
     */
    private FinalDb db;
    /**
     * Message 1 means a non-empty page is waiting in list, and message 2 means the server returned
     * an empty data array.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Appends instead of replacing, so pages add up until a reset swaps in a fresh
                    // oList.
                    oList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    // Example: a reset sets startPage to 1, page 1 arrives, startPage becomes 2,
                    // and the next pull-up asks for page 2.
                    startPage++;
                    break;
                case 2:
                    // An empty page while startPage is 1 can only be the first page after a reset,
                    // so there are no orders at all and the placeholder image appears; on a later
                    // page it just means the end of the data.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        // The reset list is empty now: the old rows go too.
                        sampleListAdapter.notifyDataSetChanged();
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }
                    // Advanced even on an empty page, so the next pull-up asks for the page after
                    // the empty one.
                    startPage++;
                    break;
            }
        }
    };

    /**
     * Reads the oList field on every call rather than holding its own copy, so swapping the field
     * changes what it shows once it is notified.
     */
    private class SampleListAdapter extends BaseAdapter {
        private FootviewAdapter adapter;
        private int selectedIndex = 0;

        @Override
        public int getCount() {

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
        public View getView(final int index, View view, ViewGroup viewGroup) {

            // Only a null view is inflated; a recycled row keeps its layout, and its children are
            // looked up again on each bind.
            if (view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(
                        getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.offered_item_layout, null);
            }
            if (oList.size() != 0) {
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
                tv_change.setVisibility(View.VISIBLE);
                tv_change.setText("联系卖家");
                tv_change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scans every stored Friend without stopping early; has ends true if any
                        // id matches the seller.
                        Boolean has = false;

                        List<Friend> friendList = db.findAll(Friend.class);
                        for (int i = 0; i < friendList.size(); i++) {
                            if (friendList.get(i).getId().equals(bean.getSeller_id())) {
                                has = true;
                            }
                        }
                        // Both branches open the same private chat; the else branch first saves
                        // the seller's id, name and avatar as a Friend, so later taps take the
                        // first branch.
                        if (has) {
                            RongIM.getInstance().startConversation(getActivity(),
                                    Conversation.ConversationType.PRIVATE,
                                    bean.getSeller_id(), bean.getSeller_name());
                        } else {

                            Friend friend = new Friend();
                            friend.setId(bean.getSeller_id());
                            friend.setName(bean.getSeller_name());
                            friend.setIcon(bean.getSeller_avatar());
                            db.save(friend);


                            RongIM.getInstance().startConversation(getActivity(),
                                    Conversation.ConversationType.PRIVATE,
                                    bean.getSeller_id(), bean.getSeller_name());
                        }
                    }
                });
                tv_offered.setText(bean.getStatus_text());
                tv_price.setText("" + bean.getAmount_text());
                // A DIY order shows only the first element of parts plus the brand logo, whose URL
                // is the fixed host prefix followed by brand_logo.
                if (bean.getPart_type().equals("DIY")) {
                    lv_part.setVisibility(View.GONE);
                    ll_diy.setVisibility(View.VISIBLE);
                    tv_name.setText(bean.getParts().get(0).getPart_name());
                    iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.partsapp.example/"+bean.getBrand_logo()));
                } else {
                    ll_diy.setVisibility(View.GONE);
                    lv_part.setVisibility(View.VISIBLE);
                    // A new FootviewAdapter is built on every bind, and the adapter field keeps
                    // only the last one.
                    adapter = new FootviewAdapter(bean.getParts());
                    lv_part.setAdapter(adapter);
                    // Which nested part was tapped is ignored: the whole order at index, captured
                    // from this bind, goes to the detail screen.
                    lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view,
                                                int i, long l) {
                            Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
                            intent.putExtra("OfferPartBean", oList.get(index));
                            intent.putExtra("from", "finish");
                            // Request code 1; onActivityResult reloads the list whatever the
                            // request or result code.
                            startActivityForResult(intent, 1);
                        }
                    });
                }
                // Set again on every bind, with the same effect each time, because it reads the
                // tapped position rather than this row's index.
                lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
                        // the refresh header occupies the first list position
                        intent.putExtra("OfferPartBean", oList.get(i - 1));
                        intent.putExtra("from", "finish");
                        startActivityForResult(intent, 1);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Needs rootView from onCreateView; it is reached through loadData.
     */
    private void initView() {
        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH enables pull-down for a full reload and pull-up for the next page.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Login is judged by any stored User row, yet getMessage reads the user field,
                // which only setUserVisibleHint and onActivityResult fill.
                if (db.findAll(User.class).size() != 0) {
                    // Swapped rather than cleared; the adapter reads the field, so it is notified
                    // of the new list at once.
                    oList = new ArrayList<>();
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
                    // startPage already points past the last page the handler processed, so this
                    // asks for the following page.
                    getMessage(startPage);
                } else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Created only here, which is why setUserVisibleHint checks it for null: that hook can run
        // before the views exist.
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Reopens the database and takes the first stored User; if the table is empty, the
        // previous user value stays.
        db = FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        oList = new ArrayList<>();
        // Invalidated rather than changed, so the list treats its old data as no longer valid.
        sampleListAdapter.notifyDataSetInvalidated();
        startPage = 1;
        // getMessage reads the user's phone and token, so nothing is fetched without a user.
        if (user != null)
            getMessage(startPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Runs only when the fragment becomes visible, and each time it does the same reset and
        // first-page load as onActivityResult.
        if (isVisibleToUser) {
            Log.e("setUserVisibleHint", "setUserVisibleHint");

            db = FinalDb.create(getActivity());
            List<User> list = db.findAll(User.class);
            if (list.size() != 0) {
                user = list.get(0);
            }
            oList = new ArrayList<>();
            if (sampleListAdapter != null) {
                sampleListAdapter.notifyDataSetChanged();
            }
            startPage = 1;
            if (user != null)
                getMessage(startPage);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.finish_quote_layout, container, false);
        return rootView;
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
        // Ignores its argument and always passes true to the base class.
        super.prepareFetchData(true);
    }

    /**
     * The parameter hides the field of the same name, so the page sent is the value passed in, and
     * the field changes only in the handler. Params are phone, status "histories", page, size
     * (pageSize, 10) and token, so user must be non-null.
     */
    private void getMessage(final int startPage) {
        OkHttpClientManager.getAsyn("https://api.partsapp.example/buyer/orders?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Ends the refresh and shows a network error; startPage is unchanged, so a
                        // retry asks for the same page.
                        Log.e("test", e.toString());
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        Gson gson = new Gson();

                        try {

                            JSONObject obj = new JSONObject(response);

                            // Any message other than "ok" ends the refresh and is shown to the
                            // user as it is, and neither handler case runs.
                            if (obj.getString("message").equals("ok")) {

                                total_pages = obj.getInt("total_pages");

                                // With org.json, a missing "data" key throws JSONException, which
                                // the catch below only prints, so neither handler case runs.
                                if (obj.getJSONArray("data") != null && obj.getJSONArray("data").length() != 0) {
                                    list = new ArrayList<>();
                                    // The empty list created just before is replaced at once by
                                    // the Gson result, parsed from the array's JSON text as a list
                                    // of OfferPartBean.
                                    list = gson.fromJson(obj.getJSONArray("data").toString(),
                                            new TypeToken<List<OfferPartBean>>() {
                                            }.getType());

                                    // The merge into oList and the startPage change happen in the
                                    // handler, not in this callback.
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("status", "histories"),
                new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("token", user.getToken()));

    }

    /**
     * Feeds the nested part list inside one non-DIY order row; plist is the order's parts, given
     * to the second constructor.
     */
    public class FootviewAdapter extends BaseAdapter {

        private List<OfferPart> plist;
        /**
         * Shared holder slot, overwritten with the current row's holder on each getView.
         */
        private ListItemView listItemView = null;

        public FootviewAdapter() {
            super();
        }

        public FootviewAdapter(List<OfferPart> plist) {
            super();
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart object = (OfferPart) getItem(position);
            // Holder pattern: a new row inflates and caches its child views in its tag; a recycled
            // row reads them back without further lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(object.getPart_name());
            listItemView.tv_num.setText(object.getQuantity());
            // The picture URL is the fixed host prefix followed by the part's picture name.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.partsapp.example/" + object.getPart_picture()));
            return convertView;
        }

        /**
         * tv_class is looked up and kept in the holder, but getView does not set it.
         */
        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        public final class ListItemView {
            public TextView tv_name, tv_num, tv_class;
            public SimpleDraweeView iv_logo;
        }
    }
}
