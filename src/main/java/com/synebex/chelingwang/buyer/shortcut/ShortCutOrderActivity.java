/*
 * Shows a quick-order screen built from intent extras (request text, car, VIN, photo paths, voice
 * path, recording length) and reloads the user's default address each time the screen starts. The
 * order is submitted only once an address is loaded. Submitting fetches upload tokens from the
 * server, the voice token first when a recording exists and then the image token. After that, the
 * upload completion classes and the order callback report back through numbered
 * ShortCutOrderHandler messages, reading and writing this activity's package-private fields
 * (tokens, hashList, photoIndex, voiceHash, toast). onCreate must fill user, carBean and the
 * extras before initView and onStart run, since both read them.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.address.AddressAddActivity;
import com.synebex.chelingwang.extra.address.AddressListActivity;
import com.synebex.chelingwang.extra.bean.Address;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.widget.BitmapUtils;
import com.synebex.chelingwang.widget.GalleryActivity;
import com.synebex.chelingwang.widget.ImagePagerActivity;
import com.synebex.chelingwang.widget.MediaManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCutOrderActivity extends BaseActivity {
    private ImageView iv_return;
    private RelativeLayout rl_address;
    private RelativeLayout rl_noaddress;
    TextView tv_address;
    TextView tv_name;
    TextView tv_phone;
    private TextView tv_request;
    private TextView tv_vioce;
    private TextView tv_nothing;
    private TextView tv_voice_nothing;
    private LinearLayout ll_play;
    private SimpleDraweeView iv_logo;
    private ImageView imgPlay;
    private TextView tv_carName;
    private TextView tv_VIN;
    private GridView gvImg;
    private TextView tv_next;
    private RadioButton rb_none;
    private RadioButton rb_ordinary;
    private RadioButton rb_spice;
    private RadioGroup rg_group;
    /**
     * Starts at "0", the same value the rb_none button sets; the radio group listener switches it
     * among "0", "1" and "2".
     */
    String invoice_type = "0";
    private ImageAdapter imageAdapter;
    /**
     * Recording length in milliseconds from the "time" extra, formatted by getTime for the voice
     * label.
     */
    private int time;
    private FinalDb db;
    SVProgressHUD loading;
    /**
     * The initial empty list is replaced in onCreate by the "photosPath" extra, which is null when
     * the extra is absent; null versus non-null, not emptiness, picks the branches in initView and
     * upMessage.
     */
    ArrayList<String> photosPath = new ArrayList<>();
    /**
     * One upload manager shared with the completion classes, which reach it through the handler's
     * activity.
     */
    UploadManager uploadManager = new UploadManager();
    Address address;
    CarBean carBean;
    User user;
    String request;
    String voicePath;
    String vin;
    String upImageToken;
    String upVoiceToken;
    /**
     * One photo hash per finished upload in upload order, compared by size against photosPath to
     * know when the last photo is done; upMessage empties it before each submit.
     */
    ArrayList<String> hashList = new ArrayList<>();
    String voiceHash;
    /**
     * Index of the photo currently being uploaded, reset to 0 by upMessage and advanced by the
     * photo completion classes before they send message 2.
     */
    final int[] photoIndex = {0};
    /**
     * Text written by the callbacks just before they send message 5.
     */
    String toast;
    private Handler handler = new ShortCutOrderHandler(this);

    @Override
    protected void onStart() {
        super.onStart();
        getMessage();
    }

    /**
     * Must run after onCreate has read the extras and before getMessage, which uses loading and
     * the address rows created here.
     */
    private void initView() {
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        ll_play = (LinearLayout) findViewById(R.id.ll_play);
        iv_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        rl_noaddress = (RelativeLayout) findViewById(R.id.rl_noaddress);
        tv_address = (TextView) findViewById(R.id.tv_addAddress);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_request = (TextView) findViewById(R.id.tv_request);
        Log.e("response", request);
        tv_request.setText(request);
        tv_vioce = (TextView) findViewById(R.id.tv_vioce);
        tv_voice_nothing = (TextView) findViewById(R.id.tv_voice_nothing);
        imgPlay = (ImageView) findViewById(R.id.img_play);
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        gvImg = (GridView) findViewById(R.id.gv_img);
        // The gallery gets the current paths and the tapped index; its result (request code 6) is
        // not handled, because onActivityResult reacts only to request code 1.
        gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ShortCutOrderActivity.this,
                        GalleryActivity.class);
                if (photosPath != null && photosPath.size() > 0)
                    intent.putExtra("default_list", photosPath);
                intent.putExtra("position", "1");
                intent.putExtra("ID", position);
                intent.putExtra("test", 1);
                intent.putExtra("from", "quick");
                startActivityForResult(intent, 6);
            }
        });
        // Exactly one branch matches, picked by the null-ness of photosPath and voicePath. Photos
        // only show the grid and hide the voice row. Voice only hides the grid and shows the
        // duration label. Both show both. Neither shows the empty text. A non-null but empty photo
        // list still takes a photo branch and shows a grid with no cells.
        if (photosPath != null && voicePath == null) {
            imageAdapter = new ImageAdapter(this);
            gvImg.setAdapter(imageAdapter);
            gvImg.setVisibility(View.VISIBLE);
            tv_nothing.setVisibility(View.GONE);
            ll_play.setVisibility(View.GONE);
        } else if (photosPath == null && voicePath != null) {
            tv_vioce.setVisibility(View.VISIBLE);
            tv_voice_nothing.setVisibility(View.GONE);
            // For example, a 45300 ms recording is labelled "45.0″".
            tv_vioce.setText(getTime(time));
            tv_vioce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The animation starts before playback, and the completion listener swaps back
                    // to the static image when the sound ends.
                    imgPlay.setImageResource(R.drawable.media_play_ani);
                    AnimationDrawable animationDrawable = (AnimationDrawable) imgPlay.getDrawable();
                    animationDrawable.start();
                    if (voicePath != null) {
                        MediaManager.playSound(voicePath, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imgPlay.setImageResource(R.mipmap.img_source);
                            }
                        });
                    }
                }
            });
            gvImg.setVisibility(View.GONE);
            tv_nothing.setVisibility(View.GONE);
        } else if (photosPath != null && voicePath != null) {
            imageAdapter = new ImageAdapter(this);
            gvImg.setAdapter(imageAdapter);
            gvImg.setVisibility(View.VISIBLE);
            tv_nothing.setVisibility(View.GONE);
            tv_vioce.setVisibility(View.VISIBLE);
            tv_voice_nothing.setVisibility(View.GONE);
            tv_vioce.setText(getTime(time));
            tv_vioce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgPlay.setImageResource(R.drawable.media_play_ani);
                    AnimationDrawable animationDrawable = (AnimationDrawable) imgPlay.getDrawable();
                    animationDrawable.start();
                    if (voicePath != null) {
                        MediaManager.playSound(voicePath, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imgPlay.setImageResource(R.mipmap.img_source);
                            }
                        });
                    }
                }
            });
        } else if (photosPath == null && voicePath == null) {
            tv_nothing.setVisibility(View.VISIBLE);
            ll_play.setVisibility(View.GONE);
            gvImg.setVisibility(View.GONE);
        }
        iv_logo = (SimpleDraweeView) findViewById(R.id.iv_logo);
        // carBean comes from the "carBean" extra and must be present, since its logo and name are
        // read here without a null check.
        Uri uri = Uri.parse("https://pics.shop.example/" + carBean.getLogo());
        iv_logo.setImageURI(uri);
        tv_carName = (TextView) findViewById(R.id.tv_carName);
        tv_VIN = (TextView) findViewById(R.id.tv_VIN);
        // The VIN row is made visible only when the "vin" extra exists; otherwise it keeps the
        // visibility set in the layout.
        if (vin != null) {
            tv_VIN.setVisibility(View.VISIBLE);
            tv_VIN.setText("VIN码：" + vin);
        }
        tv_carName.setText(carBean.getName());
        rl_noaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShortCutOrderActivity.this, AddressAddActivity.class);
                // Request code 1 makes onActivityResult reload the default address once the add
                // screen returns.
                startActivityForResult(intent, 1);
            }
        });
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        rl_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShortCutOrderActivity.this, AddressListActivity.class);
                // Started without a result code, so any new choice is picked up by the getMessage
                // call in onStart when this screen comes back.
                startActivity(intent);
            }
        });
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // address is set only by a successful getMessage, so the submit stays blocked
                // until the server returns a default address.
                if (address == null) {
                    Toast.makeText(ShortCutOrderActivity.this, "收货地址不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    upMessage();
                }
            }
        });

        rb_none = (RadioButton) findViewById(R.id.rb_none);
        rb_ordinary = (RadioButton) findViewById(R.id.rb_ordinary);
        rb_spice = (RadioButton) findViewById(R.id.rb_spice);
        rg_group = (RadioGroup) findViewById(R.id.rg_group);
        rg_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_none) {
                    invoice_type = "0";
                } else if (checkedId == R.id.rb_ordinary) {
                    invoice_type = "1";
                } else if (checkedId == R.id.rb_spice) {
                    invoice_type = "2";
                }
            }
        });
    }

    private void upMessage() {
        // A new submit starts the uploads over.
        hashList.clear();
        photoIndex[0] = 0;
        // With a recording, the voice token is fetched first, and getVoiceToken chains to getToken
        // when photos also exist. Photos alone go straight to getToken. With neither, message 3 is
        // sent at once, without any token or upload.
        if (photosPath != null && voicePath != null) {
            getVoiceToken();
        } else if (photosPath != null && voicePath == null) {
            getToken();
        } else if (photosPath == null && voicePath != null) {
            getVoiceToken();
        } else if (photosPath == null && voicePath == null) {
            handler.sendEmptyMessage(3);
        }
    }

    private void getVoiceToken() {
        loading.showWithStatus("请稍后");
        // Asks for an upload token for the "user-audios" bucket; a network failure only dismisses
        // the HUD and sends no message.
        OkHttpClientManager.getAsyn("https://api.shop.example/uptoken?",
                new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = JSONObjectInstrumentation.init(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        // With photos, the image token is fetched next and getToken sends message
                        // 2; without photos, message 2 is sent here, so message 2 always follows
                        // once every needed token is stored.
                        upVoiceToken = jsonObject.getString("data");
                        if (photosPath != null) {
                            getToken();
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        loading.dismiss();
                        Toast.makeText(ShortCutOrderActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()),
                new OkHttpClientManager.Param("bucket", "user-audios"));
    }

    private void getToken() {
        loading.showWithStatus("请稍后");
        // Unlike getVoiceToken, it sends no bucket parameter. Success stores upImageToken and
        // sends message 2, while a non-"ok" reply dismisses the HUD and shows the server's
        // message.
        OkHttpClientManager.getAsyn("https://api.shop.example/uptoken?",
                new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = JSONObjectInstrumentation.init(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        upImageToken = jsonObject.getString("data");
                        handler.sendEmptyMessage(2);
                    } else {
                        loading.dismiss();
                        Toast.makeText(ShortCutOrderActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Integer division drops sub-second milliseconds before any double is formed. Under a minute,
     * the value is printed through BigDecimal with two decimal places, so 45300 ms gives "45.0″".
     * From a minute up, parts are joined with ′ and ″, so 61500 ms gives "1′1″". From an hour up,
     * a ° part is added, so 3725000 ms gives second 3725, minute 62 and hour 1, which yields
     * "1°2′5″".
     */
    private String getTime(int time) {
        StringBuffer timeContent = new StringBuffer();
        double second = time / 1000;
        if (second >= 60) {
            double minute = time / 1000 / 60;
            if (minute >= 60) {
                double hour = time / 1000 / 60 / 60;
                if (hour > 0) {
                    timeContent.append(((int) hour) + "°");
                }
                timeContent.append(((int) minute) % 60 + "′");
            } else {
                timeContent.append(((int) minute) + "′");
            }
            timeContent.append(((int) second) % 60 + "″");
        } else {
            BigDecimal b = new BigDecimal(second);
            timeContent.append(b.setScale(2, b.ROUND_HALF_UP).doubleValue() + "″");
        }
        return timeContent.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_cut_order);
        db = FinalDb.create(getApplicationContext());
        List<User> list = db.findAll(User.class);
        // At least one User row must be stored locally, or get(0) throws; the first row supplies
        // the phone, token and id sent with every request.
        user = list.get(0);
        request = getIntent().getStringExtra("request");
        carBean = (CarBean) getIntent().getSerializableExtra("carBean");
        vin = getIntent().getStringExtra("vin");
        photosPath = getIntent().getStringArrayListExtra("photosPath");
        voicePath = getIntent().getStringExtra("voicePath");
        // A missing "time" extra gives 0, which getTime shows as "0.0″".
        time = getIntent().getIntExtra("time", 0);
        // Runs last, because initView reads request, carBean, vin, the paths and time.
        initView();
    }

    private void getMessage() {
        // The HUD is shown here, and only the failure paths dismiss it; the success path leaves it
        // up and sends message 1 instead.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.shop.example/users/" + user.getId()
                + "/default_address?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                try {
                    JSONObject jsonObject = JSONObjectInstrumentation.init(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        // jsonObject.get throws when "data" is missing, and a JSON null fails
                        // getJSONObject, so both end in the catch that dismisses the HUD; only an
                        // address object goes on to parsing.
                        if (jsonObject.get("data") != null) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            rl_noaddress.setVisibility(View.GONE);
                            rl_address.setVisibility(View.VISIBLE);
                            Gson gson = new Gson();
                            Type type = new TypeToken<Address>() {
                            }.getType();
                            // The data object is serialized back to a string, and Gson parses it
                            // into Address, the value the submit button checks for.
                            address = GsonInstrumentation.fromJson(gson,
                                    data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString(),
                                    type);

                            handler.sendEmptyMessage(1);
                        } else {
                            loading.dismiss();
                        }
                    } else {
                        loading.dismiss();
                        Toast.makeText(ShortCutOrderActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    loading.dismiss();
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, coming back from the add-address screen, triggers a reload; other
        // codes, such as the gallery's 6, are ignored.
        switch (requestCode) {
            case 1:
                getMessage();
                break;
        }
    }

    private void imageBrower(int position, ArrayList<String> paths) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < paths.size(); i++) {
            String url = "file://" + paths.get(i);
            urls.add(url);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    /**
     * Installed only in the initView branches where photosPath is non-null, so getCount can read
     * its size directly; each cell shows one photo decoded from its path.
     */
    class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private boolean shape;
        private int selectedPosition = -1;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        @Override
        public int getCount() {
            return photosPath.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * 记录选中的position
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled cell keeps its ViewHolder in the view tag, so the image view is looked up
            // only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grid,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grid_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The file is decoded again on every bind, including for recycled cells; the 500, 500
            // arguments go to BitmapUtils with the path.
            Bitmap b = BitmapUtils.decodeSampledBitmapFromFile(photosPath.get(position),500,500);
            holder.image.setImageBitmap(b);

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }
}
