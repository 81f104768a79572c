/*
 * Shows and edits the signed-in user's profile: nickname, avatar, gender, birthday, trade, phone,
 * passwords and real-name status. The user is read from the FinalDb table, then refreshed from the
 * server. Each network callback hands its result to the Handler as a numbered message, and the
 * Handler saves the returned profile to the database and redraws the views. A new avatar goes
 * through three steps: picking or capturing the image, then the system crop, then a storage upload
 * whose hash is posted as the avatar. Views are bound only after the first profile fetch succeeds,
 * so refresh must not run before initView.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.Trade;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.widget.ImageCompress;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInformationActivity extends BaseActivity {
    // 以下是与修改头像相关的常量
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    /**
     * Request codes for the gallery, camera and crop results, kept apart from the plain 1 that the
     * certification screen uses, so onActivityResult can tell the four results apart.
     */
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    /**
     * Width and height in pixels of the cropped avatar, passed to the crop intent as outputX and
     * outputY.
     */
    private static int output_X = 100;
    private static int output_Y = 100;
    /**
     * Capture target under external storage; the camera intent writes here and the
     * CODE_CAMERA_REQUEST branch reads the same path back, so both must use this one name.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Hash returned by the storage upload in message 2, sent as the avatar parameter in message 3.
     */
    private String upImageAdd = null;
    /**
     * Local path of the saved cropped JPEG, set in setImageToHeadView and read by the upload in
     * message 2.
     */
    private String fileUrl;
    /**
     * Session token copied from the stored user in onCreate and sent with each profile request.
     */
    private String token;
    private SVProgressHUD loading;
    private ImageView iv_return, iv_username_edit, iv_certification;
    private SimpleDraweeView user_head;
    private EditText et_username;
    private Bitmap photo;
    private TextView tv_sex, tv_birthday, tv_lasttime, tv_business, tv_phone, tv_paypassword, tv_realname;
    private RelativeLayout rl_person_headerimg, rl_sex, rl_birthday, rl_business, rl_phone, rl_loginpassword, rl_paypassword, rl_realname;
    private User user;
    private FinalDb db;
    /**
     * Upload token fetched by upMessage, valid for the storage put in message 2.
     */
    private String upImageToken;
    private EditText et_modification_username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        db = FinalDb.create(getApplicationContext());
        // The first stored User row is treated as the signed-in user, so the table must hold at
        // least one row or get(0) throws.
        user = db.findAll(User.class).get(0);
        token = user.getToken();
        // Views are not bound here; initView runs only from message 5, after this fetch returns an
        // ok profile.
        updateUserInfo();

    }

    /**
     * Rereads the user from the database, not from the field, so it shows whatever the last
     * db.update or another screen saved; it needs the views that initView binds.
     */
    private void refresh() {
        List<User> u = db.findAll(User.class);
        user = u.get(0);
        et_username.setText(user.getShow_name());
        if (user.getGender() != null) {
            // Gender is kept as the string "true" for male, and any other non-null value shows as
            // female.
            if (user.getGender().equals("true")) {
                tv_sex.setText("男");
            } else {
                tv_sex.setText("女");
            }
        }
        if (user.getBirthday() != null) {
            tv_birthday.setText(user.getBirthday());
        }
        if (user.getTrade() != null) {
            // Trade is stored as a numeric string, parsed to an int and looked up through
            // Trade.valueOf to get its display name; a non-numeric value would throw
            // NumberFormatException.
            tv_business.setText(Trade.valueOf(Integer.valueOf(user.getTrade())).getName());
        }
        // Flags such as pay_pwd_set, is_auth and auth_waiting are compared as the strings "true"
        // and "false", not parsed to booleans.
        if (user.getPay_pwd_set().equals("false")) {
            tv_paypassword.setText("未设置");
        } else {
            tv_paypassword.setText("******");
        }
        tv_phone.setText(user.getPhone());
        if (user.getIs_auth().equals("false")) {
            iv_certification.setVisibility(View.GONE);
        } else {
            iv_certification.setVisibility(View.VISIBLE);
            // The real name is shown only for an authenticated user; otherwise tv_realname keeps
            // its layout text.
            tv_realname.setText(user.getRealname());
        }
        // A pending review overrides the branch above: the badge is made visible and swapped to
        // the waiting image even when is_auth is "false".
        if (user.getAuth_waiting().equals("true")) {
            iv_certification.setVisibility(View.VISIBLE);
            iv_certification.setImageResource(R.mipmap.iv_auth_waiting);
        }

    }

    /**
     * Binds every view from the current user field and wires each row to its editor, which is
     * either a dialog here or another screen; refresh later redraws the same views on return.
     */
    private void initView() {
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 tells the caller this screen was closed through its own back
                // button.
                PersonalInformationActivity.this.setResult(100);
                finish();
            }
        });
        et_username = (EditText) findViewById(R.id.et_username);
        et_username.setText(user.getShow_name());
        tv_lasttime = (TextView) findViewById(R.id.tv_lasttime);
        if (user.getLast_login() != null) {
            tv_lasttime.setText("上次登录： " + user.getLast_login());
        }
        // The avatar URL is handed to Fresco as a Uri; with no avatar the drawee keeps its
        // placeholder.
        user_head = (SimpleDraweeView) findViewById(R.id.user_head);
        if (user.getAvatar() != null) {
            Uri uri = Uri.parse(user.getAvatar());
            user_head.setImageURI(uri);
        }
        rl_person_headerimg = (RelativeLayout) findViewById(R.id.rl_person_headerimg);
        rl_person_headerimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopwindow(PersonalInformationActivity.this, v);
            }
        });
        iv_username_edit = (ImageView) findViewById(R.id.iv_username_edit);
        iv_username_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyUserNameDialog();
            }
        });
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        if (user.getGender() != null) {
            if (user.getGender().equals("true")) {
                tv_sex.setText("男");
            } else {
                tv_sex.setText("女");
            }
        }
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        rl_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ChoiceSexActivity.class);
                startActivity(intent);
            }
        });
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        if (user.getBirthday() != null) {
            tv_birthday.setText(user.getBirthday());
        }
        rl_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
        rl_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyBirthdayDialog();
            }
        });
        tv_business = (TextView) findViewById(R.id.tv_business);
        if (user.getTrade() != null) {
            tv_business.setText(Trade.valueOf(Integer.valueOf(user.getTrade())).getName());
        }
        rl_business = (RelativeLayout) findViewById(R.id.rl_business);
        rl_business.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ChoiceBusinessActivity.class);
                startActivity(intent);
            }
        });
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(user.getPhone());
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        rl_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ModifyPhoneActivity.class);
                startActivity(intent);
            }
        });
        rl_loginpassword = (RelativeLayout) findViewById(R.id.rl_loginpassword);
        rl_loginpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ModifyPasswordActivity.class);
                startActivity(intent);
            }
        });
        tv_paypassword = (TextView) findViewById(R.id.tv_paypassword);
        if (user.getPay_pwd_set().equals("false")) {
            tv_paypassword.setText("未设置");
        } else {
            tv_paypassword.setText("******");
        }
        rl_paypassword = (RelativeLayout) findViewById(R.id.rl_paypassword);
        rl_paypassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ModifyPayPwdActivity.class);
                startActivity(intent);
            }
        });
        iv_certification = (ImageView) findViewById(R.id.iv_certification);
        tv_realname = (TextView) findViewById(R.id.tv_realname);
        // Unlike refresh, this does not fill tv_realname, so the real name first appears only
        // after a refresh.
        if (user.getIs_auth().equals("false")) {
            iv_certification.setVisibility(View.GONE);
        } else {
            iv_certification.setVisibility(View.VISIBLE);
        }
        if (user.getAuth_waiting().equals("true")) {
            iv_certification.setVisibility(View.VISIBLE);
            iv_certification.setImageResource(R.mipmap.iv_auth_waiting);
        }
        rl_realname = (RelativeLayout) findViewById(R.id.rl_realname);
        rl_realname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, CertificationActivity.class);
                // Started for a result with request code 1; onActivityResult shows the waiting
                // badge when that screen returns result code 2.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Opens a date picker at today's date and sends the chosen date as the birthday field through
     * modifyUserInfor.
     */
    private void showModifyBirthdayDialog() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(PersonalInformationActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year,
                                          int mounth, int day) {
                        // DatePicker months start at zero, so one is added; picking 7 March 2020
                        // gives "2020-3-7", with no zero padding.
                        modifyUserInfor("birthday", year + "-" + (mounth + 1) + "-" + day);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Dates after the current moment cannot be picked.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    /**
     * Runs on the thread that created the activity, so network callbacks post here to touch views
     * and the database. Messages form chains: 1 saves and redraws after a field edit, 2 then 3
     * then 4 upload and apply a new avatar, and 5 saves and binds views after the first fetch.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Uploads the file at fileUrl with the token from upMessage; the key is null,
                    // so the stored name is not chosen here.
                    UploadManager uploadManager = new UploadManager();
                    Log.e("response", "fileUrl" + fileUrl);
                    uploadManager.put(fileUrl, null, upImageToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.e("response", String.valueOf(response));
                            Log.e("response", key + ",\r\n " + info + ",\r\n " + response);
                            // A failed upload (null response) ends the chain here.
                            if (response == null) {
                                loading.dismiss();
                                Toast.makeText(PersonalInformationActivity.this, "图片上传失败", Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                // Only the hash is taken from the upload response; message 3 sends
                                // it to the profile service.
                                upImageAdd = response.getString("hash");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(3);
                        }
                    }, null);
                    break;
                case 1:
                    db.update(user);
                    loading.dismiss();
                    refresh();
                    break;
                case 3:
                    // Posts the uploaded hash as the user's avatar; an ok reply carries the
                    // updated profile, which replaces the user field before message 4 saves it.
                    OkHttpClientManager.postAsyn("https://api.vehicle-service.example/users/" + user.getId() + "/avatar",
                            new OkHttpClientManager.StringCallback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    loading.dismiss();
                                }

                                @Override
                                public void onResponse(String response) {

                                    Log.e("response", "xiugai" + response);
                                    Gson gson = new Gson();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Any message other than "ok" is shown to the user as a
                                        // toast and ends the chain with the loader dismissed.
                                        if (jsonObject.getString("message").equals("ok")) {
                                            user = new User();
                                            user = gson.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>() {
                                            }.getType());
                                            handler.sendEmptyMessage(4);
                                            // The toast is shown as soon as message 4 is queued;
                                            // the database write and the image swap happen when
                                            // the Handler runs it.
                                            Toast.makeText(PersonalInformationActivity.this, "上传成功", Toast.LENGTH_LONG).show();

                                        } else {
                                            loading.dismiss();
                                            Toast.makeText(PersonalInformationActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                            new OkHttpClientManager.Param("avatar", upImageAdd),
                            new OkHttpClientManager.Param("token", token),
                            new OkHttpClientManager.Param("timestamp", System.currentTimeMillis() / 1000 + "." + System.currentTimeMillis() % 1000));
                    break;
                case 4:
                    // Saves the profile returned by the avatar post, then shows the new avatar
                    // with a query that asks the image service for a 100 by 100 version at quality
                    // 85.
                    db.update(user);
                    loading.dismiss();
                    Uri uri = Uri.parse(user.getAvatar() + "?imageView2/1/w/100/h/100/q/85");
                    user_head.setImageURI(uri);
                    break;
                case 5:
                    db.update(user);
                    // Called from here on the first successful fetch, so initView binds the views
                    // and reads the fresh profile just saved.
                    initView();
                    break;
            }
        }
    };

    /**
     * Asks for a new nickname in a dialog prefilled with the current one, and sends it as the
     * nickname field through modifyUserInfor.
     */
    private void showModifyUserNameDialog() {
        LinearLayout inputServer = (LinearLayout) LayoutInflater.from(getApplicationContext()).
                inflate(R.layout.ll_dialog_username, null);
        et_modification_username = (EditText) inputServer.findViewById(R.id.et_modification_username);
        et_modification_username.setText(user.getShow_name());
        AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInformationActivity.this);
        builder.setTitle("昵称").setView(inputServer).setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name is refused with a toast, and the dialog closes without a request.
                if (et_modification_username.getText().toString().equals("")) {
                    Toast.makeText(PersonalInformationActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
                } else {
                    // The six-character test is the tighter of the two, so any name of seven or
                    // more characters is refused.
                    if (et_modification_username.getText().toString().length() > 20 || et_modification_username.getText().toString().length() > 6) {
                        Toast.makeText(PersonalInformationActivity.this, "用户名过长", Toast.LENGTH_SHORT).show();
                    } else {
                        db.update(user);
                        modifyUserInfor("nickname", et_modification_username.getText().toString());
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Sends one profile field as a PUT to the user's resource, together with phone, token and a
     * timestamp. On an ok reply the returned profile replaces the user field and message 1 saves
     * and redraws it. The timestamp is seconds, a dot, then the milliseconds remainder, so 5123 ms
     * is sent as "5.123".
     */
    private void modifyUserInfor(String ParamName, String Param) {
        // The loader is dismissed on failure, on a non-ok reply and in message 1; if the reply is
        // not valid JSON, none of these paths runs.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.putAsyn("https://api.vehicle-service.example/users/" + user.getId(), new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", "nick" + response);
                Gson g = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the exact message "ok" counts as success; anything else is shown as the
                    // toast text.
                    if (jsonObject.getString("message").equals("ok")) {
                        user = new User();
                        user = g.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>() {
                        }.getType());
                        handler.sendEmptyMessage(1);

                    } else {
                        Toast.makeText(PersonalInformationActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param(ParamName, Param),
                new OkHttpClientManager.Param("token", token),
                new OkHttpClientManager.Param("timestamp", System.currentTimeMillis() / 1000 + "." + System.currentTimeMillis() % 1000));
    }

    /**
     * Shows a bottom sheet offering camera, album or cancel, anchored to the bottom of the tapped
     * view's window.
     */
    private void showpopwindow(Context context, View v) {
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window while the popup is open; the dismiss listener sets alpha back
        // to 1, whichever button closed it.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vPopWindow = layoutInflater.inflate(R.layout.choose_popwindow, null, false);
        final PopupWindow popWindow = new PopupWindow(vPopWindow, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout tv_xiangji = (LinearLayout) vPopWindow.findViewById(R.id.ll_cam);
        LinearLayout tv_xiangce = (LinearLayout) vPopWindow.findViewById(R.id.ll_album);
        LinearLayout ll = (LinearLayout) vPopWindow.findViewById(R.id.ll_cancle2);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        tv_xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                choseHeadImageFromGallery();
                popWindow.dismiss();
            }
        });
        tv_xiangji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choseHeadImageFromCameraCapture();
                popWindow.dismiss();
            }
        });
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setFocusable(true);
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // update is called before the popup is shown, so the flags set above are applied from its
        // first display.
        popWindow.update();
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /*
   * 从相册获取
   */
    private void choseHeadImageFromGallery() {
        // ACTION_PICK on the external images collection lets the user choose one image; the result
        // comes back under CODE_GALLERY_REQUEST with the image Uri as its data.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    /*
     * 从相机获取
     */
    private void choseHeadImageFromCameraCapture() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        if (ImageCompress.hasSdcard()) {
            // With storage present the camera writes the full image to the temp file, and the
            // result intent may carry no data, so the CODE_CAMERA_REQUEST branch reads the file
            // path instead of the intent.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
        }
        // The capture starts even without storage, but the result branch then shows a toast and
        // does not crop.
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }

    /**
     * Screens opened from here (sex, trade, phone, passwords) may have changed the stored user, so
     * the views are redrawn from the database on return, once initView has bound them.
     */
    @Override
    protected void onRestart() {
        // Views exist only after initView, so et_username being non-null is the check that refresh
        // can run.
        super.onRestart();
        if (et_username != null) {
            refresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, camera, crop or certification screen is ignored before any request
        // code is looked at.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 1:
                // Result code 2 from the certification screen marks the review as pending, and the
                // waiting badge is shown without a new fetch.
                if (resultCode == 2) {
                    iv_certification.setVisibility(View.VISIBLE);
                    iv_certification.setImageResource(R.mipmap.iv_auth_waiting);
                }
                break;
            case CODE_GALLERY_REQUEST:
                if (data != null) {
                    Uri uri = data.getData();
                    // The picked image goes to the crop step, whose result returns under
                    // CODE_RESULT_REQUEST.
                    cropRawPhoto(uri);
                }
                break;

            case CODE_CAMERA_REQUEST:
                if (ImageCompress.hasSdcard()) {
                    // Rebuilds the same path the capture intent was given, because the crop needs
                    // a Uri and the camera result may not supply one.
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    cropRawPhoto(Uri.fromFile(tempFile));
                } else {
                    Toast.makeText(PersonalInformationActivity.this, "没有SDCard!", Toast.LENGTH_LONG).show();
                }
                break;

            case CODE_RESULT_REQUEST:
                if (data != null) {
                    // The cropped bitmap travels in the intent's extras, because cropRawPhoto asks
                    // for return-data.
                    setImageToHeadView(data);
                }
                if (resultCode == 2) {
                    iv_certification.setVisibility(View.VISIBLE);
                    iv_certification.setImageResource(R.mipmap.iv_auth_waiting);
                }
                break;
        }
    }

    /**
     * 调用系统裁剪
     */
    public void cropRawPhoto(Uri uri) {
        // Asks the system crop activity for a square 1:1 crop scaled to output_X by output_Y
        // pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        // return-data puts the cropped bitmap in the result extras under "data", which
        // setImageToHeadView reads; at 100 by 100 it stays small enough to pass in an intent.
        intent.putExtra("return-data", true);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CODE_RESULT_REQUEST);

    }

    /**
     * 调用系统裁剪结果数据
     *
     * @param intent
     */
    public void setImageToHeadView(Intent intent) {
        // Saves the cropped bitmap to a JPEG named from the current milliseconds and starts the
        // upload chain with upMessage.
        Bundle extras = intent.getExtras();
        long time = System.currentTimeMillis();
        if (extras != null) {
            photo = extras.getParcelable("data");
            Log.e("response", photo + "photo");
            // fileUrl changes only when the save succeeds; for example, time 5123 gives the file
            // "5123head.jpeg" under ImageCompress.SDPATH.
            if (ImageCompress.saveBitmap2file(photo, time + "head.jpeg")) {
                fileUrl = ImageCompress.SDPATH + time + "head.jpeg";
            }
            // Called even when the save fails, so the upload then uses whatever fileUrl already
            // held.
            upMessage();
        }
    }

    private void getToken() {
        OkHttpClientManager.getAsyn("https://api.vehicle-service.example/uptoken?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        upImageToken = jsonObject.getString("data");
                    } else {
                        Toast.makeText(PersonalInformationActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", token));
    }

    /**
     * First step of the avatar upload: shows the loader, fetches a fresh upload token and passes
     * control to message 2 on success. Failures and non-ok replies dismiss the loader here.
     */
    private void upMessage() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.vehicle-service.example/uptoken?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        upImageToken = jsonObject.getString("data");
                        // Message 2 reads upImageToken, so the token is stored before the message
                        // is sent.
                        handler.sendEmptyMessage(2);
                    } else {
                        loading.dismiss();
                        Toast.makeText(PersonalInformationActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", token));
    }

    /**
     * Fetches the latest profile for the stored user's id and passes it to message 5, which saves
     * it and binds the views. It sends the token straight from the stored user, which is the same
     * value onCreate copies into token.
     */
    private void updateUserInfo() {
        OkHttpClientManager.getAsyn("https://api.vehicle-service.example/users/" + user.getId() + "?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // On a network failure only a toast is shown; message 5 is never sent, so
                        // the views stay unbound and onRestart will not refresh them.
                        Toast.makeText(PersonalInformationActivity.this, "您的网络有问题", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "update" + response);
                        Gson g = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("message").equals("ok")) {
                                user = new User();
                                user = g.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>() {
                                }.getType());
                                // The server profile replaces the one read in onCreate before
                                // message 5 saves it, so initView shows server values.
                                handler.sendEmptyMessage(5);
                            } else {
                                Toast.makeText(PersonalInformationActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()),
                new OkHttpClientManager.Param("timestamp", System.currentTimeMillis() / 1000 + "." + System.currentTimeMillis() % 1000));

    }
}
