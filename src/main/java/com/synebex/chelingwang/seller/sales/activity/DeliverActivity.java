/*
 * Collects shipping details and up to nine photos for the order whose id arrives in the intent,
 * and passes the upload and submit steps to DeliverHandler as numbered messages. Tapping a grid
 * cell first asks for camera and storage permission. On success it opens a multi-image picker or a
 * gallery viewer, and their results replace photosPath with compressed copies. Confirm with photos
 * fetches an upload token and then sends message 1, the same message DeliverUploadCompletion sends
 * while photos remain. Confirm without photos sends message 2 at once, the same message
 * DeliverUploadCompletion sends once every photo has a hash.
 */
package com.synebex.chelingwang.seller.sales.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;
import com.synebex.chelingwang.widget.GalleryActivity;
import com.synebex.chelingwang.widget.ImageCompress;

import java.io.IOException;
import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliverActivity extends AppCompatActivity {
    private ImageView iv_return;
    private TextView tv_comfirm;
    private GridView gvImg;
    private ImageAdapter imageAdapter;
    SVProgressHUD loading;
    EditText et_companyname;
    EditText et_wuliudanhao;
    EditText et_lianxiren;
    EditText et_lianxidianhua;
    EditText et_yunfei;
    EditText et_beizhu;
    /**
     * Compressed photo paths in grid order. Cell i shows photosPath.get(i), and cell
     * photosPath.size() is the add tile.
     */
    ArrayList<String> photosPath = new ArrayList<>();
    /**
     * Grid cell last tapped. It is only read later, in doSomething, once the permission result has
     * arrived.
     */
    private int myposition;
    private final static int ADD_PHOTO = 1;
    /**
     * NONE is 0, the same value as RESULT_CANCELED, so onActivityResult matches it against
     * resultCode rather than requestCode.
     */
    private static final int NONE = 0;
    private static final int CHECK_PHOTO = 6;
    UploadManager uploadManager = new UploadManager();
    /**
     * Upload hashes in the order the uploads finish. Uploading is complete when its size equals
     * photosPath.size().
     */
    ArrayList<String> hashList = new ArrayList<>();
    private FinalDb db;
    User user;
    String upImageToken;
    String id;
    /**
     * One-element array so DeliverUploadCompletion can advance the index of the photo being
     * uploaded. Each confirm resets it to 0.
     */
    final int[] photoIndex = {0};
    /**
     * Text that the callbacks store here before they send message 4.
     */
    String toast;
    /**
     * The handler gets this activity so it and the callbacks holding it can reach the fields
     * above.
     */
    private Handler handler = new DeliverHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliver);
        id = getIntent().getStringExtra("id");
        db = FinalDb.create(getApplicationContext());
        // Uses the first stored User. get(0) throws if the table is empty, so a user row must
        // already exist when this screen opens.
        user = db.findAll(User.class).get(0);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_companyname = (EditText) findViewById(R.id.et_companyname);
        et_wuliudanhao = (EditText) findViewById(R.id.et_wuliudanhao);
        et_lianxiren = (EditText) findViewById(R.id.et_lianxiren);
        et_lianxidianhua = (EditText) findViewById(R.id.et_lianxidianhua);
        et_yunfei = (EditText) findViewById(R.id.et_yunfei);
        et_beizhu = (EditText) findViewById(R.id.et_beizhu);
        gvImg = (GridView) findViewById(R.id.gv_img);
        imageAdapter = new ImageAdapter(this);
        gvImg.setAdapter(imageAdapter);
        gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myposition = position;
                // Request code 100 ties this request to doSomething on grant and doFailSomething
                // on refusal, routed through onRequestPermissionsResult.
                PermissionGen.with(DeliverActivity.this)
                        .addRequestCode(100)
                        .permissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .request();
            }
        });
        tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photosPath == null || photosPath.size() == 0) {
                    handler.sendEmptyMessage(2);
                }else{
                    // Each confirm uploads every photo afresh.
                    hashList.clear();
                    photoIndex[0] = 0;
                    getToken();
                }
            }
        });
    }

    private void getToken() {
        // onFailure and a refused token dismiss this HUD; a granted one keeps it up for the upload.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.partsmarket.example/uptoken?", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        loading.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A response without a "message" key throws JSONException, which is
                            // only printed below.
                            if (object.getString("message").equals("ok")) {
                                upImageToken = object.getString("data");
                                handler.sendEmptyMessage(1);
                            } else {
                                loading.dismiss();
                                Toast.makeText(DeliverActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full())
                , new OkHttpClientManager.Param("token", user.getToken())
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case NONE:
                // A cancelled result returns here and skips super.onActivityResult.
                return;
            case RESULT_OK:
                if (requestCode == ADD_PHOTO) {
                    // The picker and gallery both receive the current list as default_list, so
                    // select_result is treated as the whole new selection and replaces the list
                    // rather than adding to it.
                    photosPath.clear();
                    ArrayList<String> l = data.getStringArrayListExtra("select_result");
                    for (int i = 0; i < l.size(); i++) {
                        photosPath.add(ImageCompress.compress(l.get(i)));
                    }
                    imageAdapter.notifyDataSetChanged();
                } else if (requestCode == CHECK_PHOTO) {
                    photosPath.clear();
                    ArrayList<String> l = data.getStringArrayListExtra("select_result");
                    for (int i = 0; i < l.size(); i++) {
                        photosPath.add(ImageCompress.compress(l.get(i)));
                    }
                    imageAdapter.notifyDataSetChanged();
                }

            // The RESULT_OK case falls through to here, and this case only breaks.
            default:
                break;
        }
        // super is called only when the result carries an Intent.
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 100)
    public void doSomething() {
        // Tapping the add tile opens the picker. For example, with 3 photos, cell 3 opens the
        // picker and cell 1 opens the gallery at ID 1.
        if (myposition == photosPath.size()) {
            boolean showCamera = true;
            // Matches the adapter's cap of nine cells.
            int max_select_count = 9;
            Intent intent = new Intent(DeliverActivity.this, MultiImageSelectorActivity.class);
            intent.putExtra("show_camera", showCamera);
            intent.putExtra("max_select_count", max_select_count);
            intent.putExtra("select_count_mode", 1);
            if (photosPath != null && photosPath.size() > 0) {
                intent.putExtra("default_list", photosPath);
            }
            startActivityForResult(intent, ADD_PHOTO);
        } else {
            Intent intent = new Intent(DeliverActivity.this, GalleryActivity.class);
            if (photosPath != null && photosPath.size() > 0) {
                intent.putExtra("default_list", photosPath);
            }
            intent.putExtra("position", "1");
            intent.putExtra("ID", myposition);
            startActivityForResult(intent, CHECK_PHOTO);
        }
    }

    @PermissionFail(requestCode = 100)
    public void doFailSomething() {
        Toast.makeText(this, "Contact permission is not granted", Toast.LENGTH_SHORT).show();
    }

    class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;    // 视图容器
        private int selectedPosition = -1; // 选中的位置
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        /**
         * 如果已选择的图片等于9，则最大张数
         *
         * @return 9，或者+1操作
         */
        @Override
        public int getCount() {
            // With 4 photos this gives 5 cells, the last being the add tile. With 9 photos it
            // gives 9 cells and no add tile.
            return photosPath.size() == 9 ? photosPath.size() : photosPath.size() + 1;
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
         * 设置选中的position
         *
         * @param position position
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        /**
         * 获取选中的position
         *
         * @return position
         */
        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled cells keep their ViewHolder in the tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grid, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grid_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The cell just past the last photo shows the add icon.
            if (position == photosPath.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(convertView.getResources(), R.mipmap.ts_fabu_tuwen_add));
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                }
            } else {
                // Every other cell decodes its photo file each time it is bound.
                holder.image.setImageBitmap(BitmapFactory.decodeFile(photosPath.get(position)));
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }
}
