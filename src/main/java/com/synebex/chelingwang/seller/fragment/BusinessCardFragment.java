/*
 * Shows and edits a seller's shop card (a logo image and an introduction text) and saves both to
 * the server. loadData runs initView, which loads the stored user, wires the views and fetches the
 * current seller info; that reply lands in handler step 3, which fills in the logo and text.
 * Tapping the logo opens a popup to pick a gallery image or take a photo; the image goes through a
 * system crop activity and is saved to a local file whose path is kept in fileUrl. Saving runs
 * upMessage, which either goes straight to handler step 2 (post the update) or first fetches an
 * upload token and runs step 1 (upload the file and keep its hash in upImageAdd) before step 2.
 * getMessage and upMessage show the shared MyShopActivity.loading indicator, and the later
 * callbacks and handler steps dismiss it.
 */
package com.synebex.chelingwang.seller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.activity.MyShopActivity;
import com.synebex.chelingwang.seller.bean.SellerBean;
import com.synebex.chelingwang.widget.ImageCompress;

import java.io.File;
import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCardFragment extends BaseFragement {
    private View rootView;
    private SimpleDraweeView user_head;
    private RelativeLayout rl_person_headerimg;
    /**
     * Last bitmap returned by the crop activity, held only long enough to be written to a file in
     * setImageToHeadView.
     */
    private Bitmap photo;
    /**
     * Absolute path of the saved cropped logo; null until a crop is saved, and whether it is null
     * decides if a save may reuse the existing server logo.
     */
    private String fileUrl;
    /**
     * Width and height in pixels asked of the crop activity; with a 1:1 aspect the logo comes back
     * as a 150 by 150 bitmap.
     */
    private static int output_X = 150;
    private static int output_Y = 150;
    /**
     * Camera output file name under external storage; the camera result branch reopens the same
     * path to crop it.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Request codes that let onActivityResult tell the gallery pick, camera capture and crop
     * results apart, so they must differ from each other.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    private FinalDb db;
    private User user;
    /**
     * Logo key sent as "logo": the upload's "hash", or the existing server logo when no new photo
     * was saved; set back to null whenever a new photo is saved.
     */
    private String upImageAdd;
    /**
     * Upload token from the uptoken request, consumed by handler step 1.
     */
    private String upImageToken;
    private EditText et_introduce;
    private TextView tv_comfirm;
    /**
     * URL prefix from the info reply, joined with the logo key to build the displayed image
     * address.
     */
    private String domain;
    /**
     * Seller data parsed from the info request; null until that request returns "ok".
     */
    private SellerBean sellerBean;
    private static BusinessCardFragment businessCardFragment;

    /**
     * Returns businessCardFragment when it is set, otherwise builds a new fragment without storing
     * it.
     */
    public static BusinessCardFragment getInstance(){
        if (businessCardFragment==null){
            return new BusinessCardFragment();
        }else{
            return businessCardFragment;
        }
    }
    /**
     * Runs the steps of the load and save flow on the thread that created the fragment: 1 uploads
     * the cropped file, 2 posts the logo and introduction, and 3 shows fetched seller data.
     * Callbacks hand off to it with sendEmptyMessage, and upMessage picks whether to start at 1 or
     * 2.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 1:
                    // Uploads the local file at fileUrl with upImageToken and no key given; the
                    // "hash" in the JSON reply becomes the logo key.
                    UploadManager uploadManager = new UploadManager();
                    Log.e("response", fileUrl);
                    uploadManager.put(fileUrl, null, upImageToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.e("response", String.valueOf(response));
                            if (response == null) {
                                MyShopActivity.loading.dismiss();
                                Toast.makeText(getActivity(), "图片上传失败", Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                upImageAdd = response.getString("hash");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A failed upload (null response) ends the chain above. Step 2 is
                            // sent even when reading "hash" fails, so it then runs with whatever
                            // upImageAdd already held.
                            sendEmptyMessage(2);
                        }
                    }, null);
                    break;
                case 2:
                    // Sends phone, token, the logo key and the introduction text as they are when
                    // this step runs. On "ok" it hides loading and switches MyShopActivity to page
                    // 0; any other message is shown as a toast.
                    OkHttpClientManager.postAsyn("https://api.partsmall.example/seller/update", new OkHttpClientManager.StringCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network failure only hides the loading indicator; no message is
                            // shown.
                            MyShopActivity.loading.dismiss();
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.e("response", response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("message").equals("ok")) {
                                    MyShopActivity.loading.dismiss();
                                    Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_LONG).show();
                                    MyShopActivity myShopActivity = (MyShopActivity) getActivity();
                                    myShopActivity.setCurrentItem(0);
                                } else {
                                    MyShopActivity.loading.dismiss();
                                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                            new OkHttpClientManager.Param("logo", upImageAdd),
                            new OkHttpClientManager.Param("token", user.getToken()),
                            new OkHttpClientManager.Param("intro", et_introduce.getText().toString())
                    );
                    break;
                case 3:
                    MyShopActivity.loading.dismiss();

                    // Builds the address from domain, the logo key and a suffix asking for a 100
                    // by 100 crop at quality 85. For example, domain "d/" and key "k" give
                    // "d/k?imageView2/1/w/100/h/100/q/85".
                    Uri uri = Uri.parse(domain + sellerBean.getLogo()+"?imageView2/1/w/100/h/100/q/85");
                    user_head.setImageURI(uri);
                    et_introduce.setText(sellerBean.getIntro());
                    break;
            }
        }
    };

    /**
     * Only inflates the layout; initView looks the views up later and needs rootView to be set
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getContext(), R.layout.business_card_ragment_layout, null);
        return rootView;
    }


    /**
     * Called from loadData. The first stored User supplies the phone and token for every request
     * here, so it must be read before getMessage, which runs last; an empty User table makes
     * get(0) throw.
     */
    private void initView() {
        db = FinalDb.create(getActivity());
        user = db.findAll(User.class).get(0);
        user_head = (SimpleDraweeView) rootView.findViewById(R.id.user_head);
        et_introduce = (EditText) rootView.findViewById(R.id.et_introduce);
        tv_comfirm = (TextView) rootView.findViewById(R.id.tv_comfirm);
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The introduction must be non-empty. A logo is required only when there is
                // neither a new cropped file nor an existing server logo (unknown while the info
                // request has not succeeded).
                if (et_introduce.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "商家简介不能为空", Toast.LENGTH_LONG).show();
                } else {
                    if (fileUrl == null&&(sellerBean==null||sellerBean.getLogo()==null)) {
                        Toast.makeText(getActivity(), "商家商标不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        upMessage();
                    }
                }
            }
        });
        // Tapping the logo area opens the photo source popup at the bottom of the screen.
        rl_person_headerimg = (RelativeLayout) rootView.findViewById(R.id.rl_person_headerimg);
        rl_person_headerimg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showpopwindow(getActivity(), v);
            }
        });
        getMessage();
    }

    /**
     * Fetches the seller's data with phone and token; on "ok" the reply's "data" object is parsed
     * into sellerBean and step 3 displays it. "domain" is read before the message check, so it is
     * kept even when the server reports an error.
     */
    private void getMessage() {
        MyShopActivity.loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.partsmall.example/seller/info?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                MyShopActivity.loading.dismiss();
                Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    domain = jsonObject.getString("domain");
                    if (jsonObject.getString("message").equals("ok")) {
                        sellerBean = new SellerBean();
                        sellerBean = gson.fromJson(jsonObject.getJSONObject("data").toString(), new TypeToken<SellerBean>() {
                        }.getType());
                        handler.sendEmptyMessage(3);
                    } else {

                        MyShopActivity.loading.dismiss();
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));

    }

    /**
     * Starts a save once the click checks pass. Example: after a new crop, setImageToHeadView left
     * upImageAdd null, so this requests a token, step 1 uploads and step 2 posts; a second save
     * with the same photo finds the hash and goes straight to step 2.
     */
    private void upMessage() {
        MyShopActivity.loading.showWithStatus("请稍后");
        // With no new photo the shop keeps its logo.
        if (fileUrl == null) {
            // The click check lets fileUrl be null only when sellerBean and its logo are non-null,
            // so this read has a value.
            upImageAdd = sellerBean.getLogo();
        }
        // Once an upload has produced a hash, later saves skip the token and upload steps and go
        // straight to step 2, until a new photo is picked.
        if (upImageAdd != null) {
            handler.sendEmptyMessage(2);
        } else {
            // Requests an upload token; "ok" stores "data" as upImageToken and starts step 1,
            // while any other message is toasted and ends the save.
            OkHttpClientManager.getAsyn("https://api.partsmall.example/uptoken?", new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    MyShopActivity.loading.dismiss();
                }

                @Override
                public void onResponse(String response) {
                    Log.e("response", response
                    );
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("message").equals("ok")) {
                            upImageToken = jsonObject.getString("data");
                            handler.sendEmptyMessage(1);
                        } else {
                            MyShopActivity.loading.dismiss();
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                    new OkHttpClientManager.Param("token", user.getToken())
            );
        }
    }

    /**
     * Dims the activity window to 0.7 alpha, shows a bottom popup with camera, album and cancel
     * choices, and restores full alpha from the dismiss listener. params is the same attributes
     * object in both places, and each choice dismisses the popup after starting its intent.
     */
    private void showpopwindow(Context context, View view) {
        final WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.7f;
        getActivity().getWindow().setAttributes(params);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vPopWindow = inflater.inflate(R.layout.choose_popwindow, null, false);
        final PopupWindow popWindow = new PopupWindow(vPopWindow,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout tv_xiangji = (LinearLayout) vPopWindow
                .findViewById(R.id.ll_cam);
        LinearLayout tv_xiangce = (LinearLayout) vPopWindow
                .findViewById(R.id.ll_album);
        LinearLayout cancelLayout = (LinearLayout) vPopWindow.findViewById(R.id.ll_cancle2);
        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popWindow.dismiss();

            }
        });
        tv_xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                choseHeadImageFromGallery();
                popWindow.dismiss();
            }
        });
        tv_xiangji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                choseHeadImageFromCameraCapture();
                popWindow.dismiss();
            }
        });
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setFocusable(true);
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popWindow.update();
        // The empty background drawable lets the popup react to outside touches, so tapping
        // outside closes it and runs the dismiss listener.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });

    }

    // 从本地相册选取图片作为头像
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The result arrives in onActivityResult with CODE_GALLERY_REQUEST, and its data Uri is
        // passed to cropRawPhoto.
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    // 启动手机相机拍摄照片作为头像
    private void choseHeadImageFromCameraCapture() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可用，存储照片文件
        if (ImageCompress.hasSdcard()) {
            // When storage is available the camera writes the photo to IMAGE_FILE_NAME, which the
            // CODE_CAMERA_REQUEST branch reads back by the same path.
            intentFromCapture.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), IMAGE_FILE_NAME)));
        }

        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);

    }

    // 用户确认选择某张图片之后返回图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick, capture or crop leaves fileUrl and the shown logo unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
        } else {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:

                    if (intent != null) {
                        cropRawPhoto(intent.getData());// 裁剪图片
                    }
                    break;

                case CODE_CAMERA_REQUEST:
                    // The photo is taken from the file set as EXTRA_OUTPUT rather than from the
                    // returned intent, so without storage there is nothing to crop.
                    if (ImageCompress.hasSdcard()) {
                        File tempFile = new File(
                                Environment.getExternalStorageDirectory(),
                                IMAGE_FILE_NAME);
                        cropRawPhoto(Uri.fromFile(tempFile));
                    } else {

                        Toast.makeText(getActivity(), "没有SDCard!", Toast.LENGTH_LONG)
                                .show();
                    }

                    break;

                case CODE_RESULT_REQUEST:
                    if (intent != null) {
                        setImageToHeadView(intent); // 让刚才选择裁剪得到的图片显示在控件上
                    }
                    break;
            }
        }
    }

    // 裁剪图片
    public void cropRawPhoto(Uri uri) {
        // Asks a crop activity for a square JPEG; with "return-data" true the bitmap comes back in
        // the "data" extra that setImageToHeadView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    // 以下是保存imageview显示的裁剪照片至SD卡
    // 保存图片至SD卡
    public void setImageToHeadView(Intent intent) {
        Bundle extras = intent.getExtras();
        // The time prefix gives each saved file a distinct name; for example, 123 gives
        // "123shoplogo.jpeg" under ImageCompress.SDPATH.
        long dateTaken = System.currentTimeMillis();
        if (extras != null) {
            photo = extras.getParcelable("data");
            if (ImageCompress.saveBitmap2file(photo, dateTaken + "shoplogo.jpeg")) {
                fileUrl = ImageCompress.SDPATH + dateTaken + "shoplogo.jpeg";
                upImageAdd = null;
                Uri uri = Uri.parse("file://" + fileUrl);
                user_head.setImageURI(uri);
            }
        }
    }
    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
    }
    /**
     * Each call runs initView, which re-reads the user and refetches the seller data.
     */
    @Override
    public void loadData() {
        initView();
    }


    /**
     * Ignores forceUpdate and always passes true to the base class.
     */
    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }
}
