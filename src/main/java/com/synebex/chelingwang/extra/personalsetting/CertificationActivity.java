/*
 * Lets a stored user view and submit real-name certification, made of a name, an ID number and
 * photos of the front and back of an ID card. On start it reads the current user from FinalDb and
 * fetches any saved certification data, which the handler's ID_NUM case then shows. Photos come
 * from the gallery or the camera through a popup, and onActivityResult stores each chosen file
 * path in the front or back field named by frontorreverse. Confirm checks the form and fetches an
 * upload token. The handler then uploads each newly chosen photo in turn before posting the form,
 * and a card with no new photo reuses the key already saved on the server.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.widget.ImageCompress;
import com.synebex.chelingwang.widget.multi_image_selector.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends BaseActivity {
    /**
     * NONE equals Activity.RESULT_CANCELED (0) and is compared against resultCode in
     * onActivityResult. The other four are handler message codes, and REAL_NAME (3) and ID_NUM (4)
     * also serve as request codes for the two edit screens.
     */
    private static final int NONE = 0;
    private static final int ADD_PHOTO = 1;
    private static final int ADD_PHOTO_REVERSE = 2;
    private static final int REAL_NAME = 3;
    private static final int ID_NUM = 4;

    /**
     * Picker request codes are 160, 161 and 162, so onActivityResult can tell them apart from the
     * edit-screen codes 3 and 4.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;

    private static int output_X = 300;
    private static int output_Y = 150;

    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    private static final String IMAGE_FRONT_NAME="temp_front_image.jpg";
    private static final String IMAGE_BACK_NAME="temp_back_image.jpg";

    private SVProgressHUD loading;
    private ImageView iv_return;
    private ImageView iv_front;
    private ImageView iv_reverse;
    private RelativeLayout rl_realname;
    private RelativeLayout rl_idnum;
    private TextView tv_confirm;
    private User user;
    private FinalDb db;
    private String realname;
    private String id_number;
    /**
     * Holds "front" or "reverse" and is set just before a picker starts. Result handling treats
     * any value other than "front" as the back card.
     */
    private String frontorreverse;
    /**
     * Image keys already saved on the server, or null when none is set. They stand in for a card
     * that has no newly chosen photo.
     */
    private String id_card_front;
    private String id_card_back;
    private String fileUrl;
    /**
     * Prefix that is joined with a saved key to build the image address Picasso loads.
     */
    private String domain;
    private String upImageAdd;
    /**
     * Keys that go into the posted form. Each comes either from an upload response hash or is
     * copied from id_card_front or id_card_back.
     */
    private String upImageAdd_front;
    private String upImageAdd_reverse;
    private Bitmap photo;
    /**
     * File given to the camera app as its output. It is deleted if the capture is cancelled.
     */
    private File mTmpFile;
    private TextView tv_realname;
    private TextView tv_idcardnum;
    /**
     * Local paths of newly chosen photos. A non-null path means that card is uploaded on submit.
     */
    private String iv_front_photosPath;
    private String iv_reverse_photosPath;
    private File front;
    private File back;
    /**
     * Upload token from the token request. It must be set before ADD_PHOTO runs.
     */
    private String upImageToken;
    /**
     * Submission runs as a chain: ADD_PHOTO, then ADD_PHOTO_REVERSE, then REAL_NAME. Each step is
     * sent only after the previous upload succeeds (a failed one ends the chain), so the form
     * posts with both image keys set.
     * ID_NUM shows loaded data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADD_PHOTO:
                    // The upload runs only for a newly chosen photo. It is sent with a null key,
                    // and the card's key is then read from the hash field of the response.
                    if(iv_front_photosPath!=null){
                        UploadManager uploadManager = new UploadManager();
                        uploadManager.put(iv_front_photosPath, null, upImageToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                Log.e("response", String.valueOf(response));
                                // A failed upload (null response) ends the chain here.
                                if (response == null) {
                                    loading.dismiss();
                                    Toast.makeText(CertificationActivity.this, "图片上传失败", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    // If the response has no hash, the exception is only logged.
                                    // The chain still goes on, with upImageAdd_front left at its
                                    // earlier value.
                                    upImageAdd_front = response.getString("hash");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The callback calls this Handler's own sendEmptyMessage, so the
                                // next step runs through handleMessage on the handler's thread.
                                sendEmptyMessage(ADD_PHOTO_REVERSE);

                            }
                        }, null);
                    }else {
                        // No new photo, so the server's key is reused. The confirm check makes
                        // sure that key is non-null whenever this branch is taken.
                        upImageAdd_front=id_card_front;
                        sendEmptyMessage(ADD_PHOTO_REVERSE);
                    }
                    break;
                case ADD_PHOTO_REVERSE:
                    if(iv_reverse_photosPath!=null){
                        UploadManager uploadManagerReverse = new UploadManager();
                        uploadManagerReverse.put(iv_reverse_photosPath,null, upImageToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                Log.e("response", String.valueOf(response));
                                // This works like the front upload: a null response stops the
                                // chain and the form is never posted.
                                if (response == null) {
                                    loading.dismiss();
                                    Toast.makeText(CertificationActivity.this, "图片上传失败", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    upImageAdd_reverse = response.getString("hash");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendEmptyMessage(REAL_NAME);

                            }
                        }, null);
                    }else {
                        // Same reuse rule as the front card; the confirm check makes sure
                        // id_card_back is non-null here.
                        upImageAdd_reverse=id_card_back;
                        sendEmptyMessage(REAL_NAME);
                    }
                    break;
                case REAL_NAME:
                    // The name and number are read straight from the labels. Whatever they show,
                    // whether filled in by ID_NUM or by the edit screens, is what gets posted.
                    OkHttpClientManager.postAsyn("https://api.carservice.example/users/" + user.getId() + "/auth", new OkHttpClientManager.StringCallback() {

                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network failure only hides the spinner; no message is shown and
                            // the screen stays open.
                            loading.dismiss();
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.e("response", response);
                            JSONObject object;
                            try {
                                object = JSONObjectInstrumentation.init(response);
                                // The server signals success with a message of "ok". Any other
                                // message is shown to the user as it arrives.
                                if (object.getString("message").equals("ok")) {
                                    loading.dismiss();
                                    Toast.makeText(CertificationActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                                    // Returns result code 2 to the activity that started this one,
                                    // then closes.
                                    setResult(2);
                                    finish();
                                } else {
                                    loading.dismiss();
                                    Toast.makeText(CertificationActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // A reply that cannot be parsed leaves the spinner showing,
                                // because dismiss is only called inside the try block.
                                e.printStackTrace();
                            }
                        }

                    }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                            new OkHttpClientManager.Param("realname",tv_realname.getText().toString()),
                            new OkHttpClientManager.Param("id_number",tv_idcardnum.getText().toString()),
                            new OkHttpClientManager.Param("id_card_front",upImageAdd_front),
                            new OkHttpClientManager.Param("id_card_back",upImageAdd_reverse),
                            new OkHttpClientManager.Param("token",user.getToken()));
                    break;
                case ID_NUM:
                    // Reached from getUserCertificationInfo once the saved data is in the fields.
                    // It ends the loading spinner started there.
                    loading.dismiss();
                    // getString turns a JSON null into the text "null", so that value is skipped
                    // like an empty one and the label keeps its layout text.
                    if (realname != null && realname.length()!=0 && !realname.equals("null")) {
                        tv_realname.setText(realname);
                    }
                    if (id_number != null && id_number.length()!=0 && !id_number.equals("null")) {
                        tv_idcardnum.setText(id_number);
                    }
                    // Picasso loads domain plus key in the background, resizes the result to 160
                    // by 120 pixels and shows the placeholder while loading.
                    Picasso.with(getApplicationContext())
                            .load(domain+id_card_front + "?mageView2/1/w/160/h/120/q/85")
                            .resize(160,120)
                            .placeholder(R.mipmap.multi_image_selector_default_error)
                            .into(iv_front);
                    Log.e("card_front", String.valueOf(id_card_front));
                    // Unlike the front image, the back image is not resized before display.
                    Picasso.with(getApplicationContext())
                            .load(domain+id_card_back+"?mageView2/1/w/100/h/100/q/85")
                            .placeholder(R.mipmap.multi_image_selector_default_error)
                            .into(iv_reverse);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);
        // The database must exist before initView runs, because initView reads the stored user
        // from it.
        db = FinalDb.create(getApplicationContext());
        // All click handlers and the first server request are set up here. They depend on user
        // being loaded first, since every request uses its id, phone and token.
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // Takes the first stored User. If the table is empty, get(0) throws.
        user = db.findAll(User.class).get(0);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_front = (ImageView) findViewById(R.id.iv_front);
        iv_front.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showpopwindow(CertificationActivity.this,view,"front");
            }
        });
        iv_reverse = (ImageView) findViewById(R.id.iv_reverse);
        iv_reverse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showpopwindow(CertificationActivity.this,view,"reverse");
            }
        });
        tv_realname = (TextView) findViewById(R.id.tv_realname);
        rl_realname = (RelativeLayout) findViewById(R.id.rl_realname);
        rl_realname.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CertificationActivity.this, ModifyCertificationNameActivity.class);
                // Request code REAL_NAME (3) makes onActivityResult put the returned text into
                // tv_realname.
                startActivityForResult(intent, REAL_NAME);
            }
        });
        tv_idcardnum = (TextView) findViewById(R.id.tv_idcardnum);
        rl_idnum = (RelativeLayout) findViewById(R.id.rl_idnum);
        rl_idnum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CertificationActivity.this, ModifyCertificationNumberActivity.class);
                // Request code ID_NUM (4) makes onActivityResult put the returned text into
                // tv_idcardnum.
                startActivityForResult(intent, ID_NUM);
            }
        });
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: name, number, front card,
                // then back card. A label still reading 未设置 counts as empty. A card passes if it
                // has either a new photo or a key already on the server.
                if (tv_realname.getText().toString().equals("未设置")) {
                    Toast.makeText(CertificationActivity.this, "真实姓名不能为空", Toast.LENGTH_LONG).show();
                }else if (tv_idcardnum.getText().toString().equals("未设置")) {
                    Toast.makeText(CertificationActivity.this, "证件号码不能为空", Toast.LENGTH_LONG).show();
                } else if (iv_front_photosPath == null&&id_card_front==null) {
                    Toast.makeText(CertificationActivity.this, "请上传证件正面图片", Toast.LENGTH_LONG).show();
                } else if (iv_reverse_photosPath == null&&id_card_back==null) {
                    Toast.makeText(CertificationActivity.this, "请上传证件反面图片", Toast.LENGTH_LONG).show();
                }else {
                    upMessage();
                }
            }
        });
        getUserCertificationInfo();
    }
    //获取认证信息
    private void getUserCertificationInfo() {
        // The spinner stays up until the ID_NUM case or an error path dismisses it.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.carservice.example/users/" + user.getId() + "/auth?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                JSONObject object;
                try {
                    object = JSONObjectInstrumentation.init(response);
                    if (object.getString("message").equals("ok")) {
                        realname = object.getJSONObject("data").getString("realname");
                        id_number = object.getJSONObject("data").getString("id_number");
                        // domain is read from the top level of the reply, while the other values
                        // come from its data object.
                        domain = object.getString("domain");
                        // An unset card image comes as null and stays null, so the check before
                        // submitting still asks for it.
                        id_card_front = object.getJSONObject("data").isNull("id_card_front") ? null : object.getJSONObject("data").getString("id_card_front");
                        id_card_back = object.getJSONObject("data").isNull("id_card_back") ? null : object.getJSONObject("data").getString("id_card_back");
                        // Display is left to the ID_NUM case of the handler, which runs after all
                        // five fields above are set.
                        handler.sendEmptyMessage(ID_NUM);
                    } else {
                        loading.dismiss();
                        Toast.makeText(CertificationActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed leaves the spinner showing.
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),new OkHttpClientManager.Param("token",user.getToken()));
    }
    //获取七牛token，上传图片,并提交服务器，认证信息
    private void upMessage() {
        // Starts the submit chain. ADD_PHOTO runs only when the reply is "ok" and carries a token.
        // Otherwise the spinner is dismissed and the server's message is shown.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.carservice.example/uptoken?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = JSONObjectInstrumentation.init(response);
                    if (object.getString("message").equals("ok")) {
                        // The token is the data field itself, a plain string rather than an
                        // object.
                        upImageToken = object.getString("data");
                        handler.sendEmptyMessage(ADD_PHOTO);
                    } else {
                        loading.dismiss();
                        Toast.makeText(CertificationActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token",user.getToken()));
    }
    //popwindow 选相册、调相机
    private void showpopwindow(Context context, View parent, final String type) {
        // The same LayoutParams object is changed here and again in the dismiss listener. Setting
        // alpha to 0.7 dims the whole window, and setting it back to 1 restores it.
        final WindowManager.LayoutParams wlBackground = getWindow().getAttributes();
        wlBackground.alpha = 0.7f;// 0.0-1.0
        getWindow().setAttributes(wlBackground);
        View vPopWindow =((LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.choose_popwindow, null, false);
        // The last argument makes the popup focusable, so it takes key and touch input while it is
        // shown.
        final PopupWindow popWindow = new PopupWindow(vPopWindow,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout tv_xiangji = (LinearLayout) vPopWindow.findViewById(R.id.ll_cam);
        LinearLayout tv_xiangce = (LinearLayout) vPopWindow.findViewById(R.id.ll_album);
        LinearLayout ll=(LinearLayout)vPopWindow.findViewById(R.id.ll_cancle2);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        tv_xiangce.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // type passes "front" or "reverse" on to the picker, which stores it in
                // frontorreverse for onActivityResult.
                choseHeadImageFromGallery(type);
                popWindow.dismiss();
            }
        });
        tv_xiangji.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                choseHeadImageFromCameraCapture(type);
                popWindow.dismiss();
            }
        });

        // 设置允许在外点击消失
        popWindow.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        popWindow.setTouchable(true);
        popWindow.setFocusable(true);
        popWindow.update();
        // A non-null background is set so that a touch outside the popup dismisses it.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        // Shown full width at the bottom of the window that holds parent.
        popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Runs on every way the popup closes, whether cancel, a pick or an outside touch, so the
        // dimming is always undone.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                wlBackground.alpha = 1f;
                getWindow().setAttributes(wlBackground);
            }
        });
    }


    //从图库获取图片
    private void choseHeadImageFromGallery(String type) {
        frontorreverse=type;
        // ACTION_PICK on the external image collection lets the user choose one image from the
        // device gallery.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK,null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }
    //从相机获取
    private void choseHeadImageFromCameraCapture(String type) {
        frontorreverse=type;
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can take a picture. In that case a toast is
        // shown instead of a launch, which would otherwise throw ActivityNotFoundException.
        if (intentFromCapture.resolveActivity(getPackageManager()) != null) {
            mTmpFile = FileUtils.createTmpFile(this);
            // The camera writes the picture to mTmpFile, so the camera branch of onActivityResult
            // reads that file and not the returned intent.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
            startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
        } else {
            Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //根据中断的requestCode的不同，给予不同的处理方式
        switch (requestCode) {
            case CODE_GALLERY_REQUEST:
                // A cancelled pick brings no intent or a non-OK code, and the earlier choice for
                // that card stays in place.
                if (intent!=null&&resultCode==RESULT_OK) {
                    Uri uri = intent.getData();
                    // The content Uri is turned into a file path. That path is used both for the
                    // preview bitmap and later as the upload source.
                    String image = FileUtils.getUriPath(this, uri);
                    Bitmap bitmap = FileUtils.getimage(image);
                    if(frontorreverse.equals("front")){
                        iv_front.setImageBitmap(bitmap);
                    }else {
                        iv_reverse.setImageBitmap(bitmap);
                    }
                    if(frontorreverse.equals("front")){
                        iv_front_photosPath = image;
                    }else {
                        iv_reverse_photosPath = image;
                    }

                }
                break;
            case CODE_CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    if (mTmpFile != null) {
                        // The preview is built from the file the camera wrote, and the same path
                        // is recorded for upload.
                        Bitmap bitmap = FileUtils.getimage(mTmpFile.getAbsolutePath());
                        if(frontorreverse.equals("front")){
                            iv_front.setImageBitmap(bitmap);
                        }else {
                            iv_reverse.setImageBitmap(bitmap);
                        }
                        if(frontorreverse.equals("front")){
                            iv_front_photosPath = mTmpFile.getAbsolutePath();
                        }else {
                            iv_reverse_photosPath = mTmpFile.getAbsolutePath();
                        }


                    }
                } else {
                    // On cancel the temporary file is removed. Any photo path chosen earlier stays
                    // as it was.
                    if (mTmpFile != null && mTmpFile.exists()) {
                        mTmpFile.delete();
                    }
                }
                break;
            case CODE_RESULT_REQUEST:
                Log.e("test", "test");
                setImageToHeadView(intent);
                break;
            default:
                break;
        }
        // NONE is 0, the cancelled result code. Returning here stops the lines below from reading
        // a null intent from a cancelled edit screen.
        if (resultCode == NONE)
            return;
        //RESULT_OK = -1 成功
        if (resultCode == RESULT_OK && requestCode ==  REAL_NAME) {
            tv_realname.setText(intent.getStringExtra("realName"));
        }
        if (resultCode == RESULT_OK && requestCode ==  ID_NUM) {
            // The number screen's reply is read under the same extra key, "realName", that the
            // name screen uses.
            tv_idcardnum.setText(intent.getStringExtra("realName"));
        }
    }
    /**
     * Shows and records fixed files under ImageCompress.SDPATH: temp_front_image.jpg for the front
     * card and temp_back_image.jpg for the back. Either path then becomes the upload source for
     * that card.
     */
    public void setImageToHeadView(Intent intent) {
        if(frontorreverse.equals("front")){
            iv_front.setImageBitmap(BitmapFactoryInstrumentation.decodeFile(ImageCompress.SDPATH+IMAGE_FRONT_NAME));
        }else {
            iv_reverse.setImageBitmap(BitmapFactoryInstrumentation.decodeFile(ImageCompress.SDPATH+IMAGE_BACK_NAME));
        }
        if(frontorreverse.equals("front")){
            iv_front_photosPath = ImageCompress.SDPATH+IMAGE_FRONT_NAME;
        }else {
            iv_reverse_photosPath = ImageCompress.SDPATH+IMAGE_BACK_NAME;
        }


    }
}
