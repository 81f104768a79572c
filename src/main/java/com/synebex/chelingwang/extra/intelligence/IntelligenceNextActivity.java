/*
 * Second step of a seller verification form: it takes the company details passed in by the
 * launching intent, lets the user attach up to six photos, and submits them. Sellers with status
 * "1" or "2" get disabled photo slots filled with server thumbnails. Status "-1" also preloads the
 * server hashes into the *_path_up fields, so a resubmission can reuse them. Each slot click opens
 * showpopwindow, which records the slot code in `type` and starts the gallery or camera;
 * onActivityResult wraps the result as "path" and "data" extras for setImageToHeadView. Submitting
 * checks five required photos, fetches an upload token and passes control to the handler with
 * message 1; upload completions write the *_path_up hashes and report back through numbered
 * messages, with message 9 carrying errors.
 */
package com.synebex.chelingwang.extra.intelligence;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.bean.SellerBean;
import com.synebex.chelingwang.widget.multi_image_selector.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

//智能认证(二)
public class IntelligenceNextActivity extends BaseActivity {
    private ImageView iv_return;
    private TextView tv_toast;
    private TextView tv_yingyezhizhao_toast;
    private TextView tv_yewumingpian_toast;
    private ImageView iv_yingyezhizhao;
    private ImageView iv_yewumingpian;
    private ImageView iv_dianzhaozhaopian;
    private ImageView iv_bangongchangdi;
    private ImageView iv_cangkuzhaopian;
    private ImageView iv_changdizhaopian;
    private TextView tv_next;
    /**
     * Slot codes 1 to 6 travel from each ImageView click through showpopwindow into `type`, and
     * setImageToHeadView maps them back to a view and a path field.
     */
    private static final int NONE = 0;
    private static final int YINGYEZHIZHAO = 1;
    private static final int YEWUMINGPIAN = 2;
    private static final int DIANZHAOZHAOPIAN = 3;
    private static final int BANGONGCHANGDI = 4;
    private static final int CANGKUZHAOPIAN = 5;
    private static final int CHANGDIZHAOPIAN = 6;
    /**
     * The gallery and camera results carry no slot, so this field ties a returned photo to a slot;
     * the choseHeadImage methods set it before starting the picker.
     */
    private int type;
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    // 头像大小
    private static int output_X = 263;
    private static int output_Y = 142;
    private Bitmap photo;

    String companyName;
    String phone;
    String province;
    String city;
    String district;
    String address;
    String auth_notes;
    /**
     * Local file paths of newly picked photos, null until the user picks one for that slot; the
     * submit check accepts a slot if either this path or the matching *_path_up hash is set.
     */
    String yingyezhizhao_path;
    String yewumingpian_path;
    String dianzhaozhaopian_path;
    String banggongchangdi_path;
    String cangkuzhaopian_path;
    String changdizhengjian_path;
    /**
     * Camera output file, created just before the capture intent starts, read back in
     * onActivityResult and deleted when the capture is cancelled.
     */
    private File mTmpFile;
    /**
     * Server hashes of the photos; status "-1" preloads them from sellerBean, and the upload
     * completion classes overwrite them through handler.activity, which is why they are
     * package-private.
     */
    String banggongchangdi_path_up;
    String changdizhengjian_path_up;
    String cangkuzhaopian_path_up;
    String dianzhaozhaopian_path_up;
    String yewumingpian_path_up;
    String yingyezhizhao_path_up;

    User user;
    private FinalDb db;
    SVProgressHUD loading;
    /**
     * Set by upAllMessage from the "data" field of the token reply before message 1 is sent.
     */
    String upImageToken;
    UploadManager uploadManager = new UploadManager();
    /**
     * Handler bound to this activity; background callbacks post numbered messages to it, so their
     * results come back through one place.
     */
    private Handler handler = new UploadHandler(this);

    /**
     * Error text for message 9: UploadResponseCallback (the final submit) and the Upload*Completion
     * classes (a failed upload) set it just before sending message 9.
     */
    String toast;

