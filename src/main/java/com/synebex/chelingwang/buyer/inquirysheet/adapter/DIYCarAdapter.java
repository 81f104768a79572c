/*
 * Renders a two-level list of quotes: each outer row shows one seller's avatar and name and embeds
 * a nested ListView whose ChildAdapter rows show that seller's quoted parts with a checkbox. Both
 * levels read the same outer parts list, and the nested adapter finds its data by outer position.
 * When Lock turns the lock off, ticking a checkbox sets the part's bidding flag, posts the choice
 * to the server and then reports the new total of all ticked parts through CartListener. Tapping a
 * seller avatar opens a private chat, and tapping a part image opens the picture viewer.
 */
package com.synebex.chelingwang.buyer.inquirysheet.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.offer;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDIYDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.bean.DIYOfferBean;
import com.synebex.chelingwang.buyer.inquirysheet.bean.DIYPartBean;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.widget.ImagePagerActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DIY自配件二级列表
 */

public class DIYCarAdapter extends BaseAdapter implements InquiryDIYDetailActivity.MyLockListener {
    /**
     * Outer rows, one per seller offer; every ChildAdapter reads its nested parts from here by
     * outer index, so setData or addData changes what the nested lists show on the next refresh.
     */
    private ArrayList<DIYOfferBean> parts = new ArrayList<DIYOfferBean>();
    private ArrayList<offer> offers = new ArrayList<offer>();
    private Context context;
    private int start = 3;
    private int size = 10;
    /**
     * Starts true, so checkboxes stay disabled until Lock passes false; each ChildAdapter row
     * reads it when it is built.
     */
    private Boolean isLock = true;
    private Boolean isHistory = false;
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;
    private String inquiryPartBeanId;
    private CartListener listener;


