/*
 * Shows the signed-in seller's orders that are waiting for a comment, as a paged pull-to-refresh
 * list. Pulling down, becoming visible or returning from the detail screen empties the list and
 * requests page 1, while pulling up requests the page held in startPage. Each response is parsed
 * on the network callback into the list field and posted to the handler, which appends it to
 * oList, advances startPage and pushes the to_deliver and to_comment counts to SalesInfoFragment.
 * The row adapter reads oList directly, and each order row shows either one DIY part with its
 * brand logo or a nested list of parts through FootviewAdapter. Tapping a row, its button or a
 * nested part opens SalesDetailActivity with request code 1, and any result reloads the list.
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

public class SalesCommentFragment extends BaseFragement {

    private PullToRefreshListView lv_inquiry;
    /**
     * Rows the adapter shows. Resets assign a new list instead of clearing it, which works because
     * the adapter reads this field itself rather than holding the list.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    /**
     * The page most recently parsed by the network callback; the handler appends it to oList when
     * message 1 arrives.
     */
    private List<OfferPartBean> list = new ArrayList<>();
    private SampleListAdapter sampleListAdapter;
    private ImageView iv_nothing;
    /**
     * Next page to request. Resets set it to 1 before fetching, and each handler message adds one,
     * so after page 1 is handled it is 2 and a pull-up asks for page 2.
     */
    private int startPage = 0;
    /**
     * Sent as the size parameter of every request.
     */
    private int pageSize = 10;
    private View rootView;
    private int total_pages;
    private FinalDb db;
    private User user;
    private TextView tv_more;
    public static SalesCommentFragment commentFragment;

    /**
     * Returns the static commentFragment when it is set, otherwise a new fragment on each call.
     */
    public static SalesCommentFragment getInstance() {
        if (commentFragment == null) {
            return new SalesCommentFragment();
        }
        return commentFragment;
    }

    /**
     * Taken from list_count of the latest "ok" response and pushed by the handler to
     * SalesInfoFragment slots 1 and 3.
     */
    private int to_deliver_num = 0;
    private int to_comment_num = 0;

    // 1: a page of orders was loaded; 2: the response had no orders
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built without a Looper argument, so these cases run on the thread
            // that created the fragment.
            switch (msg.what) {
                case 1:
                    // Appending lets a pull-up add page 2 below page 1; every reset has already
                    // replaced oList with an empty list.
                    oList.addAll(list);
                    iv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    // Both cases advance startPage, so an empty page still moves the next pull-up
                    // past it.
                    startPage++;
                    SalesInfoFragment.setShowNum(1, to_deliver_num);
                    SalesInfoFragment.setShowNum(3, to_comment_num);
                    break;
                case 2:
                    // startPage is 1 only when the empty answer was for a reset's first request,
                    // so the empty image is shown; an empty answer to a later pull-up, say page 3,
                    // shows the "no more" toast instead.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        iv_nothing.setVisibility(View.VISIBLE);
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }
                    startPage++;
                    SalesInfoFragment.setShowNum(1, to_deliver_num);
                    SalesInfoFragment.setShowNum(3, to_comment_num);
                    break;
            }
        }
    };

    /**
     * Requests one page of to_comment orders with the stored user's phone and token. It reads
     * user, so every caller loads user from FinalDb first.
     */
    private void getMessage(int page) {
        OkHttpClientManager.Param phoneParam = new OkHttpClientManager.Param("phone", user.getPhone_full());
        OkHttpClientManager.Param statusParam = new OkHttpClientManager.Param("status", "to_comment");
        OkHttpClientManager.Param pageParam = new OkHttpClientManager.Param("page", page + "");
        OkHttpClientManager.Param sizeParam = new OkHttpClientManager.Param("size", pageSize + "");
        OkHttpClientManager.Param tokenParam = new OkHttpClientManager.Param("token", user.getToken());
        OkHttpClientManager.getAsyn("https://api.partsmall.example/seller/orders?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Only the spinner stops; startPage and oList are unchanged, so the next pull-up
                // asks for the same page again.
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
                    String message = object.getString("message");
                    if (message.equals("ok")) {
                        // A missing field throws JSONException, which is logged and ends the
                        // refresh without a handler message.
                        total_pages = object.getInt("total_pages");
                        to_deliver_num = object.getJSONObject("list_count").getInt("to_deliver");
                        to_comment_num = object.getJSONObject("list_count").getInt("to_comment");
                        // A missing data key throws JSONException like the fields above; an empty
                        // array takes the message 2 path.
                        if (object.getJSONArray("data") != null && object.getJSONArray("data").length() != 0) {
                            list = new ArrayList<OfferPartBean>();
                            // Gson maps each array element to an OfferPartBean, and the list field
                            // is replaced before the message is posted so the handler reads this
                            // page.
                            list = gson.fromJson(object.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>() {
                            }.getType());
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        // Any message other than "ok" is shown to the user as it stands and ends
                        // the refresh without a handler message.
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    lv_inquiry.onRefreshComplete();
                    e.printStackTrace();
                }
            }

        }, phoneParam, statusParam, pageParam, sizeParam, tokenParam);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up later from rootView in initView, so loadData has to run after this
        // inflation.
        rootView = View.inflate(getContext(), R.layout.fragment_quote_layout, null);
        return rootView;
    }

    /**
     * Loads the first stored User, binds the views, enables pulling in both directions and
     * installs the adapter and row click handler; it starts no fetch itself.
     */
    private void initView() {
        db = FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        iv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        // A transparent selector hides the pressed highlight on the outer list rows.
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // FinalDb is queried again on each pull so a login or logout since the views were
                // built is seen.
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    // Replacing oList instead of clearing it works because the adapter reads the
                    // field on every call; the notify drops the old rows at once.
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
                    // A pull-up keeps the rows already shown and asks for the page after the last
                    // one handled.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
                // The pull-to-refresh list adds its loading header as the first item of the inner
                // ListView, so oList row 0 arrives here as position 1.
                intent.putExtra("OfferPartBean", oList.get(position-1));
                intent.putExtra("from","comment");
                // Request code 1; onActivityResult reloads whatever code or result comes back.
                startActivityForResult(intent, 1);
            }
        });
    }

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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Log.e("setUserVisibleHint", "setUserVisibleHint");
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

    /**
     * One row per order in oList; every method reads the outer field at call time, so replacing
     * oList takes effect on the next notify.
     */
    private class SampleListAdapter extends BaseAdapter {
        private int selectedPosition = 0;
        private FootviewAdapter adapter;
        public SampleListAdapter() {
        }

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
        public View getView(final int index, View convertView, ViewGroup arg2) {
            View rowView = convertView;
            // Rows are reused through convertView, so every view is looked up again and each
            // visibility, text and listener set anew, leaving no state from the previous order in
            // a reused row.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.offered_item_layout, null);
            }
            final OfferPartBean oPart = oList.get(index);
            TextView tv_carName = (TextView) rowView.findViewById(R.id.tv_carName);
            tv_carName.setText(oPart.getModel_title());
            TextView tv_offered = (TextView) rowView.findViewById(R.id.tv_offered);
            LinearLayout ll_diy = (LinearLayout) rowView.findViewById(R.id.ll_diy);
            ListView lv_part = (ListView) rowView.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log = (SimpleDraweeView) rowView.findViewById(R.id.iv_log);
            TextView tv_name = (TextView) rowView.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) rowView.findViewById(R.id.tv_price);
            TextView tv_change = (TextView) rowView.findViewById(R.id.tv_change);
            tv_change.setVisibility(View.VISIBLE);
            // The button on each row of this list always reads 评价 and opens the same detail screen
            // as a row tap.
            tv_change.setText("评价");
            tv_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
                    // The listener captures the row index and reads oList when clicked, so it
                    // opens whatever order sits at that position then.
                    intent.putExtra("OfferPartBean", oList.get(index));
                    intent.putExtra("from","comment");
                    startActivityForResult(intent, 1);
                }
            });
            tv_offered.setText(oPart.getStatus_text());
            tv_price.setText(oPart.getAmount_text() + "");
            // part_type must be non-null here, since equals is called on it; only the exact value
            // DIY takes the single-part layout.
            if (oPart.getPart_type().equals("DIY")) {
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                // DIY rows show only the first part, so their parts list must hold at least one
                // entry.
                tv_name.setText(oPart.getParts().get(0).getPart_name());
                // The brand_logo path is appended to a fixed image host and loaded by the
                // SimpleDraweeView.
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.partsmall.example/" + oPart.getBrand_logo()));
            } else {
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // A new FootviewAdapter is made on every bind; the adapter field keeps only the
                // latest one.
                adapter = new FootviewAdapter(oPart.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
                        intent.putExtra("OfferPartBean", oList.get(index));
                        intent.putExtra("from","comment");
                        startActivityForResult(intent, 1);
                    }
                });
            }
            return rowView;
        }
    }
    /**
     * Nested list of the parts of one order. Only the constructor taking a list is used in this
     * file, and that list is shown as given.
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
            // Every item gets id 0, since nothing here looks parts up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferPart part = (OfferPart) getItem(position);
            // The holder is stored as the view's tag, so findViewById runs once per inflated row
            // and reused rows just read the tag back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(part.getPart_name());
            listItemView.tv_num.setText(part.getQuantity());
            // The part_picture path is appended to a fixed part image host.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.partsmall.example/" + part.getPart_picture()));
            return convertView;
        }

        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        /**
         * Shared by every getView call; it holds the holder of the row being bound and is only
         * meaningful during that call.
         */
        private ListItemView listItemView = null;

        public final class ListItemView {

            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;
        }

    }
}
