/*
 * Form for creating or editing a custom offer part with a name, price, quantity and up to five
 * photos. When it is started with a "store" OfferPart, the fields and photos are filled in from
 * it. Confirming with all three text fields non-empty returns the new part with result code 2, and
 * also returns the incoming "position" when one was supplied. The grid shows the photos plus an
 * add tile. Tapping any cell requests camera and storage permissions; once they are granted, the
 * add tile opens a multi-image selector and a photo opens a gallery, and each result replaces
 * photosPath. The "from" extra, which defaults to "order", decides how thumbnails are loaded.
 */
package com.synebex.chelingwang.seller.quote.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import com.squareup.picasso.Picasso;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.widget.BitmapUtils;
import com.synebex.chelingwang.widget.GalleryActivity;

import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class QuoteDIYAddActivity extends AppCompatActivity {
    private EditText et_partname;
    private EditText et_partnum;
    private EditText et_partprice;
    private TextView tv_confirm;
    /**
     * ADD_PHOTO and CHECK_PHOTO are request codes that tell onActivityResult which picker
     * returned; NONE is compared against resultCode, and 0 is also the value of
     * Activity.RESULT_CANCELED.
     */
    private static final int ADD_PHOTO = 1; // 照片
    private static final int CHECK_PHOTO = 6; // 照片
    private static final int NONE = 0;
    private GridView gvImg;
    private ImageView iv_return;
    /**
     * Paths or picture keys shown by the grid; the pickers are started with a limit of 5, the same
     * cap used in getCount.
     */
    private ArrayList<String> photosPath = new ArrayList<>();
    private ImageAdapter imageAdapter;
    /**
     * Index of the last tapped grid cell, saved before the permission request so that doSomething
     * can read it once permission is granted.
     */
    private int myposition;
    /**
     * Index supplied by the caller, or -1 when the extra is absent; it is sent back only when it
     * is not -1.
     */
    private int position;
    private OfferPart store;
    private String from = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_diyadd);
        position = getIntent().getIntExtra("position",-1);
        store = (OfferPart) getIntent().getSerializableExtra("store");
        from = getIntent().getStringExtra("from");
        // With no "from" extra the value becomes "order", which makes every thumbnail decode from
        // a local file path.
        if(from==null){
            from = "order";
        }
        initView();
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        gvImg = (GridView) findViewById(R.id.gv_img);
        imageAdapter = new ImageAdapter(this);
        gvImg.setAdapter(imageAdapter);
        gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                myposition = position;
                // Request code 100 links this request to the methods annotated with
                // @PermissionSuccess and @PermissionFail for code 100.
                PermissionGen.with(QuoteDIYAddActivity.this)
                        .addRequestCode(100)
                        .permissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .request();

            }
        });
        et_partname = (EditText) findViewById(R.id.et_partname);//配件名称
        et_partprice = (EditText) findViewById(R.id.et_partprice);//配件价格
        et_partnum = (EditText) findViewById(R.id.et_partnum);//配件数量
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);//确定
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked; price and quantity are stored as the entered strings
                // without parsing.
                if (et_partname.getText().toString().equals("")) {
                    Toast.makeText(QuoteDIYAddActivity.this, "配件名称不能为空", Toast.LENGTH_LONG).show();

                } else if (et_partprice.getText().toString().equals("")) {
                    Toast.makeText(QuoteDIYAddActivity.this, "配件价格不能为空", Toast.LENGTH_LONG).show();
                } else if (et_partnum.getText().toString().equals("")) {
                    Toast.makeText(QuoteDIYAddActivity.this, "配件数量不能为空", Toast.LENGTH_LONG).show();
                } else {
                    OfferPart diyPart = new OfferPart();
                    diyPart.setPart_name(et_partname.getText().toString());
                    diyPart.setPrice(et_partprice.getText().toString());
                    diyPart.setQuantity(et_partnum.getText().toString());
                    // Pictures are set on the part only when at least one photo exists.
                    if (photosPath.size()!=0) {
                        diyPart.setPictures(photosPath);
                    }
                Intent intent = new Intent();
                intent.putExtra("part", diyPart);
                if(position!=-1){
                    intent.putExtra("position",position);
                }
                // Returns result code 2 rather than RESULT_OK, so the caller has to check for 2.
                setResult(2, intent);
                finish();
                }
            }
        });
        if (store!=null){
            et_partname.setText(store.getPart_name());
            et_partnum.setText(store.getQuantity());
            et_partprice.setText(store.getPrice());
            // When the stored part has pictures, photosPath switches to that part's list object;
            // otherwise it stays the cleared list.
            photosPath.clear();
            if(store.getPictures()!=null){
                photosPath = store.getPictures();
                Log.e("log",photosPath.toString());
            }
            imageAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, with result code 0, changes nothing.
        if (resultCode == NONE) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_PHOTO) {//从相册返回
                // The picker's result replaces the whole photo list instead of being added to it.
                photosPath.clear();
                ArrayList<String> selectPathList = data.getStringArrayListExtra("select_result");
                for (int i = 0; i < selectPathList.size(); i++) {
                    photosPath.add(selectPathList.get(i));
                }
                imageAdapter.notifyDataSetChanged();
            } else if (requestCode == CHECK_PHOTO) {//点击图片返回
                photosPath.clear();
                ArrayList<String> selectPathList = data.getStringArrayListExtra("select_result");
                for (int i = 0; i < selectPathList.size(); i++) {
                    photosPath.add(selectPathList.get(i));
                }
                imageAdapter.notifyDataSetChanged();
            }
        }
        // The superclass is called only when the result carries data.
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private boolean shape;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
               // Photos plus one add tile, up to 5 cells: 3 photos give 4 cells with the add tile
               // last, and 5 photos give 5 cells with no add tile.
               return photosPath.size() != 5 ? photosPath.size() + 1 : 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a cell only when no recycled view is supplied, and otherwise reuses the
            // ImageView kept in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grid, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grid_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //默认加为最后一个加号
                if (position == photosPath.size()) {
                    Picasso.with(QuoteDIYAddActivity.this).load(R.mipmap.ts_fabu_tuwen_add).into(holder.image);
                    if (position == 5) {
                        holder.image.setVisibility(View.GONE);
                    }else{
                        holder.image.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For "order", every path is a local file decoded at 100 by 100. Otherwise,
                    // paths containing "storage" are local files, and all other paths (server
                    // keys) are loaded from the picture host with a 100 by 100 crop.
                    if(from.equals("order")){
                        Bitmap bitmap= BitmapUtils.decodeSampledBitmapFromFile(photosPath.get(position),100, 100);
                        holder.image.setImageBitmap(bitmap);
                    }else{

                        if (!photosPath.get(position).contains("storage")){
                            Picasso.with(QuoteDIYAddActivity.this).load("https://ssl.user.picture.partsvendor.example/" + photosPath.get(position) + "?imageView2/1/w/100/h/100/q/85").
                                    placeholder(R.mipmap.multi_image_selector_default_error).resize(100, 100).centerCrop().into(holder.image);
                        }else{
                            Bitmap bitmap= BitmapUtils.decodeSampledBitmapFromFile(photosPath.get(position),100, 100);
                            holder.image.setImageBitmap(bitmap);
                        }
                    }
                }
            return convertView;
        }

        /**
         * Stored in each cell's tag so that recycled cells skip findViewById.
         */
        public class ViewHolder {
            public ImageView image;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the grant results to PermissionGen, which calls the method annotated for request
        // code 100.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    // 上传图片权限
    @PermissionSuccess(requestCode = 100)
    public void doSomething() {
        // Limit handed to both pickers; it matches the five-cell cap in ImageAdapter.getCount.
        int maxNum = 5;
        // A tap on the add tile opens the multi-selector, and a tap on an existing photo opens the
        // gallery at that photo.
        if (myposition == photosPath.size()) {
            // 返回多选的URL
            Intent intent = new Intent(QuoteDIYAddActivity.this, MultiImageSelectorActivity.class);
            // 是否显示调用相机拍照
            boolean showCamera = true;
            intent.putExtra("show_camera", showCamera);
            // 最大图片选择数量
            intent.putExtra("max_select_count", maxNum);
            // 选择模式：多选
            intent.putExtra("select_count_mode", 1);
            // 默认选择图片,回填选项
            if (photosPath != null && photosPath.size() > 0) {
                intent.putExtra("default_list", photosPath);
            }
            startActivityForResult(intent, ADD_PHOTO);
        } else {
            Intent intent = new Intent(this, GalleryActivity.class);
            // 默认选择图片,回填选项
            if (photosPath != null && photosPath.size() > 0) {
                intent.putExtra("default_list", photosPath);
            }
            intent.putExtra("position", "1");
            // The gallery receives the index of the tapped photo as "ID", and also receives "from"
            // so it can tell local files from server keys.
            intent.putExtra("ID", myposition);
            intent.putExtra("maxnum", maxNum);
            intent.putExtra("from",from);
            startActivityForResult(intent, CHECK_PHOTO);
        }
    }

    @PermissionFail(requestCode = 100)
    public void doFailSomething() {
        // Shown when any of the three permissions is denied for request code 100.
        Toast.makeText(this, "Contact permission is not granted", Toast.LENGTH_SHORT).show();
    }
}
