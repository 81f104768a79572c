/*
 * Lists the buyer's orders in the "to_comment" state, fetched ten per page from the orders
 * endpoint through OkHttpClientManager.getAsyn. Each response is parsed into OfferPartBean objects
 * in the callback, and a Handler message then appends them to oList, advances startPage and pushes
 * the three badge counts to whichever host is showing the tab. Pulling down, the tab becoming
 * visible and returning from the detail screen each reset oList and startPage to 1 before
 * fetching. Pulling up requests startPage again without a reset, so pages accumulate. Each row
 * shows one order and offers a chat with the seller through RongIM and a link to
 * PurchaseDetailActivity.
 */
package com.synebex.chelingwang.buyer.purchase.fragment;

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
import com.synebex.chelingwang.buyer.purchase.PurchaseFragment;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseActivity;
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

/**
 * Tab that lists the user's orders in "to_comment" state, paged ten at a time with pull-to-refresh
 * in both directions. Each response also refreshes three badge counts on the hosting tab strip.
 */
public class CommentFragment extends BaseFragement {
    private View rootView;
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;
    private FinalDb db;
    private User user;
    private ImageView tv_nothing;
    /**
     * oList is the list the adapter shows. list holds only the latest parsed page and hands it
     * from the network callback to the handler, which appends it to oList.
     */
    private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
    private List<OfferPartBean> list = new ArrayList<OfferPartBean>();
    private TextView tv_more;
    private ImageView iv_return;
    /**
     * The next page to request, starting at 1. The handler increments it after every page, empty
     * or not. Example: after page 1 loads it becomes 2, so the next pull-up asks for page 2.
     */
    private int startPage = 1;
    private int pageSize = 10;
    private int total_pages;

    /**
     * The most recent counts from the response's list_count object. The handler copies them onto
     * the tab badges.
     */
    private int to_pay_num = 0;
    private int to_receive_num = 0;
    private int to_comment_num = 0;


    public static CommentFragment commentFragment;

    /**
     * Returns the static commentFragment when it has been set, otherwise a new fragment.
     */
    public static CommentFragment getInstance() {

        return commentFragment == null ? new CommentFragment() : commentFragment;
    }

