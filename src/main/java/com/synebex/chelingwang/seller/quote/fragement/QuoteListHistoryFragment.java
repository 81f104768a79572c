/*
 * Shows the stored user's offer history as a paged list with pull-down refresh and pull-up
 * loading. Both pull gestures and the fragment becoming visible call getMessage. It requests one
 * page and hands the parsed rows to the handler through the shared list field. The handler appends
 * them to oList, advances startPage, and updates either the list or the empty-state image.
 * SampleListAdapter renders each offer in oList, either as a DIY description with a brand logo or
 * as a nested part list driven by FootviewAdapter. initView must run before a response arrives,
 * because the callbacks and the handler use the views it looks up.
 */
package com.synebex.chelingwang.seller.quote.fragement;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListHistoryFragment extends BaseFragement {

    private View rootView;
    private PullToRefreshListView lv_inquiry;
    private SampleListAdapter sampleListAdapter;//将SampleListAdapter定义为 lv_inquiry的适配器
    /**
     * Rows behind the outer adapter. A refresh swaps in a new empty list, and the handler then
     * appends each page to it.
     */
    private List<OfferPartBean> oList = new ArrayList<>();
    private ImageView tv_nothing;
    private FinalDb db;
    private List<User> uList;
    private User user;
    public static QuoteListHistoryFragment quoteListHistoryFragment;
    private int pageSize=10;
    private int total_pages;
    /**
     * Holds the latest page parsed in onResponse. Handler case 1 reads it, since the handler
     * messages themselves carry no data.
     */
    private List<OfferPartBean> list=new ArrayList<>();
    private TextView tv_more;
    /**
     * Next page number to request. It starts at 0 and is reset to 1 on pull-down or visibility.
     * The handler raises it by one after each "ok" response.
     */
    private int   startPage=0;
    /**
     * Returns the static field when it is set. Otherwise it returns a new instance, which this
     * method does not store in that field.
     */
    public static QuoteListHistoryFragment getInstance() {
        return quoteListHistoryFragment == null ? new QuoteListHistoryFragment() : quoteListHistoryFragment;
    }

    /**
     * Requests one page of the user's offer history, pageSize rows per page. It needs user to be
     * set, and both pull handlers check for a stored user first. The result reaches the UI only
     * through handler messages 1 and 2. When "message" is not "ok", or the request fails, the
     * refresh is completed and a toast is shown; no handler message is sent.
     */
    private void getMessage(int startPage) {//请求网络
        // The Param values below are passed along with this URL, so a request carries phone,
        // status "histories", page, size and token.
        OkHttpClientManager.getAsyn("https://api.seller-app.example/seller/offers?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {//失败
                lv_inquiry.onRefreshComplete();
                Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(String response) {//成功的处理
                Log.e("response",response);
               Gson gson = new Gson();
                try {
                    JSONObject  obj = JSONObjectInstrumentation.init(response);
                    if (obj.getString("message").equals("ok")){
                        total_pages = obj.getInt("total_pages");
                        // org.json's getJSONArray throws when "data" is absent. That case goes to
                        // the catch below, so no handler message is sent for it.
                        if(obj.getJSONArray("data")==null||obj.getJSONArray("data").length()==0){
                            handler.sendEmptyMessage(2);
                        }else {
                            list = new ArrayList<>();
                            // Gson maps the "data" array into OfferPartBean objects. The TypeToken
                            // keeps the generic list type, which would otherwise be erased.
                            list =  GsonInstrumentation.fromJson(gson, JSONArrayInstrumentation.toString(obj.getJSONArray("data")),new TypeToken<List<OfferPartBean>>(){}.getType());
                            handler.sendEmptyMessage(1);
                        }
                    }else {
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
                new OkHttpClientManager.Param("page", startPage+""),
                new OkHttpClientManager.Param("size", pageSize+""),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {//获取布局
        // Inflated without a parent, so the root layout's params are not applied from a container.
        rootView = View.inflate(getContext() , R.layout.fragment_quote_layout, null);
        return rootView;
    }

    /**
     * Finds the first stored User, looks up the views, enables both pull directions and binds the
     * outer adapter. If no User is stored, user keeps its previous value.
     */
    private void initView() {//控件初始化
        db = FinalDb.create(getActivity());
        uList = db.findAll(User.class);
        if (uList.size() != 0) {
            user = uList.get(0);
        }
         tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
         lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH makes the list fire onPullDownToRefresh and onPullUpToRefresh.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {//刷新的监听操作
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉刷新
                // Reads the stored user on each pull, so a login or logout since initView is
                // picked up.
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    // Clearing and notifying before the request empties the visible list
                    // immediately, and the new first page is appended into a fresh list.
                    oList = new ArrayList<>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=1;
                    getMessage(startPage);//获取网络数据
                }else {
                    lv_inquiry.onRefreshComplete();//停止加载
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉加载
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                    // Requests startPage as already advanced by the handler. For example, after
                    // page 1 loads, startPage is 2, so this asks for page 2.
                    getMessage(startPage);//获取网络数据
                }else {
                    lv_inquiry.onRefreshComplete();//停止加载
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
        });
         sampleListAdapter = new SampleListAdapter();//实例化sampleListAdapter
        lv_inquiry.setAdapter(sampleListAdapter);//与lv_inquiry 绑定
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {//当用户在视觉上能看见fragment显示时会调用此回调触发
        // Each time the fragment becomes visible with a stored user, the list restarts from page
        // 1. The adapter may not exist yet if initView has not run, hence the null check.
        if (isVisibleToUser){//用户可见
            db = FinalDb.create(getActivity());//初始化本地数据库
            List<User> list = db.findAll(User.class);//用户对象
            if (list.size()!=0){//有登陆用户存在
                user=list.get(0);//获取用户对象
                oList = new ArrayList<>();//报价数据集
                if (sampleListAdapter != null) {
                    sampleListAdapter.notifyDataSetChanged();
                }
                startPage=1;
                getMessage(startPage);//获取网络数据
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void loadData() {//加载数据
        initView();//初始化
    }

    // 始终强制刷新
    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }

    /**
     * Runs the UI updates that getMessage triggers: case 1 for a page with rows, case 2 for an
     * empty page.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Appends rather than replaces. For example, page 1 with 10 rows and then page
                    // 2 with 4 rows leaves 14 rows, and startPage becomes 3.
                    oList.addAll(list);
                        tv_nothing.setVisibility(View.GONE);
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                    startPage+=1;
                    break;
                case 2:
                    // An empty result with startPage 1 means a refresh found no history at all, so
                    // the empty image is shown. On a later page it only means there are no more
                    // rows.
                    if (startPage==1){
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        tv_nothing.setVisibility(View.VISIBLE);
                    }else{
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }
                    // The page counter advances even after an empty page. A further pull-up
                    // therefore asks for the page after the empty one.
                    startPage+=1;
                    break;
            }
        };
    };
    /**
     * Each row shows one OfferPartBean from oList. Views are looked up by id on every bind rather
     * than kept in a holder.
     */
    private class SampleListAdapter extends BaseAdapter {//自定义的适配器覆写了原生方法，并定义其子视图的加载方法
        private FootviewAdapter adapter;
        private int position=0;

        @Override
        public int getCount() {//返回总条数
            return oList.size();
        }
        @Override
        public Object getItem(int position) {//获取指定条目
            return oList.get(position);
        }
        @Override
        public long getItemId(int position) {//获取条目id
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {//重写获取条目view
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.offered_item_layout, null);//加载布局
            }
            // Guards the get below for the moment after a refresh has swapped in an empty oList.
            if (oList.size()!=0){
                final OfferPartBean offerPartBean = oList.get(position);//依靠传入的参数获取到条目的实体对象
                TextView tv_carName= (TextView) view.findViewById(R.id.tv_carName);//获取车型
                tv_carName.setText( offerPartBean.getModel_title());

                TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);//报价状态
                LinearLayout ll_diy = (LinearLayout)view.findViewById(R.id.ll_diy);
                ListView lv_part = (ListView) view.findViewById(R.id.lv_part);
                SimpleDraweeView iv_log= (SimpleDraweeView) view.findViewById(R.id.iv_log);
                TextView tv_name= (TextView) view.findViewById(R.id.tv_name);
                TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
                TextView tv_change= (TextView) view.findViewById(R.id.tv_change);
                tv_change.setVisibility(View.GONE);
                int allnum=0;
                double total=0;
               // Sums quantity times offered price over all parts, parsing both from their values.
               // For example, parts (2, 15.5) and (1, 9) give 2*15.5 + 1*9 = 40.0, shown as
               // "40.0". A non-numeric quantity or price makes valueOf throw
               // NumberFormatException.
               for (int i=0;i<offerPartBean.getParts().size();i++){
                   allnum+=1;
                   int num = Integer.valueOf(offerPartBean.getParts().get(i).getQuantity());
                   double price= Double.valueOf(offerPartBean.getParts().get(i).getOffered_price());
                   total+=num*price;
               }
                tv_price.setText(total+"");
                tv_offered.setText(offerPartBean.getStatus_text());

                // Part type "DIY" shows the free-text description and the brand logo. Any other
                // type hides that block and lists the parts. getPart_type must not be null for
                // equals to work.
                if (offerPartBean.getPart_type().equals("DIY")){
                    lv_part.setVisibility(View.GONE);
                    ll_diy.setVisibility(View.VISIBLE);
                    tv_name.setText(offerPartBean.getDescription());
                    // The logo URI is the fixed prefix followed by the brand_logo value from the
                    // bean.
                    iv_log.setImageURI(Uri.parse("https://auto-logo.example/"+offerPartBean.getBrand_logo()));
                }else{
                    ll_diy.setVisibility(View.GONE);
                    lv_part.setVisibility(View.VISIBLE);
                    // A new FootviewAdapter is built for every bind. The adapter field only keeps
                    // the last one created.
                    adapter = new FootviewAdapter(offerPartBean.getParts());
                    lv_part.setAdapter(adapter);
                }
               }
            return view;
        }
    }

    /**
     * Lists the parts of one offer inside an outer row. It uses the view-holder pattern, so each
     * row's views are looked up once and kept in the view's tag.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<OfferPart> plist;
        private  ListItemView listItemView = null;
        /**
         * Leaves plist null, so getCount would fail. Only the list constructor yields a usable
         * adapter.
         */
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
            // Every row reports id 0. Row ids therefore cannot tell parts apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New row views get a ListItemView stored as their tag. Recycled views reuse that tag,
            // so findViewById runs only once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            if (plist.size()!=0){
                OfferPart offer= (OfferPart) getItem(position);
                listItemView.tv_name.setText(offer.getPart_name());
                listItemView.tv_num.setText(offer.getQuantity());
                // Preference code CRT maps to the original-factory label and CHP to the
                // same-quality label. Every other value, including unknown codes, gets the
                // brand-part label. getPreference must be non-null here.
                if (offer.getPreference().equals("CRT")){
                    listItemView.tv_class.setText("原厂件");
                }else if(offer.getPreference().equals("CHP")){
                    listItemView.tv_class.setText("同质件");
                }else {
                    listItemView.tv_class.setText("品牌件");
                }
                // The picture URI is the fixed prefix followed by the part's picture value.
                listItemView.iv_logo.setImageURI(Uri.parse("https://part-picture.example/"+offer.getPicture()));
            }
            // 返回显示
            return convertView;
        }

        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        /**
         * Caches the four views of a part row so that getView can fill them without looking them
         * up again.
         */
        public final class ListItemView {
            public TextView tv_name,tv_num,tv_class;
            public SimpleDraweeView iv_logo;
        }


    }
}
