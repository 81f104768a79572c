/*
 * Shows one message passed in the "message" extra, tells the server it was read, and lets the user
 * delete it or jump to the screen its type points to. onCreate loads the first stored User before
 * upMessage is called, because every request sends that user's phone and token. upMessage posts
 * the message id with an opt of "read" or "delete", and only a successful delete shows a toast and
 * closes the screen. The go button picks its target by comparing the message type with fixed
 * strings.
 */
package com.synebex.chelingwang.extra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.bean.MyMessage;
import com.synebex.chelingwang.extra.finance.FinanceActivity;
import com.synebex.chelingwang.extra.intelligence.IntelligenceActivity;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;
import com.synebex.chelingwang.seller.activity.MyShopActivity;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity {
    private MyMessage myMessage;
    private ImageView iv_return,iv_delete;
    private TextView tv_time,tv_content,tv_go,tv_from;
    private FinalDb db;
    private User user;
    private String from;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        // The message extra is required: initView reads its sender, content, time and type
        // straight away.
        myMessage= (MyMessage) getIntent().getSerializableExtra("message");
        from=getIntent().getStringExtra("from");
        db = FinalDb.create(MessageDetailActivity.this);
        List<User> userlist = db.findAll(User.class);
        if (userlist.size()!= 0) {
            user = userlist.get(0);
        }
        initView();
        // Marks the message read as soon as it is opened. A read success shows nothing, and a
        // network failure is ignored.
        upMessage("read");
    }
    private void upMessage( final String opt) {
        // With no stored user nothing is sent.
        if (user == null) {
            Toast.makeText(MessageDetailActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
            return;
        }

        // The last four Params carry the phone, the message id as ids, opt and the token.
        OkHttpClientManager.postAsyn("https://api.shop-backend.example/messages/operation",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        Gson gson = new Gson();
                        try {
                            JSONObject data =new JSONObject(response);
                            if (data.getString("message").equals("ok")) {
                                // Any opt other than "read" is treated as a delete, so only that
                                // success closes the screen.
                                if(!opt.equals("read")){
                                    Toast.makeText(MessageDetailActivity.this,"刪除成功",Toast.LENGTH_LONG).show();
                                    MessageDetailActivity.this.finish();
                                }
                            } else{
                                // A reply other than "ok" shows the server's message text, for a
                                // read as well as for a delete.
                                Toast.makeText(MessageDetailActivity.this,data.getString("message"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("ids", myMessage.getId()),
                new OkHttpClientManager.Param("opt", opt),
                new OkHttpClientManager.Param("token", user.getToken()));


    }
    private void initView(){
        iv_return= (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDetailActivity.this.finish();
            }
        });
        tv_time= (TextView) findViewById(R.id.tv_time);
        tv_from = (TextView) findViewById(R.id.tv_from);
        tv_content= (TextView) findViewById(R.id.tv_content);
        tv_from.setText(myMessage.getFrom().getName());
        tv_content.setText(myMessage.getContent());
        // The full created_at text is shown here, whereas the list row splits it into a date and a
        // time.
        tv_time.setText(myMessage.getCreated_at());
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog();
            }
        });
        tv_go= (TextView) findViewById(R.id.tv_go);
        // These four types hide the button. Other types keep it, and a type not matched in the
        // click handler below leaves the button doing nothing.
        if(myMessage.getType().equals("seller/refunds")){
            tv_go.setVisibility(View.GONE);
        }
        if(myMessage.getType().equals("buyer/refunds")){
            tv_go.setVisibility(View.GONE);
        }
        if(myMessage.getType().equals("users/passed")){
            tv_go.setVisibility(View.GONE);
        }
        if(myMessage.getType().equals("seller/passed")){
            tv_go.setVisibility(View.GONE);
        }
        tv_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch opens a screen and finishes this one. MainActivity gets a boolean
                // flag for the section and an item index: offers 3, inquiries 1, seller orders 4,
                // buyer orders 2. The two seller order types share one target, and so do the two
                // buyer order types.
                if (myMessage.getType().equals("offers")) {
                    Intent intent=new Intent(MessageDetailActivity.this, MainActivity.class);
                    intent.putExtra("offers",true);
                    intent.putExtra("item",3);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }else if (myMessage.getType().equals("inquiries")) {
                    Intent intent=new Intent(MessageDetailActivity.this,MainActivity.class);
                    intent.putExtra("inquiries",true);
                    intent.putExtra("item",1);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }else if (myMessage.getType().equals("seller/orders/to_deliver")) {
                    Intent intent=new Intent(MessageDetailActivity.this,MainActivity.class);
                    intent.putExtra("seller",true);
                    intent.putExtra("item",4);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }else if (myMessage.getType().equals("buyer/orders/to_receive")) {
                    Intent intent=new Intent(MessageDetailActivity.this,MainActivity.class);
                    intent.putExtra("buyer",true);
                    intent.putExtra("item",2);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("finances")) {
                    Intent intent=new Intent(MessageDetailActivity.this,FinanceActivity.class);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("seller/orders/to_comment")) {
                    Intent intent=new Intent(MessageDetailActivity.this, MainActivity.class);
                    intent.putExtra("seller",true);
                    intent.putExtra("item",4);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("buyer/orders/histories")) {
                    Intent intent=new Intent(MessageDetailActivity.this,MainActivity.class);
                    intent.putExtra("buyer",true);
                    intent.putExtra("item",2);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("users/denied")) {//审核失败
                    Intent intent=new Intent(MessageDetailActivity.this,PersonalInformationActivity.class);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("seller/passed")) {//审核通过
                    Intent intent=new Intent(MessageDetailActivity.this,MyShopActivity.class);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }
                else if (myMessage.getType().equals("seller/denied")) {//认证失败
                    Intent intent=new Intent(MessageDetailActivity.this,IntelligenceActivity.class);
                    startActivity(intent);
                    MessageDetailActivity.this.finish();
                }



            }
        });
    }

    /**
     * Confirm sends the delete and starts MainActivity straight away, without waiting for the
     * reply; this screen closes only when the delete reply is "ok". Cancel just closes the dialog.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upMessage("delete");
                Intent intent  =new Intent(MessageDetailActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