    /**
     * Takes the first User stored in the local FinalDb; if none is stored, user stays null.
     */
    public DIYCarAdapter(Context context, String inquiryPartBeanId, CartListener listener) {
        this.context = context;
        this.inquiryPartBeanId = inquiryPartBeanId;
        this.listener = listener;
        this.loading = new SVProgressHUD(context);
        db = FinalDb.create(context);
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            this.user = list.get(0);
        }
    }


    /**
     * Replaces every row, while addData appends to the current rows.
     */
    public void setData(ArrayList<DIYOfferBean> entry) {
        this.parts.clear();
        this.parts.addAll(entry);
        notifyDataSetChanged();
    }

    /**
     * Refreshing rebuilds every outer row and so every ChildAdapter, which redraws checkboxes from
     * the parts' current bidding flags.
     */
    public void myNotify() {
        notifyDataSetChanged();
    }

    public void addData(ArrayList<DIYOfferBean> entry) {
        this.parts.addAll(entry);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public Object getItem(int position) {
        return parts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is not reused, so every refresh
        // builds a new nested ListView bound to the current data.
        View view = LayoutInflater.from(context).inflate(R.layout.diy_parent_layout, null);
        SimpleDraweeView iv_lilogo = (SimpleDraweeView) view.findViewById(R.id.iv_lilogo);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        ListView lv_childList = (ListView) view.findViewById(R.id.lv_childList);
        final DIYOfferBean store = parts.get(position);
        // The seller's avatar value is appended to a fixed image host to form the URL.
        iv_lilogo.setImageURI(Uri.parse("https://user-pictures.shop.example/" + store.getSeller().getAvatar()));
        tv_name.setText(store.getSeller().getName());
        iv_lilogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a private RongIM conversation keyed by the seller id and titled with the
                // seller name.
                RongIM.getInstance().startConversation(context, Conversation.ConversationType.PRIVATE,
                        store.getSeller().getId(), store.getSeller().getName());
            }
        });
        // Only the outer index is passed in; the child reads parts live from the outer list
        // instead of holding a copy.
        ChildAdapter holder = new ChildAdapter(this, position);
        lv_childList.setAdapter(holder);
        return view;
    }

    /**
     * Called through MyLockListener; the refresh rebuilds child rows so the checkbox enabled state
     * and row click handling follow the new lock value.
     */
    @Override
    public void Lock(Boolean isLock, Boolean isHistory) {
        this.isLock = isLock;
        this.isHistory = isHistory;
        notifyDataSetChanged();
    }


    public class ChildAdapter extends BaseAdapter {
        private int pposition;
        private DIYCarAdapter adapter;


        /**
         * With this constructor pposition stays 0, so the rows would come from the first seller.
         */
        public ChildAdapter() {
        }

        public ChildAdapter(DIYCarAdapter adapter, int pposition) {
            this.pposition = pposition;
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return parts.get(pposition).getParts().size();
        }

        @Override
        public Object getItem(int position) {
            return parts.get(pposition).getParts().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are not identified by id; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.diy_child_layout, null);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
            TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
            SimpleDraweeView iv_lilogo = (SimpleDraweeView) view.findViewById(R.id.iv_lilogo);
            TextView tv_picNum = (TextView) view.findViewById(R.id.tv_picNum);
            RelativeLayout rl_layout = (RelativeLayout) view.findViewById(R.id.rl_layout);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_offer);
            final DIYPartBean item = parts.get(pposition).getParts().get(position);
            tv_name.setText(item.getPart_name());
            tv_price.setText(item.getPrice_text());
            // Only the first picture is shown, while the badge shows the total count; with no
            // pictures the badge is hidden.
            if (item.getPictures() != null && item.getPictures().size() != 0) {
                iv_lilogo.setImageURI(Uri.parse("https://user-pictures.shop.example/" + item.getPictures().get(0)));
                tv_picNum.setText(item.getPictures().size() + "");
            } else {
                tv_picNum.setVisibility(View.GONE);
            }
            tv_num.setText("x" + item.getQuantity());
            // A null bidding flag leaves the checkbox at its layout default.
            if (item.getBidding()!=null) {
                // The state is restored before the listener is attached below, so filling the row
                // does not post a choice to the server.
                checkBox.setChecked(item.getBidding());
            }
            iv_lilogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getPictures() != null) {
                        imageBrower(0, item.getPictures());
                    }
                }
            });


            // Locked rows cannot be ticked, and a tap on the row only shows a toast asking to
            // unlock the order first.
            if (isLock) {
                checkBox.setEnabled(false);
                rl_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "请先解锁订单", Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                checkBox.setEnabled(true);
                checkBox.setClickable(true);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The flag is set before price runs so the new total already counts this
                        // part; the server post runs asynchronously alongside it.
                        item.setBidding(isChecked);
                        changeChoose(isChecked, item.getId());
                        price();
                    }
                });
            }
            return view;
        }

        /**
         * Posts phone, offer id, bidding flag and token to this inquiry's choose endpoint, showing
         * a progress HUD while the request runs.
         */
        private void changeChoose(boolean b, String id) {
            loading.showWithStatus("请稍后");
            OkHttpClientManager.postAsyn("https://api.shop.example/buyer/inquiries/" + inquiryPartBeanId + "/choose",
                    new OkHttpClientManager.StringCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            loading.dismiss();
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.e("response", response);
                            Gson gson = new Gson();
                            JSONObject object = null;
                            try {
                                object = JSONObjectInstrumentation.init(response);
                                // A message of "ok" means success; any other message is shown to
                                // the user as a toast.
                                if (object.getString("message").equals("ok")) {
                                    loading.dismiss();
                                } else {
                                    loading.dismiss();
                                    Toast.makeText(context, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    //post
                    new OkHttpClientManager.Param("phone", user.getPhone_full()),
                    new OkHttpClientManager.Param("offer_id", id),
                    new OkHttpClientManager.Param("bidding", String.valueOf(b)),
                    new OkHttpClientManager.Param("token", user.getToken()));
        }

        /**
         * Sums quantity times price over every ticked part of every seller, e.g. ticked parts of
         * quantity 2 at 10.5 and quantity 1 at 30 give total 51.0 and allnum 2; allnum counts
         * ticked lines, not pieces.
         */
        private void price() {
            int allnum = 0;
            double total = 0;
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).getParts().size() != 0) {
                    for (int j = 0; j < parts.get(i).getParts().size(); j++) {
                        // Boolean.TRUE.equals treats a null flag as unticked.
                        if (Boolean.TRUE.equals(parts.get(i).getParts().get(j).getBidding())) {
                            allnum++;
                            int num = Integer.valueOf(parts.get(i).getParts().get(j).getQuantity());
                            double price = Double.valueOf(parts.get(i).getParts().get(j).getPrice());
                            total = total + num * price;
                        }
                    }
                }
            }
            // Reported even when nothing is ticked, giving total 0.0 and allnum 0.
            listener.onTotalPriceChange(total, allnum);
        }

    }


    /**
     * 点击子条目时，查看大图
     */
    private void imageBrower(int position, ArrayList<String> photos) {
        // 打开图片浏览器
        Intent intent = new Intent(context, ImagePagerActivity.class);
        // Each stored picture name is prefixed with the image host; position picks the image shown
        // first.
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < photos.size(); i++) {
            String url = "https://user-pictures.shop.example/" + photos.get(i);
            urls.add(url);
        }
        // Needed to start an activity from a Context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        context.startActivity(intent);
    }


    /**
     * Receives the recalculated total and ticked-line count after each checkbox change.
     */
    public interface CartListener {
        void onTotalPriceChange(double total, int allnum);
    }
}
