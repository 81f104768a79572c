/*
 * Queries MediaStore once in onCreate for all image paths, newest first, and shows them in a grid
 * through ImageAdapter. When the camera tile is shown it takes grid position 0, which shifts every
 * picture by one. Taps add to or remove from resultList, and returnResult sends that list back and
 * closes the screen. A camera shot is written to mTmpFile, read back in onActivityResult,
 * appended, and returned at once. The click listener, the adapter and the commit button all read
 * the shared images, resultList, mode and maxCount.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.widget.multi_image_selector.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 多图选择：a grid of the pictures on the device, newest first, with a camera tile first when
 * "show_camera" is set. Mode "select_count_mode" 1 picks up to "max_select_count" pictures and
 * returns them with 完成; mode 0 returns the first picture tapped. "default_list" is the starting
 * selection. The chosen paths go back under "select_result".
 */
public class MultiImageSelectorActivity extends BaseActivity {
    /**
     * This request code lets onActivityResult tell the camera's answer apart from any other
     * result.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * Holds the picked paths in the order they were picked, starting with default_list. Tapping a
     * picture toggles it, so a tapped path is held only once.
     */
    ArrayList<String> resultList = new ArrayList<>();
    private ArrayList<String> images = new ArrayList<>();
    private boolean showCamera;
    private int maxCount;
    private int mode;
    /**
     * Set only when the camera is launched. While it is null, onActivityResult ignores the answer.
     */
    private File mTmpFile;
    private TextView commit;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        Intent intent = getIntent();
        // When the extras are missing, the defaults are: camera tile shown, at most 9 pictures,
        // and multi-select mode 1.
        showCamera = intent.getBooleanExtra("show_camera", true);
        maxCount = intent.getIntExtra("max_select_count", 9);
        mode = intent.getIntExtra("select_count_mode", 1);
        if (intent.getStringArrayListExtra("default_list") != null) {
            resultList.addAll(intent.getStringArrayListExtra("default_list"));
        }
        findViewById(R.id.btn_back).setOnClickListener(new CancelClickListener(this));
        commit = (TextView) findViewById(R.id.commit);
        commit.setOnClickListener(new ConfirmClickListener(this));
        // The 完成 button exists only in mode 1. In any other mode the first tap returns the result.
        commit.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        // Runs synchronously before the adapter is built, so the adapter's first getCount already
        // sees every picture.
        loadImages();
        GridView grid = (GridView) findViewById(R.id.grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    showCameraAction();
                } else {
                    // Grid positions are mapped to list indexes. With the camera shown, position 3
                    // becomes images index 2.
                    selectImage(images.get(showCamera ? position - 1 : position));
                }
            }
        });
        // Sets the button to match default_list right away. For example, two defaults with
        // maxCount 9 show "完成(2/9)".
        updateCommit();
    }

    /** 读取手机中的图片 */
    private void loadImages() {
        // Only the DATA column is requested, so getString(0) below reads each file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, and the grid then holds at most the camera tile.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            images.add(cursor.getString(0));
        }
        cursor.close();
    }

    private void selectImage(String path) {
        // Any mode other than 1 appends the tap to the starting selection and returns immediately.
        if (mode != 1) {
            resultList.add(path);
            returnResult();
        } else if (resultList.contains(path)) {
            resultList.remove(path);
        } else if (resultList.size() >= maxCount) {
            Toast.makeText(this, "已经达到最高选择数量", Toast.LENGTH_SHORT).show();
        } else {
            resultList.add(path);
        }
        updateCommit();
        // Redraws the tiles so each checkmark follows the new resultList.
        adapter.notifyDataSetChanged();
    }

    private void updateCommit() {
        // The button is disabled when the selection is empty, so it can never return an empty
        // result.
        if (resultList.size() == 0) {
            commit.setText("完成");
            commit.setEnabled(false);
        } else {
            commit.setText("完成(" + resultList.size() + "/" + maxCount + ")");
            commit.setEnabled(true);
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra("select_result", resultList);
        setResult(RESULT_OK, data);
        finish();
    }

    /** 拍照：the shot is written to a new file and returned at once with the selection. */
    private void showCameraAction() {
        // When the selection is full, the camera is refused here. onActivityResult appends the
        // shot without checking the limit.
        if (mode == 1 && resultList.size() >= maxCount) {
            Toast.makeText(this, "已经达到最高选择数量", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles the capture intent.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            mTmpFile = FileUtils.createTmpFile(this);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } else {
            Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other requests, and any answer for which no file was created.
        if (requestCode != REQUEST_CAMERA || mTmpFile == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The shot is appended and returned straight away, in either mode.
            resultList.add(mTmpFile.getAbsolutePath());
            returnResult();
        } else if (mTmpFile.exists()) {
            mTmpFile.delete();
        }
    }

    /**
     * Reads the outer activity's images, showCamera and resultList each time it is asked, so
     * notifyDataSetChanged is enough to refresh it.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example, 5 pictures plus the camera tile give 6 cells.
            return showCamera ? images.size() + 1 : images.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the camera tile, and getView uses that null to draw it.
            return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is safe to reuse because both branches below reset the image and the
            // checkmark.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_image, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView checkmark = (TextView) convertView.findViewById(R.id.checkmark);
            String path = (String) getItem(position);
            if (path == null) {
                image.setImageDrawable(null);
                checkmark.setText("拍照");
                checkmark.setVisibility(View.VISIBLE);
            } else {
                // Picasso loads the file in the background, shrunk and cropped to 200 by 200, and
                // shows the placeholder until it is ready.
                Picasso.with(MultiImageSelectorActivity.this).load(new File(path))
                        .placeholder(R.mipmap.multi_image_selector_default_error)
                        .resize(200, 200).centerCrop().into(image);
                checkmark.setText("已选");
                checkmark.setVisibility(resultList.contains(path) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
