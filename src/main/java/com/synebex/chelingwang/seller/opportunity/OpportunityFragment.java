/*
 * Shows a paged grid of offer parts from the promotions endpoint and lets a signed-in user start a
 * quote for one of them. loadData wires the views, reads the stored user and fetches page 1.
 * getMessage and upMessage run asynchronous requests whose callbacks store their results in fields
 * (list, total_pages, toast, offer_id) and then send a numbered message to the handler, which
 * updates the grid, opens a detail screen or shows a toast. startPage, oList and myposition are
 * shared between click listeners, callbacks and the handler.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.BlueWare;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价机会页面fragement
 */
public class OpportunityFragment extends BaseFragement {
  /**
   * Accumulates every page loaded so far; the adapter reads it directly, so it must only be
   * changed before notifyDataSetChanged.
   */
  private List<OfferPartBean> oList = new ArrayList<>();
  private TextView tv_shaixuan;
  private GridView gv_img;
  /**
   * Number of the next page to request: set to 1 before the first fetch and advanced only by
   * handler message 1.
   */
  private int startPage = 0;
  private int pageSize = 10;
  private TextView tv_more;
  /**
   * The most recently parsed page, written by the getMessage callback and appended to oList by
   * message 1.
   */
  private List<OfferPartBean> list;
  /**
   * Page count from the last "ok" response; it stays 0 until one arrives, which makes the "more"
   * button report no more pages.
   */
  private int total_pages;
  private ImageView iv_return;
  private FinalDb db;
  private User user;
  private TextView tv_nothing;
  private String toast;
  private String offer_id;
  private SVProgressHUD loading;
  /**
   * Index of the last item whose add button was tapped, read by message 2 to pick the detail
   * screen.
   */
  private int myposition;
  private GridViewAdapter gridViewAdapter;
  private View rootView;
  /**
   * Message 1 appends a loaded page, 2 opens the detail of a newly created offer, 3 shows the
   * server's message held in toast.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // Advancing only here means a failed or rejected fetch leaves startPage unchanged, so
          // the next tap retries the same page.
          startPage += 1;
          oList.addAll(list);
          gridViewAdapter.notifyDataSetChanged();
          // Only an empty accumulated list shows the empty-state text and hides the "more" button.
          if (oList.size() == 0)
          {
            tv_nothing.setVisibility(View.VISIBLE);
            tv_more.setVisibility(View.GONE);
          } else {
            tv_nothing.setVisibility(View.GONE);
          }
          break;
        case 2:
          // The detail screen receives a bean that carries nothing but the offer id returned by
          // upMessage.
          OfferPartBean offerPartBean = new OfferPartBean();
          offerPartBean.setId(offer_id);
          // Part type "DIY" opens QuoteDIYDetailActivity and any other type opens
          // QuoteDetailActivity; both get from = "order".
          if (oList.get(myposition).getPart_type().equals("DIY"))
          {
            Intent intent = new Intent(getContext(), QuoteDIYDetailActivity.class);
            intent.putExtra("OfferPartBean", offerPartBean);
            intent.putExtra("from", "order");
            startActivity(intent);
          }
          else
          {
            Intent intent = new Intent(getContext(), QuoteDetailActivity.class);
            intent.putExtra("OfferPartBean", offerPartBean);
            intent.putExtra("from", "order");
            startActivity(intent);
          }

          break;
        case 3:
          Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();;
          break;
      }
    }
  };



  /**
   * Fetches page 1 only when a user is already known; user is otherwise assigned in initView or
   * onActivityResult.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (user!=null){
      startPage = 1;
      getMessage(startPage);
    }
  }


  /**
   * Only inflates and keeps the root view; finding views and loading data happen later in
   * loadData.
   */
  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.activity_opportunity,container,false);
    return rootView;
  }

  /**
   * Besides wiring the views, takes the first User stored in FinalDb as the current user; with
   * none stored, user stays null and tapping add opens the login screen.
   */
  private void initView(View view) {
    iv_return = (ImageView)view.findViewById(R.id.iv_return);
    iv_return.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
      }
    });
    db = FinalDb.create(BlueWare.getApplicationContext());
    List<User> list = db.findAll(User.class);
    if (list.size()!=0){
      user = list.get(0);
    }
    tv_nothing = (TextView)view.findViewById(R.id.tv_nothing);
    gv_img = (GridView)view.findViewById(R.id.gv_img);
    gridViewAdapter = new GridViewAdapter();
    gv_img.setAdapter(gridViewAdapter);

    tv_more = (TextView)view.findViewById(R.id.tv_more);
    tv_more.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Example: with total_pages 3, pages 1 to 3 load and startPage reaches 4, so the next tap
        // shows the "no more" toast.
        if (total_pages>=startPage ){
          getMessage(startPage);
        }else
          Toast.makeText(getContext(), "没有更多了", Toast.LENGTH_LONG).show();
      }
    });
    tv_shaixuan = (TextView)view.findViewById(R.id.tv_shaixuan);
    tv_shaixuan.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(getContext(),OpportunityFilterActivity.class);
        startActivity(intent);
      }
    });
  }

  private class GridViewAdapter extends BaseAdapter{

    @Override public int getCount() {
      return oList.size();
    }

    @Override public Object getItem(int position) {
      return oList.get(position);
    }

    /**
     * Every item reports id 0.
     */
    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
      // A new row is inflated on each call; convertView is not reused.
      View view = LayoutInflater.from(getContext()).inflate(R.layout.offer_part_item,null);
      TextView tv_carName = (TextView)view.findViewById(R.id.tv_partName);
      TextView tv_add = (TextView)view.findViewById(R.id.tv_add);
      tv_add.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Without a user, opens LoginActivity; onActivityResult reloads the user when the result
          // code is 100.
          if (user==null){
            Intent intent = new Intent(getContext(),LoginActivity.class);
            startActivityForResult(intent,1);
          }else
          {
            upMessage(oList.get(position));
            myposition = position;


          }
        }
      });
      SimpleDraweeView car_logo = (SimpleDraweeView)view.findViewById(R.id.iv_logo);
      // The logo address is the image host prefix followed by the item's brand_logo value.
      Uri uri = Uri.parse("https://images.carparts.example/"+oList.get(position).getBrand_logo());
      car_logo.setImageURI(uri);
      tv_carName.setText(oList.get(position).getModel_title());
      return view;
    }
  }

  /**
   * Requests one page; on "ok" stores total_pages and the parsed data array, then sends message 1,
   * otherwise stores the server message and sends 3. Network failures and JSON errors send no
   * message, so the grid stays unchanged.
   */
  private void getMessage(int page) {
    OkHttpClientManager.getAsyn("https://api.carparts.example/promotions?page="+page, new OkHttpClientManager.StringCallback(){
      @Override public void onFailure(Request request, IOException e) {
      }

      @Override public void onResponse(String response) {
        Log.e("response",response);
        try {
          JSONObject jsonObject = new JSONObject(response);
          Log.e("object", jsonObject.toString());
          if (jsonObject.getString("message").equals("ok")){
            total_pages = jsonObject.getInt("total_pages");
            list =  new ArrayList<OfferPartBean>();
            Gson gson = new Gson();
            Type type = new TypeToken<List<OfferPartBean>>() {}.getType();
            // Gson needs the TypeToken's generic type to build a list of OfferPartBean rather than
            // untyped maps.
            list = gson.fromJson(jsonObject.getJSONArray("data").toString(), type);
            handler.sendEmptyMessage(1);
          }else
          {
            toast = jsonObject.getString("message");
            handler.sendEmptyMessage(3);
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Restarts paging from page 1 after the views exist, so the first fetch happens here when a
   * stored user is found.
   */
  @Override public void loadData() {
    initView(rootView);
    if (user!=null){
      startPage = 1;
      getMessage(startPage);
    }
  }
  /**
   * When this page stops being visible, the main screen's bar is shown again.
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (!isVisibleToUser){
      MainActivity.rl_bar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Posts the user's phone and token with the selected item's id as inquiry_id; an "ok" reply
   * supplies offer_id and triggers message 2. The caller must make sure user is not null, since
   * its fields are read while building the parameters.
   */
  private void upMessage(OfferPartBean offerPartBean) {
    OkHttpClientManager.postAsyn("https://api.carparts.example/promotions", new OkHttpClientManager.StringCallback(){
      @Override public void onFailure(Request request, IOException e) {

      }

      @Override public void onResponse(String response) {
        Log.e("response",response);
        Gson gson = new Gson();
        try {
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getString("message").equals("ok")){
            offer_id = jsonObject.getJSONObject("data").getString("offer_id");
            handler.sendEmptyMessage(2);
          }else
            Toast.makeText(getContext(), jsonObject.getString("message"),Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new OkHttpClientManager.Param("phone",user.getPhone_full()),
        new OkHttpClientManager.Param("inquiry_id",offerPartBean.getId()),
        new OkHttpClientManager.Param("token",user.getToken()));
  }

  /**
   * Switches on resultCode, not requestCode: result 100 reloads the first stored user so a later
   * tap can proceed.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (resultCode){
      case 100:
        if (db.findAll(User.class).size()!=0){
          user = db.findAll(User.class).get(0);
        }
        break;
    }
  }
}
