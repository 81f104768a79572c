/*
 * Shows a seller's orders that are waiting to ship in a pull-to-refresh list, loading them page by
 * page from a remote orders endpoint. getMessage sends the request with the stored user's phone
 * and token, and its callback passes each result to a Handler. That Handler appends the page to
 * oList, moves startPage forward and pushes the to-deliver and to-comment counts to
 * SalesInfoFragment. A pull-down, a returned activity result and the fragment becoming visible all
 * clear oList and start again at page 1, while a pull-up asks for the page held in startPage. Each
 * row has a ship button and opens a detail screen; DIY orders show a single part and other orders
 * show a nested part list.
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
import com.synebex.chelingwang.seller.sales.activity.DeliverActivity;
import com.synebex.chelingwang.seller.sales.activity.SalesDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesShipFragment extends BaseFragement {
    public static SalesShipFragment shipFragment;
    private View rootView;
    private PullToRefreshListView lv_inquiry;
    private int total_pages;
    private User user;
    private FinalDb db;
    /**
     * Rows the list adapter shows. Reloads replace this reference with a new list instead of
     * clearing it, and the adapter reads the field on every call.
     */
    private List<OfferPartBean> oList=new ArrayList<>();
    /**
     * Holds only the most recently parsed page until the Handler appends it to oList.
     */
    private List<OfferPartBean> list=new ArrayList<>();
    private ImageView iv_nothing;
    private ImageView iv_return;
    private SampleListAdapter sampleListAdapter;
    private TextView tv_more;
    /**
     * Number of the next page to request. Reloads set it to 1, and the Handler adds one after
     * every reply, whether the page was full or empty.
     */
    private int startPage=0;
    private int pageSize=10;
    /**
     * Counts read from the latest successful reply and shown on SalesInfoFragment tabs 1 and 3.
     */
    private int to_deliver_num=0;
    private int to_comment_num=0;
    public  static SalesShipFragment getInstance(){
        // Returns the stored static instance if there is one; otherwise it returns a fresh
        // fragment that is not stored.
        return shipFragment==null?new SalesShipFragment():shipFragment;
    }
    /**
     * The default Handler constructor binds to the looper of the thread that built the fragment,
     * so list and view updates run there.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // The new page is appended rather than swapped in, so rows from earlier pages
                    // stay above it.
                    oList.addAll(list);
                    iv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=startPage+1;
                    SalesInfoFragment.setShowNum(1,to_deliver_num);
                    SalesInfoFragment.setShowNum(3,to_comment_num);
                    break;
                case 2:
                    // An empty reply to page 1 means there are no orders at all, so the empty
                    // image is shown. An empty reply to a later page only ends the pull-up with a
                    // toast. For example, page 1 returns 10 rows and startPage becomes 2; page 2
                    // then comes back empty, so the toast appears and startPage becomes 3.
                    if (startPage==1){
                        lv_inquiry.onRefreshComplete();
                        sampleListAdapter.notifyDataSetChanged();
                        iv_nothing.setVisibility(View.VISIBLE);
                    }else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),"没有更多了",Toast.LENGTH_SHORT).show();
                    }
                    startPage=startPage+1;
                    SalesInfoFragment.setShowNum(1,to_deliver_num);
                    SalesInfoFragment.setShowNum(3,to_comment_num);
                    break;

            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. The views are looked up later in initView, which runs from
        // loadData.
        rootView=View.inflate(getContext(), R.layout.fragment_quote_layout,null);
        return rootView;
    }
    private  void  initView(){
        // Reads the locally stored users and takes the first one as the signed-in account. If the
        // table is empty, user stays unset and no fetch can be made.
        db=FinalDb.create(getActivity());
        List<User> userList=db.findAll(User.class);
        if (!(userList.size()==0)){
            user=userList.get(0);
        }
        iv_nothing=(ImageView)rootView.findViewById(R.id.tv_nothing);
        lv_inquiry=(PullToRefreshListView)rootView.findViewById(R.id.lv_inquiry);
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH turns on pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The user is read again on every pull, so a login or logout since the last load
                // is picked up before getMessage reads the phone and token.
                if (!(db.findAll(User.class).size()==0)){
                    user=db.findAll(User.class).get(0);
                    // The old rows are dropped, and the adapter is notified, before the request
                    // goes out, so the list is empty until page 1 arrives.
                    oList=new ArrayList<OfferPartBean>();
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=1;
                    getMessage(startPage);
                }else {
                    // Without this call the refresh spinner would keep running, because no request
                    // is made.
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!(db.findAll(User.class).size()==0)){
                        user=db.findAll(User.class).get(0);
                        // Requests the page number the Handler left in startPage after the last
                        // reply.
                        getMessage(startPage);
                }else {
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
        });
        sampleListAdapter = new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the list view's header row takes position 0
                    Intent  intent = new Intent(getActivity(), SalesDetailActivity.class);
                    // Request code 1 routes the return from the detail screen to onActivityResult,
                    // which reloads the list from page 1.
                    intent.putExtra("OfferPartBean",oList.get(position-1));
                    intent.putExtra("from","delivery");
                    startActivityForResult(intent,1);
            }
        });
    }
    private class SampleListAdapter extends BaseAdapter {
        /**
         * Row views are recycled only by reusing convertView; every view is looked up again on
         * each call.
         */
        private int position = 0;
        /**
         * Replaced with a new FootviewAdapter for each non-DIY row that is bound.
         */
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
        public View getView(final int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.offered_item_layout , null);
            }
            final OfferPartBean bean=oList.get(index);
            TextView tv_carName=(TextView)convertView.findViewById(R.id.tv_carName);
            tv_carName.setText(bean.getModel_title());
            TextView tv_offered=(TextView)convertView.findViewById(R.id.tv_offered);
             LinearLayout ll_diy=(LinearLayout)convertView.findViewById(R.id.ll_diy);
             ListView lv_part=(ListView)convertView.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log=(SimpleDraweeView)convertView.findViewById(R.id.iv_log);
            TextView tv_name=(TextView)convertView.findViewById(R.id.tv_name);
            TextView tv_price=(TextView)convertView.findViewById(R.id.tv_price);
            TextView tv_change=(TextView)convertView.findViewById(R.id.tv_change);
            // The button is made visible and labelled on every bind, so a recycled row shows it
            // whatever state it was in before.
            tv_change.setVisibility(View.VISIBLE);
            tv_change.setText("发货");
            tv_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DeliverActivity.class);
                    intent.putExtra("id", bean.getId());
                    // Uses the same request code as the detail screen, so returning from
                    // DeliverActivity also reloads page 1.
                    startActivityForResult(intent, 1);
                }
            });
            tv_offered.setText(bean.getStatus_text());
            tv_price.setText(""+bean.getAmount_text());
            // A DIY order shows only the first part's name and the brand logo. This requires
            // part_type to be non-null and parts to have at least one entry.
            if (bean.getPart_type().equals("DIY")){
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(bean.getParts().get(0).getPart_name());
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.partsmarket.example/"+bean.getBrand_logo()));
            }else{
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // Each bind builds a new adapter over this order's own parts list.
                adapter=new FootviewAdapter(bean.getParts());
                lv_part.setAdapter(adapter);
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
                        // Opens the detail screen for the whole order at this outer row, not for
                        // the part that was tapped.
                        intent.putExtra("OfferPartBean",oList.get(index));
                        intent.putExtra("from","delivery");
                        startActivityForResult(intent,1);
                    }
                });
            }

            return convertView;
        }
    }
    public class FootviewAdapter extends BaseAdapter{
        private ListItemView  listItemView=null;
        private List<OfferPart>  plist;
        /**
         * Leaves plist unset. getView uses only the list-taking constructor.
         */
        public FootviewAdapter(){

        }
        public FootviewAdapter(List<OfferPart> plist){
            this.plist=plist;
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
            OfferPart offerPart=(OfferPart) getItem(position);
            // A new row gets a holder of looked-up views that is stored in its tag, so recycled
            // rows skip findViewById.
            if(convertView==null){
                LayoutInflater  inflater=LayoutInflater.from(getActivity());
                convertView=inflater.inflate(R.layout.part_list_item,parent,false);
                listItemView  = new ListItemView();
                creatView(convertView,listItemView);
                convertView.setTag(listItemView);
            }  else {
                listItemView=(ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(offerPart.getPart_name());
            listItemView.tv_num.setText(offerPart.getQuantity());
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.partsmarket.example/"+offerPart.getPart_picture()));
            return convertView;
        }
        private  void  creatView(View rowView, ListItemView listItemView){
            listItemView.tv_name=(TextView)rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num=(TextView)rowView.findViewById(R.id.tv_num);
            listItemView.tv_class=(TextView)rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo=(SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        public final class ListItemView{
            public  TextView tv_num;
            public  TextView tv_class;
            public SimpleDraweeView iv_logo;
            public  TextView tv_name;
        }
    }

    /**
     * This fetches one page of orders with status to_deliver, pageSize rows per page. It needs
     * user to be set, because its phone and token are read while the request is built. Each caller
     * loads the stored user into the field first.
     */
    private  void  getMessage(final int pageNum){

        // The trailing Params become query values: phone, status to_deliver, page number, page
        // size and token.
        OkHttpClientManager.getAsyn("https://api.partsmarket.example/seller/orders?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On network failure the spinner is stopped and neither the page number nor the
                // list changes.
                lv_inquiry.onRefreshComplete();
                Toast.makeText(getActivity(),"您的网络有问题",Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                Gson gson = new Gson();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").equals("ok")){
                        // The counts are stored before the data check, so both the empty and the
                        // non-empty branch push current numbers to SalesInfoFragment.
                        total_pages=jsonObject.getInt("total_pages");
                        to_deliver_num=jsonObject.getJSONObject("list_count").getInt("to_deliver");
                        to_comment_num=jsonObject.getJSONObject("list_count").getInt("to_comment");
                        // org.json's getJSONArray throws JSONException when the key is missing, so
                        // a reply without "data" goes to the catch block and not to the empty-page
                        // branch.
                        if ((jsonObject.getJSONArray("data")==null)|| (jsonObject.getJSONArray("data").length()==0)){
                            handler.sendEmptyMessage(2);
                        }else {
                            list=new ArrayList<OfferPartBean>();
                      // Gson turns the array into OfferPartBean objects. The page is applied to
                      // the list only when the Handler handles message 1.
                      list = gson.fromJson( jsonObject.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>(){}.getType());
                            handler.sendEmptyMessage(1);
                        }
                    }else {
                        // A reply whose message is not "ok" shows that message to the user and
                        // leaves the list and startPage unchanged.
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(),jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Malformed JSON only stops the spinner; no message reaches the Handler, so
                    // startPage stays where it was.
                    lv_inquiry.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        },new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("status","to_deliver"),new OkHttpClientManager.Param("page",""+pageNum),
                new OkHttpClientManager.Param("size",""+pageSize),new OkHttpClientManager.Param("token",user.getToken()));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result code, so any screen started from here causes a
        // full reload from page 1 when it returns, provided a user is stored.
        db=FinalDb.create(getActivity());
        List<User> userList = db.findAll(User.class);

        if (!(userList.size()==0)){
            user=userList.get(0);
            oList=new ArrayList<OfferPartBean>();
            // Invalidated instead of changed, because oList now points to a new empty list.
            sampleListAdapter.notifyDataSetInvalidated();
            startPage=1;
            getMessage(startPage);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the fragment becomes visible, for example as a pager page, it reloads from
        // page 1 so the counts and rows are current.
        if (isVisibleToUser){
            Log.e("setUserVisibleHint","setUserVisibleHint");
            db=FinalDb.create(getActivity());
            List<User> userList = db.findAll(User.class);

            if (!(userList.size()==0)){
                user=userList.get(0);
                oList=new ArrayList<OfferPartBean>();
                // This can run before loadData has created the adapter, so the null check avoids
                // touching a list that does not exist yet.
                if (sampleListAdapter!=null){
                    sampleListAdapter.notifyDataSetChanged();
                }
                startPage=1;
                getMessage(startPage);
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void loadData() {
        // Views, the stored user and both adapters are set up only here, so nothing in this
        // fragment should touch them before this hook has run.
        initView();
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // Passes true whatever the caller asked for, so each fetch request is treated as forced.
        super.prepareFetchData(true);
    }
}
