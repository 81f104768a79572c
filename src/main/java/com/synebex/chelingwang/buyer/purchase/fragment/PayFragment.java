/*
 * Shows the signed-in buyer's orders that await payment as a paged pull-to-refresh list, and opens
 * the order detail screen from a row. getMessage requests one page with status to_pay. Its
 * callback stores the rows in list and the tab counts in the count fields, then signals the
 * handler. The handler appends the page to oList, advances startPage and pushes the counts to the
 * tab strip. A full reload (pull down, becoming visible, or returning from the detail screen)
 * swaps in an empty oList, sets startPage to 1 and fetches again, while pull-up fetches the page
 * startPage points to. SampleListAdapter builds each order row, and FootviewAdapter lists the
 * parts of a non-DIY order.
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
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends BaseFragement {
    public static PayFragment payFragment;

    private View rootView;
    /**
     * Rows the outer adapter shows. Reloads replace this reference rather than clear it, so each
     * page is appended to whatever list is current when the handler runs.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    private ImageView tv_nothing;
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;
    /**
     * Last parsed page, written by the network callback and read by the handler's case 1.
     */
    private List<OfferPartBean> list = new ArrayList<>();
    private FinalDb db;
    private User user;
    private ImageView iv_return;
    private TextView tv_more;
    /**
     * Next page number to request. A reload sets it to 1 and the handler adds one after every
     * reply, with rows or without; it is 0 until the first reload.
     */
    private int startPage = 0;
    private int pageSize = 10;
    private int total_pages;//总共多少页
    /**
     * Badge counts taken from list_count on each reply whose message is ok; the handler pushes
     * them to the tab strip.
     */
    private int to_pay_num = 0;
    private int to_receive_num = 0;
    private int to_comment_num = 0;
    /**
     * The default constructor binds to the looper of the thread that builds the fragment. Message
     * 1 means a page came with rows, and message 2 means it came empty.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Pages accumulate: a reload requests page 1, whose 10 rows land here, and
                    // startPage becomes 2. A pull-up then requests page 2, whose rows follow, and
                    // startPage becomes 3.
                    oList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);

                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage++;
                    // The tab badge counts from list_count are pushed to the hosting tab strip
                    // (PurchaseFragment's, or PurchaseActivity's) at indexes 0, 2 and 3 on both
                    // the data and empty paths.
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
                    // startPage is still 1 only when this reply answered a reload, so an empty
                    // reply means there are no orders at all; any later empty page means the end
                    // of the list.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        // The reset list is empty now: the old rows go too.
                        sampleListAdapter.notifyDataSetChanged();

                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();

                    }
                    // Incremented even for an empty page, so each further pull-up asks for the
                    // next number, e.g. an empty page 3 leaves startPage at 4.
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
    };

    /**
     * Returns payFragment when it is set and a new PayFragment otherwise; the new instance is not
     * stored in payFragment.
     */
    public static PayFragment getInstance() {
        if (payFragment == null) {
            return new PayFragment();
        } else {
            return payFragment;
        }
    }

    /**
     * The user field must be set before this runs, because its phone and token are read when the
     * request parameters below are built. The page argument is sent as page and pageSize as size.
     */
    private void getMessage(int startPage) {
        OkHttpClientManager.getAsyn("https://api.shop.example/buyer/orders?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A failed request only ends the spinner; no handler message is sent, so
                        // startPage stays and the next pull asks for the same page.
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response);
                            // A message value of "ok" is the only success test; any other value is
                            // shown to the user as is.
                            if (object.getString("message").equals("ok")) {
                                total_pages = object.getInt("total_pages");

                                // Each getInt throws JSONException when list_count or the key is
                                // absent, which lands in the catch below.
                                to_pay_num = object.getJSONObject("list_count").getInt("to_pay");
                                to_comment_num = object.getJSONObject("list_count").getInt("to_comment");
                                to_receive_num = object.getJSONObject("list_count").getInt("to_receive");
                                // An empty data array sends message 2 instead of 1, so the handler
                                // can tell "no orders" from "no more pages".
                                if (object.getJSONArray("data") != null && object.getJSONArray("data").length() != 0) {
                                    list = new ArrayList<>();
                                    // The TypeToken keeps the element type, so Gson builds
                                    // OfferPartBean objects rather than generic maps.
                                    list = gson.fromJson(object.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>() {
                                    }.getType());
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                // A non-"ok" reply ends the refresh and shows the server message; it
                                // sends nothing to the handler, so startPage is left unchanged.
                                lv_inquiry.onRefreshComplete();
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A parse error is only printed: no handler message goes out, and the
                            // refresh indicator is not ended here.
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("status", "to_pay"), new OkHttpClientManager.Param("page", startPage + ""), new OkHttpClientManager.Param("size", pageSize + ""), new OkHttpClientManager.Param("token", user.getToken()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; initView looks its children up later through rootView.
        rootView = inflater.inflate(R.layout.pay_quote_layout, container, false);
        return rootView;
    }

    private void initView() {
        // The first stored User row is taken as the signed-in user. With no rows, user keeps its
        // previous value, which is null at first.
        db = FinalDb.create(getActivity());

        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        // A transparent selector hides the press highlight on rows.
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH turns on pull-down (full reload) and pull-up (next page).
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);

        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The database is read again on every pull, so a login or logout after initView is
                // noticed; the request still uses the user field loaded earlier.
                if (db.findAll(User.class).size() != 0) {
                    // A new list is assigned rather than clearing the old one. The adapter reads
                    // the oList field, so it is notified at once and the old rows go.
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
                    // Continues from the startPage the handler left after the last reply.
                    getMessage(startPage);
                } else {

                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();


                }
            }
        });
        // Built last and bound to the list, so it reads the fields set above through oList.
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
    }

    /**
     * One row per order in oList; each row opens PurchaseDetailActivity with the order, from="pay"
     * and request code 1, whose result onActivityResult turns into a reload.
     */
    private class SampleListAdapter extends BaseAdapter {
        private int lastPosition = 0;
        private FootviewAdapter adapter;

        @Override
        public int getCount() {

            return oList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return oList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {

            // Recycled rows are reused as they are, and every child view is set again below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.offered_item_layout,
                        null);
            }

            // The bean is read at bind time; the click handlers read oList again when they fire.
            final OfferPartBean bean = oList.get(position);
            TextView tv_carName = ((TextView) convertView.findViewById(R.id.tv_carName));
            tv_carName.setText(bean.getModel_title());
            TextView tv_offered = ((TextView) convertView.findViewById(R.id.tv_offered));
            LinearLayout ll_diy = (LinearLayout) convertView.findViewById(R.id.ll_diy);
            ListView lv_part = (ListView) convertView.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log = (SimpleDraweeView) convertView.findViewById(R.id.iv_log);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            TextView tv_change = (TextView) convertView.findViewById(R.id.tv_change);

            tv_change.setText("去支付");
            // The button opens the detail screen for this row's order.
            tv_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
                    intent.putExtra("OfferPartBean", oList.get(position));
                    intent.putExtra("from", "pay");
                    startActivityForResult(intent, 1);
                }
            });
            tv_offered.setText(bean.getStatus_text());
            tv_price.setText(bean.getAmount_text() + "");
            // A DIY order shows only the first part's name and the brand logo, so its parts list
            // must hold at least one entry.
            if (bean.getPart_type().equals("DIY")) {
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(bean.getParts().get(0).getPart_name());
                iv_log.setImageURI(Uri.parse("https://brand-images.shop.example/" + bean.getBrand_logo()));
            } else {
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // A fresh parts adapter is made on each bind; the adapter field holds only the
                // most recent one.
                adapter = new FootviewAdapter(bean.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
                        intent.putExtra("OfferPartBean", oList.get(position));
                        intent.putExtra("from", "pay");
                        startActivityForResult(intent, 1);
                    }
                });
            }
            // The outer list's item listener is set again on every bind, and each call replaces
            // the one before.
            lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // the pull-to-refresh header occupies row 0
                    Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
                    intent.putExtra("OfferPartBean", oList.get(arg2 - 1));
                    intent.putExtra("from", "pay");
                    startActivityForResult(intent, 1);

                }
            });

            return convertView;
        }

    }

    /**
     * Lists the parts of one order inside its row, with a view holder kept in each row's tag.
     */
    public class FootviewAdapter extends BaseAdapter {
        private ListItemView listItemView = null;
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
        public Object getItem(int arg0) {
            return plist.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart bean = (OfferPart) getItem(position);
            //判断页面显示的内容是否为空
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
//              将该对象存储于View当中，便于在不用新建布局的情况下，其他视图对内部的数据进行疯转
                convertView.setTag(listItemView);

            } else {
                // A recycled row already carries its holder, so no lookups are repeated.
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(bean.getPart_name());
            listItemView.tv_num.setText(bean.getQuantity());
            // The image address is the fixed base followed by the part's picture value.
            listItemView.iv_logo.setImageURI(Uri.parse("https://part-images.shop.example/" + bean.getPart_picture()));

            return convertView;
        }

        /**
         * Fills the holder's fields once per newly inflated row.
         */
        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);

        }

        public final class ListItemView {                    //自定义控件集合
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from a started activity, whatever its request or result code, reloads the
        // user and restarts from page 1.
        super.onActivityResult(requestCode, resultCode, data);
        db = FinalDb.create(getActivity());

        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }

        oList = new ArrayList<>();
        // The old reference is gone, so the list is told its data is no longer valid before the
        // refetch.
        sampleListAdapter.notifyDataSetInvalidated();
        startPage = 1;
        getMessage(startPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a switch to visible triggers a reload; becoming hidden changes nothing here.
        if (isVisibleToUser) {
            Log.e("setUserVisibleHint", "setUserVisibleHint");
            db = FinalDb.create(getActivity());

            List<User> list = db.findAll(User.class);
            if (list.size() != 0) {
                user = list.get(0);
            }
            oList = new ArrayList<>();
            // This can run before initView has built the adapter, hence the null check.
            if (sampleListAdapter != null) {
                sampleListAdapter.notifyDataSetChanged();
            }
            startPage = 1;
            // Without a stored user nothing is requested and the list stays empty.
            if (user != null) {
                getMessage(startPage);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void loadData() {
        // Building the views is all this hook does; the data comes from a pull, a visibility
        // change or a returned activity.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareFetchData(true);
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // The forceUpdate argument is ignored; the base class always receives true.
        super.prepareFetchData(true);

    }
}
