/*
 * Shows a paged, pull-to-refresh list of a seller's offers in the "inquiring" status, each with a
 * countdown to its expiry and its parts. getMessage sends an async request with the phone, status,
 * page, size and token of the first stored user, parses the reply into slist and posts a message;
 * the handler then appends the page to oList, advances startPage and pushes the to-offer and
 * bidden counts to QuoteInfoFragment. Pulling down, becoming visible and coming back from a detail
 * screen replace oList and reload from page 1 when a stored user is found, while pulling up
 * requests page startPage. loadData must run initView before any refresh, because that is where
 * the adapter, the list view and the user are set up.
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
import com.synebex.chelingwang.widget.TimeTextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListFragment extends BaseFragement {
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;
    private TextView tv_more;
    private ImageView tv_nothing;
    private ImageView iv_return;
    /**
     * Backing list that the row adapter reads on every call. A reset assigns a new list instead of
     * clearing this one, so every reset is followed by a notify call.
     */
    private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
    private View rootView;
    /**
     * Latest page parsed in the network callback, handed to the handler through this field; the
     * field is assigned before message 1 is sent, so the handler reads the new page.
     */
    private List<OfferPartBean> slist = new ArrayList<OfferPartBean>();
    /**
     * Next page to request. A pull-down sets it to 1, and the handler adds one after every reply,
     * whether it has data or not: a pull-down followed by a full reply leaves it at 2, so the next
     * pull-up asks for page 2.
     */
    private int startPage = 0;
    private int pageSize = 10;
    private int total_pages;
    private User user;
    private FinalDb db;
    public static QuoteListFragment inquiryFragment;
    /**
     * Returns the static field when it has been set; otherwise returns a new instance without
     * storing it in that field.
     */
    public static QuoteListFragment getInstance() {
        if (inquiryFragment==null){
            return new QuoteListFragment();
        }
        return inquiryFragment;
    }
    private int to_offer_num = 0;
    private int bidden_num = 0;
    /**
     * The handler is built with the looper of the thread that constructs the fragment, and the
     * network callback reaches the views through it. Message 1 means a page with rows and message
     * 2 means an empty page; both publish the counts read from the same reply.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    oList.addAll(slist);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage++;
                    QuoteInfoFragment.setShowNum(0,to_offer_num);
                    QuoteInfoFragment.setShowNum(2,bidden_num);
                    break;
                case 2:
                    // startPage is still 1 only when the first page came back empty, so the empty
                    // image is shown. An empty later page only ends the refresh and shows a toast,
                    // and the rows already loaded stay visible.
                    if (startPage==1) {
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        tv_nothing.setVisibility(View.VISIBLE);
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),"没有更多了",Toast.LENGTH_SHORT).show();
                    }
                    // The counter advances even on an empty page, so the next pull-up asks for the
                    // page after it.
                    startPage++;
                    QuoteInfoFragment.setShowNum(0,to_offer_num);
                    QuoteInfoFragment.setShowNum(2,bidden_num);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requests page i at pageSize rows. user must already be loaded, because its phone and token
     * are read while the parameters are built; every caller checks for a stored user first.
     */
    private void getMessage(final int i) {
        OkHttpClientManager.getAsyn("https://api.partsquote.example/seller/offers?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                Gson gson = new Gson();
                try {
                    JSONObject json=new JSONObject(response);
                    // The list_count and total_pages fields are read only when message is "ok".
                    // Any other message text is shown to the user as is, the refresh is completed,
                    // and no handler message is sent.
                    if (json.getString("message").equals("ok")){
                        // The counts are read before the data check so that both handler cases can
                        // publish them.
                        total_pages=json.getInt("total_pages");
                        to_offer_num=json.getJSONObject("list_count").getInt("to_offer");
                        bidden_num=json.getJSONObject("list_count").getInt("bidden");

                        // A missing data key makes getJSONArray throw into the catch below. So
                        // only an empty array leads to message 2.
                        if (json.getJSONArray("data")==null||json.getJSONArray("data").length()==0){
                            handler.sendEmptyMessage(2);
                        }else {
                            slist=new ArrayList<OfferPartBean>();
                            slist=gson.fromJson(json.getJSONArray("data").toString(),new TypeToken<List<OfferPartBean>>(){}.getType());
                            handler.sendEmptyMessage(1);
                        }

                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),json.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Ends the refresh animation. startPage is left as it was, so a retry asks for the
                // same page again.
                lv_inquiry.onRefreshComplete();
                Toast.makeText(getActivity(),"您的网络有问题",Toast.LENGTH_SHORT).show();
            }
        },new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("status","inquiring"),
                new OkHttpClientManager.Param("page",i+""),
                new OkHttpClientManager.Param("size",pageSize+""),
                new OkHttpClientManager.Param("token",user.getToken()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are found and wired later, in initView, which
        // loadData calls.
        rootView = View.inflate(getContext(), R.layout.fragment_quote_layout, null);
        return rootView;
    }

    /**
     * Opens the local database and takes the first stored User. When none is stored, user stays
     * null and no request is sent until a refresh finds one.
     */
    private void initView() {
        db=FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size()!=0){
            user = list.get(0);
        }


        tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
        lv_inquiry = (PullToRefreshListView) rootView.findViewById(
                R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(
                android.R.color.transparent);

        // 设置支持上拉和下拉
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The stored user is read again on each pull, so a login made after initView is
                // picked up.
                if (db.findAll(User.class).size()!=0){
                    user = db.findAll(User.class).get(0);
                    // The adapter reads the oList field on each call, so replacing the list and
                    // notifying empties the view at once. startPage then restarts at page 1.
                    oList = new ArrayList<OfferPartBean>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage = 1;
                    getMessage(startPage);
                }else {
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                    lv_inquiry.onRefreshComplete();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Unlike a pull-down, this keeps oList and appends the page numbered startPage.
                if (db.findAll(User.class).size()!=0) {
                    user = db.findAll(User.class).get(0);
                    getMessage(startPage);
                }else {
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                    lv_inquiry.onRefreshComplete();
                }
            }
        });
        // The adapter reads the oList field rather than holding a list of its own, so reassigning
        // oList anywhere else needs a notify call.
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code. Both row click paths start detail screens with
        // code 1, so returning from one reloads the list from page 1.
        db=FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size()!=0){
            user = list.get(0);
        }
        oList = new ArrayList<OfferPartBean>();
        sampleListAdapter.notifyDataSetInvalidated();
        if (user != null) {
            startPage = 1;
            getMessage(startPage);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser){
            Log.e("setUserVisibleHint","setUserVisibleHint");
            db=FinalDb.create(getActivity());
            List<User> list = db.findAll(User.class);
            if (list.size()!=0){
                user = list.get(0);
            }
            oList = new ArrayList<OfferPartBean>();
            if (sampleListAdapter != null) {
                sampleListAdapter.notifyDataSetChanged();
            }
            if (user != null) {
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
        // Passes true whatever value it is given, so the base class is always asked to force the
        // fetch.
        super.prepareFetchData(true);
    }

    /**
     * Draws one row per offer in oList. Positions are used as item ids.
     */
    private class SampleListAdapter extends BaseAdapter {
        private FootviewAdapter adapter;

        private int counter = 0;

        @Override
        public int getCount() {

            return oList.size();

        }

        @Override
        public Object getItem(int position) {

            return oList.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.e("getView","getView");
            if (convertView == null) {
                //LayoutInflater接口：从layout文件夹下的类文件的XML配置文件中取得组件
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 引入窗口配置文件
                convertView = inflater.inflate(R.layout.inquiry_item_layout,
                        null);
            }
            // Guard for calls that arrive after oList has been replaced by an empty list.
            if (oList.size()!=0) {

                OfferPartBean bean = oList.get(position);
                TimeTextView tv_time = (TimeTextView) convertView.findViewById(R.id.tv_time);
                String start_time = bean.getStart_time();
                String expire_time = bean.getExpire_time();
                // expire_time must match the year-month-day hours:minutes:seconds pattern; mss is
                // the number of milliseconds left until that moment.
                SimpleDateFormat dfs = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date expiry;
                try {
                    expiry = dfs.parse(expire_time);
                    long expiryTime = (expiry.getTime());
                    Date now =new Date();
                    long nowTime=now.getTime();
                    long mss=expiryTime-nowTime;

                    if(mss>0){
                        int day = 0;
                        int hour = 0;
                        int min = 0;
                        // Splits the remaining time into days, hours, minutes and seconds. For
                        // example, mss = 90,061,000 gives 90061 seconds, which becomes 1501
                        // minutes and 1 second, then 25 hours and 1 minute, then 1 day and 1 hour,
                        // so times is {1,1,1,1}.
                        int sen = (int) (mss / 1000);

                        if (sen > 60) {
                            min = sen / 60;
                            sen = sen % 60;
                        }
                        if (min > 60) {
                            hour = min / 60;
                            min = min % 60;
                        }
                        if (hour > 24) {
                            day = hour / 24;
                            hour = hour % 24;
                        }
                        long[] times = {day,hour,min,sen};
                        tv_time.setTimes(times);
                        if (!tv_time.isRun()) {
                            tv_time.run();
                        }

                    }else{
                        tv_time.setText("已结束");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                TextView tv_carName = (TextView) convertView.findViewById(R.id.tv_carName);
                tv_carName.setText(bean.getModel_title());

                TextView  tv_offered = (TextView) convertView.findViewById(R.id.tv_offered);
                final LinearLayout ll_diy = (LinearLayout) convertView.findViewById(R.id.ll_diy);
                final ListView lv_part = (ListView) convertView.findViewById(R.id.lv_part);


                SimpleDraweeView iv_log = (SimpleDraweeView) convertView.findViewById(R.id.iv_log);
                TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);

                tv_offered.setText("待报价");


                // A "DIY" offer shows its description and brand logo in ll_diy. Any other type
                // shows its parts in a nested list.
                if (bean.getPart_type().equals("DIY")) {
                    lv_part.setVisibility(View.GONE);
                    ll_diy.setVisibility(View.VISIBLE);
                    tv_name.setText(bean.getDescription());
                    iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.partsquote.example/"+bean.getBrand_logo()));
                } else {

                    ll_diy.setVisibility(View.GONE);
                    lv_part.setVisibility(View.VISIBLE);

                    adapter = new FootviewAdapter(bean.getParts());
                    lv_part.setAdapter(adapter);
                    // The inner list's click uses the outer row's position, not partPosition, so
                    // any part opens the detail of the whole offer.
                    lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int partPosition, long id) {

                            Intent intent=new Intent(getActivity(),QuoteDetailActivity.class);
                            intent.putExtra("OfferPartBean",
                                    oList.get(position));
                            intent.putExtra("from","order");
                            startActivityForResult(intent,1);
                        }
                    });

                }

                // This listener is set again on every getView call, and the last one set applies.
                // It subtracts one from the position, treating position 0 as the list's header
                // row, then picks the detail screen by part type.
                lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (oList.get(position-1).getPart_type().equals("DIY")){
                            Intent intent=new Intent(getActivity(),QuoteDIYDetailActivity.class);
                            intent.putExtra("OfferPartBean",
                                    oList.get(position-1));
                            intent.putExtra("from","order");
                            // Request code 1 brings control back to onActivityResult, which
                            // reloads the list.
                            startActivityForResult(intent,1);
                        }else {
                            Intent intent=new Intent(getActivity(),QuoteDetailActivity.class);
                            intent.putExtra("OfferPartBean",
                                    oList.get(position-1));
                            intent.putExtra("from","order");
                            startActivityForResult(intent,1);
                        }

                    }
                });

            }
            return convertView;
        }
    }

    /**
     * Lists the parts of a single offer inside a row. Its row views are reused through a
     * ListItemView holder kept in each view's tag.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;
        /**
         * Holder for the row being bound; it is replaced on every getView call.
         */
        private ListItemView listItemView = null;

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("footgetView","footgetView");
            // A newly inflated row gets a new holder filled by creatView, and a recycled row gets
            // its holder back from the tag, so findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            if (plist.size()!=0) {
                OfferPart object = (OfferPart) getItem(position);
                listItemView.tv_name.setText(object.getPart_name());
                listItemView.tv_num.setText(object.getQuantity());

                // Two preference codes have labels of their own; any other value gets the third
                // label.
                if (object.getPreference().equals("CRT")){
                    listItemView.tv_class.setText("原厂件");
                }else if(object.getPreference().equals("CHP")){
                    listItemView.tv_class.setText("同质件");
                }else {
                    listItemView.tv_class.setText("品牌件");
                }

                // The picture value is appended to a fixed image host to form the logo address.
                listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.partsquote.example/"+object.getPicture()));
            }

            return convertView;
        }

        /**
         * Fills the holder's fields from one inflated part row; it is called only when a row is
         * inflated.
         */
        private void creatView(View rowView, FootviewAdapter.ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView
                    .findViewById(R.id.tv_partname);

            listItemView.tv_num = (TextView) rowView
                    .findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView
                    .findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView
                    .findViewById(R.id.iv_logo);
        }

        /**
         * Holds the four views of a part row so that recycled rows skip the lookups.
         */
        public final class ListItemView {
            public TextView tv_name;
            public TextView tv_num;
            public TextView tv_class;
            public SimpleDraweeView iv_logo;
        }
    }
}