    /**
     * Message 1 means a non-empty page is in list and message 2 means the page was empty. Both
     * branches end by updating the badges.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Appended rather than replaced, so pull-up pages add to the rows already
                    // shown.
                    oList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage++;
                    // Badge indices 0, 2 and 3 receive the to_pay, to_receive and to_comment
                    // counts. The static setter is chosen by whether the host is PurchaseActivity
                    // or not.
                    if (getActivity() instanceof PurchaseActivity) {
                        PurchaseActivity.setShowNum(0, to_pay_num);
                        PurchaseActivity.setShowNum(2, to_receive_num);
                        PurchaseActivity.setShowNum(3, to_comment_num);
                    } else {
                        PurchaseFragment.setShowNum(0, to_pay_num);
                        PurchaseFragment.setShowNum(2, to_receive_num);
                        PurchaseFragment.setShowNum(3, to_comment_num);
                    }

                    break;
                case 2:
                    // An empty first page means there are no orders at all, so the empty image is
                    // shown. An empty later page only means the end was reached.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        // The reset list is empty now: the old rows go too.
                        sampleListAdapter.notifyDataSetChanged();
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();

                    }
                    // Incremented even for an empty page. Example: with three pages, loading page
                    // 4 returns nothing and startPage becomes 5.
                    startPage++;
                    if (getActivity() instanceof PurchaseActivity) {
                        PurchaseActivity.setShowNum(0, to_pay_num);
                        PurchaseActivity.setShowNum(2, to_receive_num);
                        PurchaseActivity.setShowNum(3, to_comment_num);
                    } else {
                        PurchaseFragment.setShowNum(0, to_pay_num);
                        PurchaseFragment.setShowNum(2, to_receive_num);
                        PurchaseFragment.setShowNum(3, to_comment_num);
                    }

                    break;
            }
        }

        ;
    };

    /**
     * Requests one page of to_comment orders with the stored user's phone and token, page and size
     * 10. user must be non-null because its getters are called while the parameters are built.
     * Callers first check for a stored User.
     */
    private void getMessage(int page) {

        OkHttpClientManager.getAsyn("https://api.carparts.example/buyer/orders?",
                new OkHttpClientManager.StringCallback() {

                    // Stops the refresh indicator and reports a network problem. startPage is
                    // unchanged, so the next pull retries the same page.
                    @Override
                    public void onFailure(Request request, IOException e) {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {

                        Log.e("response", response);
                        Gson gson = new Gson();
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            // The page count and all three badge counts are read before data is
                            // checked, so the badges update even when the page is empty.
                            if (object.getString("message").equals("ok")) {

                                total_pages = object.getInt("total_pages");//总页数
                                to_pay_num = object.getJSONObject("list_count").getInt("to_pay");
                                to_comment_num=object.getJSONObject("list_count").getInt("to_comment");
                                to_receive_num=object.getJSONObject("list_count").getInt("to_receive");
                                // org.json's getJSONArray throws JSONException for a missing or
                                // non-array "data" key rather than returning null. That case
                                // reaches the catch below, where it is only logged.
                                if (object.getJSONArray("data") == null || object.getJSONArray("data").length() == 0) {
                                    handler.sendEmptyMessage(2);
                                } else {

                                    list = new ArrayList<OfferPartBean>();

                                    // Gson maps each element of "data" to an OfferPartBean. The
                                    // handler reads the list field after the message arrives.
                                    list = gson.fromJson(object.getJSONArray("data").toString(),
                                            new TypeToken<List<OfferPartBean>>() {
                                            }.getType());
                                    handler.sendEmptyMessage(1);
                                }
                            } else {
                                // When the message is not "ok", the refresh ends but no handler
                                // message is sent, so startPage and the badges stay as they were.
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("status", "to_comment"),
                new OkHttpClientManager.Param("page", page + ""), new OkHttpClientManager.Param("size", pageSize + ""), new OkHttpClientManager.Param("token", user.getToken()));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates the layout. Views are looked up and wired in initView, which loadData
        // calls.
        rootView = inflater.inflate(R.layout.comment_quote_layout, container,
                false);

        return rootView;
    }


    /**
     * Loads the first stored User and, when none exists, leaves user unchanged. It then wires the
     * list, whose Mode.BOTH enables both pull directions, and attaches the adapter.
     */
    private void initView() {
        db = FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }

        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView
                .findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(
                android.R.color.transparent);
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Login is checked against the database rather than the user field, so a
                        // refresh works once any User row exists.
                        if (db.findAll(User.class).size() != 0) {
                            // oList is replaced before the request so page 1 does not land after
                            // stale rows. The adapter reads the field on every call, so it is
                            // notified of the new list at once.
                            oList = new ArrayList<OfferPartBean>();
                            sampleListAdapter.notifyDataSetChanged();
                            startPage = 1;
                            getMessage(startPage);
                        } else {
                            lv_inquiry.onRefreshComplete();
                            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT)
                                    .show();

                        }

                    }


                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        if (db.findAll(User.class).size() != 0) {
                            // No reset here: startPage already points past the last page loaded,
                            // and the result is appended to oList.
                            getMessage(startPage);
                        } else {
                            lv_inquiry.onRefreshComplete();
                            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT)
                                    .show();

                        }
                    }
                });
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);

    }


    /**
     * The detail activity is started with request code 1, and this reloads page 1 on return for
     * any request or result code. The adapter is invalidated before the fetch so the old rows
     * disappear at once. No fetch is made when no User is stored.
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
        if (user != null) {
            getMessage(startPage);
        }


    }


    /**
     * The system can call this before initView has run, so the adapter may still be null and is
     * checked. When the tab becomes visible it reloads the user and fetches page 1 from scratch.
     */
    @Override
    public void setUserVisibleHint
            (boolean
                     isVisibleToUser) {
        if (isVisibleToUser) {
            Log.e("setUserVisibleHint", "setUserVisibleHint");
            db = FinalDb.create(getActivity());
            List<User> list = db.findAll(User.class);
            if (list.size() != 0) {
                user = list.get(0);
            }

            oList = new ArrayList<OfferPartBean>();
            if (sampleListAdapter != null) {
                sampleListAdapter.notifyDataSetChanged();
            }
            startPage = 1;
            if (user != null) {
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
        // Always asks the base class to fetch, so every resume is a forced update.
        prepareFetchData(true);
    }


    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // The forceUpdate argument is ignored and true is always passed up.
        super.prepareFetchData(true);
    }


    /**
     * Backs the nested part list in a non-DIY row, one item per OfferPart. A holder object cached
     * in each row's tag avoids repeated findViewById calls on recycled rows.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;
        private ListItemView listItemView = null;

        public FootviewAdapter() {

        }

        public FootviewAdapter(List<OfferPart> list) {
            plist = list;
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
            // Returns 0 for every item, so ids cannot tell parts apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart object = (OfferPart) getItem(position);
            // A new row gets a fresh holder stored as its tag. A recycled row reuses the holder
            // found there.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.part_list_item, parent, false);

                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(object.getPart_name());
            listItemView.tv_num.setText(object.getQuantity());
            // The picture address is a fixed prefix joined with the part's part_picture value.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.carparts.example/" + object.getPart_picture()));
            return convertView;
        }

        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView
                    .findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView
                    .findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView
                    .findViewById(R.id.iv_logo);
        }

        public final class ListItemView { // 自定义控件集合
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;

        }

    }




    /**
     * Reads the oList field on every call, so replacing oList and then notifying the adapter is
     * enough to switch what it shows.
     */
    private class SampleListAdapter extends BaseAdapter {

        /**
         * Holds the adapter made for the most recent non-DIY row. Each such row gets a new
         * FootviewAdapter over its own parts.
         */
        private FootviewAdapter adapter;
        private int lastPosition = 0;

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
        public View getView(final int index, View view, ViewGroup viewGroup) {


            // Recycled views are reused without a holder, so every child view is looked up again
            // on each call.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.offered_item_layout,
                        null);

            }
            // Guards against binding when oList has just been emptied by a reset.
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
                tv_change.setText("联系卖家");
                tv_change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scans every stored Friend for the seller's id. When none matches, the
                        // seller's id, name and avatar are saved as a Friend first, and in either
                        // case a private conversation with the seller is opened.
                        Boolean has = false;
                        List<Friend> friendList = db.findAll(Friend.class);
                        for (int i = 0; i < friendList.size(); i++) {
                            if (friendList.get(i).getId().equals(bean.getSeller_id())) {
                                has = true;
                            }
                        }
                        if (has) {
                            RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.PRIVATE, bean.getSeller_id(), bean.getSeller_name());
                        } else {
                            Friend friend = new Friend();
                            friend.setId(bean.getSeller_id());
                            friend.setName(bean.getSeller_name());
                            friend.setIcon(bean.getSeller_avatar());

                            db.save(friend);
                            RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.PRIVATE, bean.getSeller_id(), bean.getSeller_name());
                        }

                    }
                });
                tv_offered.setText(bean.getStatus_text());
                tv_price.setText("" + bean.getAmount_text());
                // For DIY orders only the first part's name and the brand logo are shown. This
                // needs part_type to be non-null and parts to contain at least one item.
                if (bean.getPart_type().equals("DIY")) {
                    lv_part.setVisibility(View.GONE);
                    ll_diy.setVisibility(View.VISIBLE);
                    tv_name.setText(bean.getParts().get(0).getPart_name());
                    iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.carparts.example/" + bean.getBrand_logo()));
                } else {
                    ll_diy.setVisibility(View.GONE);
                    lv_part.setVisibility(View.VISIBLE);
                    adapter = new FootviewAdapter(bean.getParts());
                    lv_part.setAdapter(adapter);
                    // Tapping any nested part opens the detail for the enclosing order, using the
                    // outer index. Request code 1 makes onActivityResult reload the list on
                    // return.
                    lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent i = new Intent(getActivity(), PurchaseDetailActivity.class);
                            i.putExtra("OfferPartBean", oList.get(index));
                            i.putExtra("from", "comment");
                            startActivityForResult(i, 1);
                        }
                    });

                }
                // the pull-to-refresh list has a header row, so item positions are offset by one
                lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getActivity(), PurchaseDetailActivity.class);
                        // Example: tapping the first order row arrives as position 1 and opens
                        // oList.get(0).
                        i.putExtra("OfferPartBean", oList.get(position - 1));
                        i.putExtra("from", "comment");
                        startActivityForResult(i, 1);
                    }
                });
            }

            // Returned even when oList is empty, in which case the view is left as it was inflated
            // or recycled.
            return view;
        }


    }


}