    private SellerBean sellerBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligence_next);
        companyName = getIntent().getStringExtra("companyName");
        phone = getIntent().getStringExtra("phone");
        province = getIntent().getStringExtra("province");
        city = getIntent().getStringExtra("city");
        district = getIntent().getStringExtra("district");
        address = getIntent().getStringExtra("address");
        auth_notes = getIntent().getStringExtra("auth_notes");
        // sellerBean must be present, because initView calls getStatus and getStatus_text on it
        // without a null check.
        sellerBean = (SellerBean) getIntent().getSerializableExtra("sellerBean");
        db = FinalDb.create(getApplicationContext());
        // Uses the first stored User for phone and token; with no stored user, get(0) on the empty
        // list throws.
        user = db.findAll(User.class).get(0);
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        tv_toast = (TextView) findViewById(R.id.tv_toast);
        // The server's status text is shown as the banner whatever the status is.
        tv_toast.setText(sellerBean.getStatus_text());
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_yingyezhizhao_toast = (TextView) findViewById(R.id.tv_yingyezhizhao_toast);
        tv_yingyezhizhao_toast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToastAlert(R.mipmap.iv_yingyezhizhao_toast);
            }
        });
        tv_yewumingpian_toast = (TextView) findViewById(R.id.tv_yewumingpian_toast);
        tv_yewumingpian_toast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToastAlert(R.mipmap.iv_yewumingpian_toast);
            }
        });
        iv_yingyezhizhao = (ImageView) findViewById(R.id.iv_yingyezhizhao);
        iv_yingyezhizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, YINGYEZHIZHAO);
            }
        });
        iv_yewumingpian = (ImageView) findViewById(R.id.iv_yewumingpian);
        iv_yewumingpian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, YEWUMINGPIAN);
            }
        });
        iv_dianzhaozhaopian = (ImageView) findViewById(R.id.iv_dianzhaozhaopian);
        iv_dianzhaozhaopian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, DIANZHAOZHAOPIAN);
            }
        });
        iv_bangongchangdi = (ImageView) findViewById(R.id.iv_bangongchangdi);
        iv_bangongchangdi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, BANGONGCHANGDI);
            }
        });
        iv_cangkuzhaopian = (ImageView) findViewById(R.id.iv_cangkuzhaopian);
        iv_cangkuzhaopian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, CANGKUZHAOPIAN);
            }
        });
        iv_changdizhaopian = (ImageView) findViewById(R.id.iv_changdizhaopian);
        iv_changdizhaopian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(IntelligenceNextActivity.this, v, CHANGDIZHAOPIAN);
            }
        });
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Statuses "1" and "2" block submission and show the status text instead, matching
                // the disabled slots set up below.
                if (sellerBean.getStatus().equals("1") || sellerBean.getStatus().equals("2")) {
                    Toast.makeText(IntelligenceNextActivity.this, sellerBean.getStatus_text(), Toast.LENGTH_LONG).show();
                } else {
                    // The first missing slot in this order wins: a missing licence and a missing
                    // store photo report only the licence. The office certificate slot
                    // (changdizhengjian) is never checked, so it is optional.
                    if (yingyezhizhao_path == null && yingyezhizhao_path_up == null) {
                        Toast.makeText(IntelligenceNextActivity.this, "营业执照不能为空", Toast.LENGTH_LONG).show();
                    } else if (yewumingpian_path == null && yewumingpian_path_up == null) {
                        Toast.makeText(IntelligenceNextActivity.this, "业务名片不能为空", Toast.LENGTH_LONG).show();
                    } else if (dianzhaozhaopian_path == null && dianzhaozhaopian_path_up == null) {
                        Toast.makeText(IntelligenceNextActivity.this, "店招照片不能为空", Toast.LENGTH_LONG).show();
                    } else if (banggongchangdi_path == null && banggongchangdi_path_up == null) {
                        Toast.makeText(IntelligenceNextActivity.this, "办公场地照片不能为空", Toast.LENGTH_LONG).show();
                    } else if (cangkuzhaopian_path == null && cangkuzhaopian_path_up == null) {
                        Toast.makeText(IntelligenceNextActivity.this, "仓库照片不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        upAllMessage();
                    }
                }
            }
        });
        // For statuses "1" and "2" the six slots are disabled, so no picker can open, and each
        // shows the stored server image with the same thumbnail query appended.
        if (sellerBean.getStatus().equals("1") || sellerBean.getStatus().equals("2")) {
            iv_yingyezhizhao.setEnabled(false);
            iv_yewumingpian.setEnabled(false);
            iv_cangkuzhaopian.setEnabled(false);
            iv_changdizhaopian.setEnabled(false);
            iv_bangongchangdi.setEnabled(false);
            iv_dianzhaozhaopian.setEnabled(false);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_business_licence() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_yingyezhizhao);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_organization_code() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_yewumingpian);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_signboard() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_dianzhaozhaopian);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_office() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_bangongchangdi);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_store() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_cangkuzhaopian);
            // The office certificate may be absent on the server, so it is loaded only when its
            // key is non-null.
            if (sellerBean.getAuth_pics().getPic_office_certificate() != null) {
                Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_office_certificate()).placeholder(R.mipmap.multi_image_selector_default_error).into(iv_changdizhaopian);
            }
        } else if (sellerBean.getStatus().equals("-1")) {
            yingyezhizhao_path_up = sellerBean.getAuth_pics().getPic_business_licence();
            yewumingpian_path_up = sellerBean.getAuth_pics().getPic_organization_code();
            dianzhaozhaopian_path_up = sellerBean.getAuth_pics().getPic_signboard();
            banggongchangdi_path_up = sellerBean.getAuth_pics().getPic_office();
            cangkuzhaopian_path_up = sellerBean.getAuth_pics().getPic_store();
            changdizhengjian_path_up = sellerBean.getAuth_pics().getPic_office_certificate();
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_business_licence() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_yingyezhizhao);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_organization_code() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_yewumingpian);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_signboard() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_dianzhaozhaopian);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_office() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_bangongchangdi);
            Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_store() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_cangkuzhaopian);
            if (sellerBean.getAuth_pics().getPic_office_certificate() != null) {
                Picasso.with(getApplicationContext()).load("https://pictures.example/" + sellerBean.getAuth_pics().getPic_office_certificate() + "?imageView2/1/w/100/h/100/q/85").placeholder(R.mipmap.multi_image_selector_default_error).into(iv_changdizhaopian);
            }
        }
    }

    /**
     * First step of submission: shows the progress HUD, then requests an upload token with the
     * user's phone and token; success stores the token and sends message 1 to the handler.
     */
    private void upAllMessage() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken())
        };
        OkHttpClientManager.getAsyn("https://api.example/uptoken?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
                Toast.makeText(IntelligenceNextActivity.this, "您的网络有问题", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String response) {
                try {
                    // Parses the reply text into a JSONObject; a reply whose "message" is not "ok"
                    // dismisses the HUD and shows that message.
                    JSONObject jsonObject = JSONObjectInstrumentation.init(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        upImageToken = jsonObject.getString("data");
                        // From here on, the handler drives the image uploads; this method does no
                        // further work.
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(IntelligenceNextActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, params);
    }

    /**
     * Shows a dialog with a sample image for the given drawable. The custom layout is set on the
     * window after show(), replacing the dialog's default content, and its cancel view closes the
     * dialog.
     */
    private void showToastAlert(int res) {
        final AlertDialog myDialog = new AlertDialog.Builder(this).create();
        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.ll_yingyezhizhao);
        ImageView imageView = (ImageView) myDialog.getWindow().findViewById(R.id.iv_content);
        imageView.setImageResource(res);
        myDialog.getWindow().findViewById(R.id.iv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    /**
     * Bottom popup offering camera, album or cancel for one slot. The activity window is dimmed to
     * 0.7 alpha while the popup is open.
     */
    private void showpopwindow(Context context, View parent, final int type) {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vPopWindow = inflater.inflate(R.layout.choose_popwindow, null,
                false);
        final PopupWindow popWindow = new PopupWindow(vPopWindow,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout tv_xiangji = (LinearLayout) vPopWindow
                .findViewById(R.id.ll_cam);
        LinearLayout tv_xiangce = (LinearLayout) vPopWindow
                .findViewById(R.id.ll_album);
        LinearLayout ll = (LinearLayout) vPopWindow.findViewById(R.id.ll_cancle2);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        tv_xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot code is passed through here, so the picker method can store it in
                // `type` before leaving the activity.
                choseHeadImageFromGallery(type);
                popWindow.dismiss();
            }
        });
        tv_xiangji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用户点击了从照相机获取
                choseHeadImageFromCameraCapture(type);
                popWindow.dismiss();
            }
        });
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setFocusable(true);
        popWindow.update();
        // PopupWindow needs a background drawable for touches outside it to dismiss it.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Every way of closing the popup (album, camera, cancel or an outside touch) ends here, so
        // the window alpha is always restored to 1.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * 0xa0, 0xa1 and 0xa2 are 160, 161 and 162; cropRawPhoto's result
     * lands in the CODE_RESULT_REQUEST branch.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;

    //从相册获取
    private void choseHeadImageFromGallery(int type) {
        this.type = type;
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
        intentFromGallery.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    //相机拍摄
    private void choseHeadImageFromCameraCapture(int type) {
        this.type = type;
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        // 判断是否有可用的相机应用，拍摄结果存入临时文件
        if (intentFromCapture.resolveActivity(getPackageManager()) != null) {
            mTmpFile = FileUtils.createTmpFile(this);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mTmpFile));
            startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
        } else {
            Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch builds or passes an Intent whose "data" extra holds a Bitmap and whose
        // "path" extra holds a file path, so setImageToHeadView handles all sources the same way.
        switch (requestCode) {
            case CODE_GALLERY_REQUEST:
                // A cancelled pick returns RESULT_CANCELED or null data and leaves the slot
                // unchanged. Otherwise the content URI is resolved to a file path and decoded
                // through FileUtils.getimage.
                if (data != null && resultCode == RESULT_OK) {
                    Uri puri = data.getData();
                    String path = FileUtils.getUriPath(this, puri);
                    Bitmap bitmap = FileUtils.getimage(path);
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    intent.putExtra("data", bitmap);
                    setImageToHeadView(intent);
                }
                break;
            case CODE_CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    // With EXTRA_OUTPUT set, the photo is in mTmpFile rather than in the result
                    // intent, so data is not used here.
                    if (mTmpFile != null) {
                        Bitmap bitmap = FileUtils.getimage(mTmpFile.getAbsolutePath());
                        Intent intent = new Intent();
                        intent.putExtra("path", mTmpFile.getAbsolutePath());
                        intent.putExtra("data", bitmap);
                        setImageToHeadView(intent);
                    }
                } else {
                    // A cancelled capture may leave the temp file behind; it is removed here.
                    if (mTmpFile != null && mTmpFile.exists()) {
                        mTmpFile.delete();
                    }
                }
                break;
            case CODE_RESULT_REQUEST:
                Log.e("test", "test");
                // A crop result made with return-data carries its bitmap as "data" but has no
                // "path" extra, so setImageToHeadView stores a null path for the slot.
                if (data != null) {
                    setImageToHeadView(data);
                }
                break;
        }
    }

    /**
     * Starts the system crop activity on the given image at a 2:1 aspect ratio and output_X by
     * output_Y pixels, asking for the bitmap back in the result; the result comes back as
     * CODE_RESULT_REQUEST.
     */
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * Reads the "data" bitmap and the "path" string, then uses `type` to choose which ImageView
     * shows the bitmap and which *_path field stores the path. A `type` outside 1 to 6 updates
     * only `photo`. An intent with no extras changes nothing.
     */
    public void setImageToHeadView(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            photo = extras.getParcelable("data");
            String path = extras.getString("path");
            if (type == YINGYEZHIZHAO) {
                iv_yingyezhizhao.setImageBitmap(photo);
                // Setting only the local path leaves any preloaded *_path_up hash in place; the
                // new path is what marks the slot as changed.
                yingyezhizhao_path = path;
            } else if (type == YEWUMINGPIAN) {
                iv_yewumingpian.setImageBitmap(photo);
                yewumingpian_path = path;
            } else if (type == DIANZHAOZHAOPIAN) {
                iv_dianzhaozhaopian.setImageBitmap(photo);
                dianzhaozhaopian_path = path;
            } else if (type == BANGONGCHANGDI) {
                iv_bangongchangdi.setImageBitmap(photo);
                banggongchangdi_path = path;
            } else if (type == CANGKUZHAOPIAN) {
                iv_cangkuzhaopian.setImageBitmap(photo);
                cangkuzhaopian_path = path;
            } else if (type == CHANGDIZHAOPIAN) {
                iv_changdizhaopian.setImageBitmap(photo);
                changdizhengjian_path = path;
            }
        }
    }
}
