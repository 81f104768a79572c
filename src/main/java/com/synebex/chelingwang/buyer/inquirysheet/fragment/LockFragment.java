/*
 * Shows the signed-in buyer's locked inquiries as a pull-to-refresh list that is fetched from the
 * server page by page. A pull, a return from a detail screen or the page becoming visible reads
 * the first stored User from FinalDb, may reset iList and startPage, and calls getMessage. Its
 * async callback parses the JSON into list and posts message 1 or 2 to the handler, which appends
 * the page, toggles the empty image, advances startPage and pushes the locked count to the host.
 * SampleListAdapter draws each inquiry with an expiry countdown and nests a FootviewAdapter of
 * parts for non-DIY inquiries. initView, run from loadData, must come before any handler message,
 * because the handler uses lv_inquiry, tv_nothing and sampleListAdapter.
 */
package com.synebex.chelingwang.buyer.inquirysheet.fragment;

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
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.buyer.inquirysheet.InquirySheetFragment;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDIYDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.bean.InquiryPartBean;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.widget.TimeTextView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockFragment extends BaseFragement {

    public static LockFragment inquiryFragment;

/**
 * Returns the instance held in inquiryFragment when one is set, otherwise a fresh LockFragment.
 */
public static LockFragment getInstance(){
    return inquiryFragment == null ? new LockFragment() : inquiryFragment;
}

    /**
     * Count of locked inquiries, read from list_count.locked in the latest "ok" response and
     * passed to setShowNum under slot 1.
     */
    private int locknum=0;
    /**
     * part_type of the most recently bound non-DIY row, which FootviewAdapter's field initializer
     * reads, so it must be set before that adapter is constructed.
     */
    private String part_type;
    /**
     * Rows the list shows. A refresh swaps in a new empty list and the handler appends each page,
     * and SampleListAdapter reads this field on every call, so a reassignment takes effect at the
     * next notify.
     */
    private List<InquiryPartBean> iList=new ArrayList<>();
    /**
     * Holds the page most recently parsed in the network callback until the handler appends it to
     * iList.
     */
    private List<InquiryPartBean> list=new ArrayList<>();
    private PullToRefreshListView lv_inquiry;
    /**
     * Next page number to request. Refreshes set it to 1 and the handler raises it by one after
     * each answered request, so a pull-up made before any refresh asks for page 0.
     */
    private int startPage=0;
    /**
     * Sent as the "size" parameter on every request.
     */
    private int pageSize=10;
    private int total_pages;
    private User user;
    private View rootView;
    private FinalDb db;
    private SampleListAdapter sampleListAdapter;

    private ImageView tv_nothing;

    // 1: a page of data arrived, 2: the server returned no more data
    private Handler handler=new Handler(){
        // Case 1 appends the parsed page; case 2 handles an empty page, showing the empty image
        // only when the first page is empty and a "no more" toast otherwise. Both cases stop the
        // refresh spinner and report locknum to the host.
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 1:
                    // After a pull-down iList is a new empty list, so the first page here fills it
                    // from scratch instead of adding duplicates.
                    iList.addAll(list);
                    tv_nothing.setVisibility(View.GONE);
                    lv_inquiry.onRefreshComplete();
                    sampleListAdapter.notifyDataSetChanged();
                    // For example, a refresh asks for page 1; once it lands, startPage becomes 2,
                    // and the next pull-up requests page 2.
                    startPage++;
                    // Hosted in InquiryActivity the count goes to that activity's static
                    // setShowNum, otherwise to InquirySheetFragment's.
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1,locknum);
                    }

                    break;
                case 2:
                    // startPage is still 1 only when this empty reply answered the first-page
                    // request, so the list is really empty rather than exhausted.
                    if (startPage == 1) {
                        lv_inquiry.onRefreshComplete();
                        tv_nothing.setVisibility(View.VISIBLE);
                        sampleListAdapter.notifyDataSetChanged();
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                    }
                    // Raised even on an empty page, so repeated pull-ups ask for ever-higher page
                    // numbers.
                    startPage++;
                    if (getActivity() instanceof InquiryActivity) {
                        InquiryActivity.setShowNum(1, locknum);
                    } else {
                        InquirySheetFragment.setShowNum(1,locknum);
                    }


                    break;
            }

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates. Finding the child views and wiring listeners happen later in initView,
        // which reads rootView.
        rootView=inflater.inflate(R.layout.lock_inquiry_layout, container, false);
        return rootView;
    }

    private void initView() {
        lv_inquiry=(PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
        tv_nothing=(ImageView) rootView.findViewById(R.id.tv_nothing);
        sampleListAdapter=new SampleListAdapter();
        lv_inquiry.setAdapter(sampleListAdapter);
        // A transparent selector stops tapped rows from showing the list's highlight.
        lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH allows pull-down (reload from page 1) and pull-up (fetch the next page).
        lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
        lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Any stored User counts as logged in and the first one is used. Without one the
                // spinner is stopped and a login toast is shown instead of a request.
                if(db.findAll(User.class).size() != 0){
                    user=db.findAll(User.class).get(0);
                    iList=new ArrayList<InquiryPartBean>();
                    // Notifying before the request clears the old rows from the screen while page
                    // 1 loads.
                    sampleListAdapter.notifyDataSetChanged();
                    startPage=1;
                    getMessage(startPage);}
                else{
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps iList and asks for the page in startPage, so the handler appends
                // after the existing rows.
                if(db.findAll(User.class).size() != 0) {
                    user=db.findAll(User.class).get(0);
                    getMessage(startPage);
               }
                else{
                    lv_inquiry.onRefreshComplete();
                    Toast.makeText(getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
        });

        lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The subtraction treats list position 0 as the pull-to-refresh header, so the
                // first inquiry at position 1 maps to iList index 0. DIY inquiries open the DIY
                // detail screen and all others open the normal detail screen.
                if(iList.get(position-1).getPart_type().equals("DIY")){
                    Intent intent=new Intent(getActivity(), InquiryDIYDetailActivity.class);
                    intent.putExtra("inquiry",iList.get(position-1));
                    intent.putExtra("from","Lock");
                    // Request code 1; onActivityResult reloads page 1 whatever the code or result.
                    startActivityForResult(intent,1);
                }
                else {
                    Intent intent = new Intent(getActivity(), InquiryDetailActivity.class);
                    intent.putExtra("inquiry", iList.get(position-1));
                    intent.putExtra("from", "Lock");
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    /**
     * Sends an async GET with the stored user's phone and token, status "locked", the page and
     * pageSize. user must be non-null, since the parameters are built from it. The startPage
     * parameter shadows the field, so the page sent is the one chosen by the caller.
     */
    private void getMessage(final int startPage) {
        OkHttpClientManager.getAsyn("https://api.carparts.example/buyer/inquiries?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure only stops the spinner and shows a toast; startPage and iList
                // are left unchanged.
                lv_inquiry.onRefreshComplete();
                Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject object = JSONObjectInstrumentation.init(response);
                    // Anything other than message "ok" is shown to the user as a toast and no page
                    // is added.
                    if (object.getString("message").equals("ok")) {

                        JSONObject listCount=object.getJSONObject("list_count");
                        // Read before the data check, so the count is refreshed even when the page
                        // is empty.
                        locknum=listCount.getInt("locked");

                        if (object.getJSONArray("data").length() != 0) {
                            list=new ArrayList<InquiryPartBean>();

                            JSONArray jsonArray = object.getJSONArray("data");
                            String string=null;
                            if (!(jsonArray instanceof JSONArray)) {
                                string=jsonArray.toString();
                            }
                            else{
                                // The array is serialized back to text so Gson can parse it
                                // against the generic list type.
                                string=JSONArrayInstrumentation.toString(jsonArray);
                            }
                            // The anonymous TypeToken subclass keeps the element type
                            // InquiryPartBean, which erasure would otherwise drop from a plain
                            // List.
                            Type type = new TypeToken<List<InquiryPartBean>>() {
                            }.getType();
                            if (!(gson instanceof Gson)) {
                                list = gson.fromJson(string, type);
                            }
                            else{
                                list = GsonInstrumentation.fromJson(gson,string, type);
                            }
                            // UI updates are handed to the handler rather than done inside the
                            // callback.
                            handler.sendEmptyMessage(1);


                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        lv_inquiry.onRefreshComplete();
                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing key or malformed JSON ends here: the spinner stops and no handler
                    // message is sent, so startPage does not advance.
                    lv_inquiry.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("status","locked"),
                new OkHttpClientManager.Param("page",startPage+""),
                new OkHttpClientManager.Param("size",pageSize+""),
                new OkHttpClientManager.Param("token",user.getToken()));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a detail screen reloads from page 1, since the inquiry may have changed
        // there.
        super.onActivityResult(requestCode, resultCode, data);
        db = FinalDb.create(getActivity());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        iList=new ArrayList<InquiryPartBean>();
        // Invalidating tells the ListView the old data set is gone before the new page arrives.
        sampleListAdapter.notifyDataSetInvalidated();
        startPage=1;
        // If no User is stored now or earlier, the list stays empty and no request is made.
        if (user != null) {
            getMessage(startPage);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible, the list is reset and page 1 is fetched again; the
        // adapter is not notified here, so old rows stay on screen until the handler's notify.
        if(isVisibleToUser) {
            Log.e("setUserVisibleHint","setUserVisibleHint");
            db=FinalDb.create(getActivity());
            List<User> list=db.findAll(User.class);
            if(list.size()!=0){
                user = list.get(0);
            }
            iList=new ArrayList<InquiryPartBean>();
            startPage=1;
            if(user!=null){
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
        // Each resume asks the base class to fetch with a forced update.
        prepareFetchData(true);
    }

    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        // Whatever forceUpdate is passed, the base class always receives true.
        super.prepareFetchData(true);
    }
    /**
     * Reads the outer iList directly rather than a copy.
     */
    private class SampleListAdapter extends BaseAdapter {
        private int count=0;
        private FootviewAdapter adapter;
        public int getCount() {
            return iList.size();
        }

        public Object getItem(int index) {
            return iList.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(final int index, View view, ViewGroup arg2) {
            // Recycled rows skip inflation, but every child view is looked up again on each bind.
            if (view == null) {
                LayoutInflater inflate = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflate.inflate(R.layout.inquiry_item_layout, null);
            }


            final InquiryPartBean bean=iList.get(index);
            TimeTextView tv_time = (TimeTextView) view.findViewById(R.id.tv_time);
            String time=bean.getStart_time();
            String expireTime=bean.getExpire_time();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // start_time is parsed only to check its format; a bad value throws and skips the
                // countdown for this row, leaving its timer text as it was.
                simpleDateFormat.parse(time);
                Date endDate=simpleDateFormat.parse(expireTime);
                long endtime=endDate.getTime();
                Date nowDate=new Date();
                long start=nowDate.getTime();
                // Milliseconds from now until expire_time; zero or less means the inquiry has
                // ended.
                long lastTime=endtime-start;

                if(lastTime>0) {
                    // split the remaining time into days, hours, minutes and seconds for the countdown
                    long Second = lastTime / 1000;
                    long Minute = 0;
                    long Hour = 0;
                    long Day = 0;

                    // For example, 90,061,000 ms left gives Second 90061, then Minute 1501 and
                    // Second 1, then Hour 25 and Minute 1, then Day 1 and Hour 1.
                    if (Second >= 60) {
                        Minute = Second / 60;
                        Second = Second % 60;
                    }
                    if (Minute >= 60) {
                        Hour = Minute / 60;
                        Minute = Minute % 60;
                    }
                    if (Hour >= 24) {
                        Day = Hour / 24;
                        Hour = Hour % 24;
                    }

                    // TimeTextView receives the parts in the order day, hour, minute, second.
                    long[] times = {Day, Hour, Minute, Second};

                    tv_time.setTimes(times);
                    // Guarded by isRun so a row whose timer is already running, such as a recycled
                    // view, is not started again.
                    if (!tv_time.isRun()) {
                        tv_time.run();
                    }
                }
                else {
                    tv_time.setText("已结束");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView tv_carName=(TextView)view.findViewById(R.id.tv_carName);
            tv_carName.setText(bean.getModel_title());
            TextView tv_offered=(TextView)view.findViewById(R.id.tv_offered);
            LinearLayout ll_diy=(LinearLayout)view.findViewById(R.id.ll_diy);
            ListView lv_part=(ListView)view.findViewById(R.id.lv_part);
            SimpleDraweeView iv_log=(SimpleDraweeView)view.findViewById(R.id.iv_log);
            TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
            // Any offering value other than the string "0" counts as having quotes.
            if(!bean.getOffering().equals("0")){
                tv_offered.setText("已有报价");
            }
            else{
                tv_offered.setText("暂无报价");
            }
            // DIY rows show the free-text description and brand logo in place of the nested part
            // list.
            if(bean.getPart_type().equals("DIY")){
                lv_part.setVisibility(View.GONE);
                ll_diy.setVisibility(View.VISIBLE);
                tv_name.setText(bean.getDescription());
                // The logo address is a fixed image host followed by brand_logo.
                iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.carparts.example/"+bean.getBrand_logo()));
            }
            else{
                ll_diy.setVisibility(View.GONE);
                lv_part.setVisibility(View.VISIBLE);
                // Each non-DIY row gets a new adapter over that inquiry's parts, which keeps this
                // row's part_type for its labels.
                part_type=bean.getPart_type();
                // getParts must return a list, since the new adapter's getCount calls size on it.
                adapter=new FootviewAdapter(bean.getParts());
                lv_part.setAdapter(adapter);
                // Tapping a nested part row opens the detail screen for the whole enclosing
                // inquiry, using the row index captured by this bind.
                lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent=new Intent(getActivity(), InquiryDetailActivity.class);
                        intent.putExtra("inquiry",iList.get(index));
                        intent.putExtra("from","Lock");
                        startActivityForResult(intent,1);
                    }
                });

            }

            return view;
        }

    }

    /**
     * Lists one inquiry's parts, keeping each row's child views in a ListItemView tag so recycled
     * rows skip lookups.
     */
    public class FootviewAdapter extends BaseAdapter {
        private List<Part> plist;
        /**
         * Copied from the outer field when the adapter is constructed, so later rows changing the
         * outer part_type do not affect this adapter.
         */
        private String part_type = LockFragment.this.part_type;
        /**
         * Holds the holder of the last row bound; getView reassigns it on every call.
         */
        private ListItemView listItemView = null;
        public FootviewAdapter(){};

        public FootviewAdapter(List<Part> plist) {
            this.plist = plist;
        }
        public int getCount() {
            return plist.size();
        }

        public Object getItem(int index) {
            return plist.get(index);
        }

        public long getItemId(int index) {
            return 0;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            Part part = (Part) getItem(position);
            // A new row is inflated and its holder created once; recycled rows fetch the holder
            // back from their tag.
            if(convertView==null){
                convertView= LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
                listItemView = new ListItemView();
                creatView(convertView, listItemView);
                convertView.setTag(listItemView);
            }else{
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.tv_name.setText(part.getPart_name());
            listItemView.tv_num.setText(part.getQuantity());
            // Only NEW inquiries map preference CRT, CHP or BRA to an original, equivalent or
            // brand label. OLD inquiries show the dismantled-part label whatever the preference,
            // and every other case hides the label.
            if(part.getPreference().equals("CRT") && part_type.equals("NEW")){
                listItemView.tv_class.setText("原厂件");
            }
            else if(part.getPreference().equals("CHP") && part_type.equals("NEW")){
                listItemView.tv_class.setText("同质件");
            }
            else if(part.getPreference().equals("BRA") && part_type.equals("NEW")){
                listItemView.tv_class.setText("品牌件");
            }
            else if(part_type.equals("OLD")){
                listItemView.tv_class.setText("拆车件");
            }
            else{
                listItemView.tv_class.setVisibility(View.GONE);
            }
            // The picture address is a fixed parts-image host followed by the part's picture
            // value.
            listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.carparts.example/"+part.getPicture()));
            return convertView;
        }

        /**
         * Fills the holder with this row's child views, once per inflated row.
         */
        private void creatView(View rowView, ListItemView listItemView) {
            listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
            listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
            listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
            listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
        }

        public final class ListItemView {
            public TextView tv_class;
            public TextView tv_name;
            public TextView tv_num;
            public SimpleDraweeView iv_logo;
        }
    }
}
