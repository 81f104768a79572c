/*
 * Collects a parts request for the car passed in by intent and hands it to ShortCutOrderActivity:
 * free text, up to nine photos, one voice clip and, when no VIN was passed, a typed VIN. onCreate
 * reads the intent extras and preferences, asks for audio and storage permissions, then initView
 * wires every control. Photo taps store the tapped index in myposition and request permission 100.
 * doSomething then opens either the multi-image picker or the gallery, and onActivityResult
 * replaces photosPath with the returned list and refreshes the grid. The recording callback fills
 * voicePath and time, which checkAll sends on and the delete dialog clears.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.buyer.quick.QuickFillInActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.widget.BitmapUtils;
import com.synebex.chelingwang.widget.GalleryActivity;
import com.synebex.chelingwang.widget.MediaManager;
import com.synebex.chelingwang.widget.recorder.AudioRecorder;
import com.synebex.chelingwang.widget.recorder.RecordButton;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import net.tsz.afinal.FinalDb;

public class ShortCutFillInActivity extends BaseActivity {
   private ImageView iv_return, imgPlay;
   private Button btn_pic, btnPlay;
   private TextView tv_addPic, tv_delete, tv_change, tv_VIN, tv_carName, tv_next;
   private EditText et_paijian, et_vin;
   private SimpleDraweeView iv_logo;
   private GridView gvImg;
   /**
    * time holds the last clip length in milliseconds, read from RecordButton.intervalTime.
    * myposition is the grid index tapped before the photo permission request; doSomething compares
    * it with photosPath.size() to choose between adding and viewing.
    */
   private int time, tipsShown, isfirstLogin, myposition;
   /**
    * Static and set in recordEnd for the newest clip; the delete dialog releases it, while
    * playback itself goes through MediaManager.
    */
   public static MediaPlayer mp;
   private static int showNum = 0;
   private FinalDb db;
   private LinearLayout llPlay;
   private SharedPreferences prefs;
   private ImageAdapter imageAdapter;
   private RecordButton button;
   private CarBean carBean;
   private List<Part> partList;
   private String inquiry_id, vin;
   private User user;
   private String voicePath;
   /**
    * Paths of the chosen photos; the picker is asked for at most nine. The grid, the button label
    * and the order intent all read this list.
    */
   private ArrayList<String> photosPath;
   private String absolutePath;
   private static final int ADD_PHOTO = 1;
   private static final int CHECK_PHOTO = 6;
   private static final int NONE = 0;
   private LinearLayout ll_vin;

   /**
    * voicePath starts as an empty string rather than null because checkAll calls equals on it
    * before any recording exists.
    */
   public ShortCutFillInActivity() {
      super();
      voicePath = "";
      photosPath = new ArrayList();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // ADJUST_RESIZE makes the layout shrink above the keyboard instead of being
      // covered by it.
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      this.setContentView(R.layout.activity_short_cut_fill_in);
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // isfirst is written as 1 in onDestroy, so isfirst and showTips are both zero only before
      // the screen has ever been destroyed and before the tips have been shown.
      this.isfirstLogin = this.prefs.getInt("isfirst", 0);
      this.tipsShown = this.prefs.getInt("showTips", 0);
      this.carBean = (CarBean) this.getIntent().getSerializableExtra("carBean");
      this.vin = this.getIntent().getStringExtra("vin");
      this.partList = (List) this.getIntent().getSerializableExtra("partList");
      this.inquiry_id = this.getIntent().getStringExtra("inquiry_id");
      this.db = FinalDb.create(this);
      // Request code 200 covers recording; photo access is asked for again with code 100 on each
      // photo tap.
      PermissionGen.with(this).addRequestCode(200).permissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").request();
      this.initView();
   }

   private void initView() {
      this.tv_change = (TextView) this.findViewById(R.id.tv_change);
      this.tv_change.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Switches to the other fill-in screen with the same four extras this screen received,
            // and finishes this one so that back does not return here.
            Intent intent = new Intent(ShortCutFillInActivity.this, QuickFillInActivity.class);
            intent.putExtra("carBean", carBean);
            intent.putExtra("partList", ((Serializable) partList));
            intent.putExtra("inquiry_id", inquiry_id);
            intent.putExtra("vin", vin);
            startActivity(intent);
            finish();
         }
      });
      this.iv_return = (ImageView) this.findViewById(R.id.iv_return);
      this.iv_return.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Goes home by starting MainActivity and finishing, rather than by plain back
            // navigation.
            Intent intent = new Intent(ShortCutFillInActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
         }
      });
      this.et_paijian = (EditText) this.findViewById(R.id.et_paijian);
      this.tv_VIN = (TextView) this.findViewById(R.id.tv_VIN);
      this.ll_vin = (LinearLayout) this.findViewById(R.id.ll_vin);
      this.et_vin = (EditText) this.findViewById(R.id.et_vin);
      // "0" means no VIN was passed in, so the user has to type one
      if (this.vin.equals("0")) {
         this.ll_vin.setVisibility(View.VISIBLE);
         this.tv_VIN.setVisibility(View.GONE);
      } else {
         this.ll_vin.setVisibility(View.GONE);
         this.tv_VIN.setVisibility(View.VISIBLE);
      }

      this.tv_carName = (TextView) this.findViewById(R.id.tv_carName);
      this.iv_logo = (SimpleDraweeView) this.findViewById(R.id.iv_logo);
      // Visibility was already set above; this adds the label carrying the passed VIN.
      if ((this.vin != null) && (!this.vin.equals("0"))) {
         this.tv_VIN.setVisibility(View.VISIBLE);
         this.tv_VIN.setText("VIN码：" + this.vin);
      }

      this.tv_carName.setText(this.carBean.getName());
      // The car's logo path is appended to a fixed image host to form the URL the Fresco view
      // loads.
      StringBuilder logoUrl = new StringBuilder();
      logoUrl.append("https://img.partshop.example/");
      logoUrl.append(this.carBean.getLogo());
      this.iv_logo.setImageURI(Uri.parse(logoUrl.toString()));
      this.gvImg = (GridView) this.findViewById(R.id.gv_img);
      this.btn_pic = (Button) this.findViewById(R.id.btn_pic);
      // The picker opens only in doSomething, after permission 100 is granted. The button stands
      // for the "add" cell, whose index is photosPath.size().
      this.btn_pic.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            myposition = photosPath.size();
            PermissionGen.with(ShortCutFillInActivity.this).addRequestCode(100).permissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").request();
            gvImg.setVisibility(View.VISIBLE);
         }
      });
      this.imageAdapter = new ImageAdapter(this);
      this.gvImg.setAdapter(this.imageAdapter);
      // Every cell, the add cell included, goes through the same permission 100 request; the
      // stored position later decides between adding and viewing.
      this.gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            myposition = position;
            PermissionGen.with(ShortCutFillInActivity.this).addRequestCode(100).permissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").request();
         }
      });
      this.button = (RecordButton) this.findViewById(R.id.btn_record);
      this.imgPlay = (ImageView) this.findViewById(R.id.img_play);
      this.llPlay = (LinearLayout) this.findViewById(R.id.ll_play);
      this.btnPlay = (Button) this.findViewById(R.id.btn_play);
      this.button.setAudioRecord(new AudioRecorder());
      this.button.setRecordListener(new RecordButton.RecordListener() {
         @Override
         public void recordEnd(String fileName) {
            voicePath = fileName;
            Log.e("log", voicePath);
            ShortCutFillInActivity.mp = MediaPlayer.create(ShortCutFillInActivity.this, Uri.parse(voicePath));
            // The clip length feeds getTime for the play button label and is later sent to the
            // order screen together with voicePath.
            time = ((int) RecordButton.intervalTime);
            StringBuilder timeLog = new StringBuilder();
            timeLog.append("");
            timeLog.append(time);
            Log.e("log", timeLog.toString());
            // The record button hides and the play row shows, so only one clip exists until it is
            // deleted.
            button.setVisibility(View.GONE);
            llPlay.setVisibility(View.VISIBLE);
            btnPlay.setText(getTime(time));
         }
      });
      this.btnPlay.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The animation keeps running until the completion listener swaps the image back to
            // the static icon.
            imgPlay.setImageResource(R.drawable.media_play_ani);
            ((AnimationDrawable) imgPlay.getDrawable()).start();
            if (voicePath != null) {
               MediaManager.playSound(voicePath, new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer player) {
                     imgPlay.setImageResource(R.mipmap.img_source);
                  }
               });
            }

         }
      });
      this.btnPlay.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            // Playback is paused before the delete prompt appears.
            MediaManager.pause();
            dialog();
            return false;
         }
      });
      this.tv_next = (TextView) this.findViewById(R.id.tv_next);
      this.tv_next.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // A stored User row counts as logged in; with none, LoginActivity opens instead of the
            // order screen.
            if (db.findAll(User.class).size() != 0) {
               checkAll();
            } else {
               Intent intent = new Intent(ShortCutFillInActivity.this, LoginActivity.class);
               startActivityForResult(intent, 1);
            }

         }
      });
      // the tips dialog is shown only once, on the very first visit
      if ((this.isfirstLogin == 0) && (this.tipsShown == 0)) {
         this.showDialog();
         SharedPreferences.Editor editor = this.prefs.edit();
         // The pre-increment stores 1, so the first-visit check fails on later visits.
         editor.putInt("showTips", ++this.tipsShown);
         editor.commit();
      }

   }

   /**
    * Validates the input, then builds the order intent. At least one of text, photos or voice must
    * be present. The VIN is checked only while its input row is shown, which means no VIN was
    * passed in. Photos are added only when the list is not empty, and the voice clip and its time
    * only when voicePath is set. The VIN comes from the intent or, if valid, from the field. Empty
    * text becomes a placeholder request value.
    */
   private void checkAll() {
      if ((this.et_paijian.getText().toString().equals("")) && (this.photosPath.size() == 0) && (this.voicePath.equals(""))) {
         Toast.makeText(this, "您的内容不能为空", Toast.LENGTH_SHORT).show();
      } else if ((this.ll_vin.isShown()) && (!BaseApp.vinCheck(this.et_vin.getText().toString()))) {
         Toast.makeText(this, "请输入正确的VIN码", Toast.LENGTH_SHORT).show();
      } else {
         Intent intent = new Intent(this, ShortCutOrderActivity.class);
         if (this.photosPath.size() != 0) {
            intent.putExtra("photosPath", this.photosPath);
         }

         if ((this.voicePath != null) && (!this.voicePath.equals(""))) {
            intent.putExtra("voicePath", this.voicePath);
            intent.putExtra("time", this.time);
         }

         if ((this.vin == null) || (this.vin.equals("0"))) {
            if (BaseApp.vinCheck(this.et_vin.getText().toString())) {
               intent.putExtra("vin", this.et_vin.getText().toString());
            }
         } else {
            intent.putExtra("vin", this.vin);
         }

         if (this.et_paijian.getText().toString().equals("")) {
            intent.putExtra("request", "无");
         } else {
            intent.putExtra("request", this.et_paijian.getText().toString());
         }

         intent.putExtra("carBean", this.carBean);
         this.startActivityForResult(intent, 1);
      }

   }

   /**
    * Confirming restores the record button through setOnResume, hides the play row, releases the
    * static player and empties voicePath, so checkAll no longer sends a clip. Cancel only closes
    * the prompt, and playback stays paused.
    */
   protected void dialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("确认删除吗？");
      builder.setTitle("提示");
      builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            button.setOnResume();
            llPlay.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            ShortCutFillInActivity.mp.release();
            voicePath = "";
            dialog.dismiss();
         }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      builder.create().show();
   }

   /**
    * Formats a millisecond duration. The integer division runs before the widening, so fractions of a
    * second are dropped. For example, 42000 gives "42.0″, 125000 gives "2′5″ and 3725000 gives
    * "1°2′5″.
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
         BigDecimal seconds = new BigDecimal(second);
         // The value is already whole, so this prints one decimal, as in
         // "42.0″".
         timeContent.append(seconds.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "″");
      }

      return timeContent.toString();
   }

   /**
    * Both photo request codes replace photosPath wholesale with select_result, so the returned
    * list is the full selection, not an addition to it. The label then shows the count out of
    * nine; three photos give 3/9. Cancelled results change nothing.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode != RESULT_CANCELED) {
         if (resultCode == RESULT_OK) {
            if (requestCode == ADD_PHOTO) {
               this.photosPath.clear();
               ArrayList<String> list = data.getStringArrayListExtra("select_result");
               int i = 0;
               while (i < list.size()) {
                  this.photosPath.add(list.get(i));
                  ++i;
               }

               this.imageAdapter.notifyDataSetChanged();
               StringBuilder buttonText = new StringBuilder();
               buttonText.append("上传照片（");
               buttonText.append(this.photosPath.size());
               buttonText.append("/9)");
               this.btn_pic.setText(buttonText.toString());
            } else if (requestCode == CHECK_PHOTO) {
               this.photosPath.clear();
               ArrayList<String> list = data.getStringArrayListExtra("select_result");
               int i = 0;
               while (i < list.size()) {
                  this.photosPath.add(list.get(i));
                  ++i;
               }

               this.imageAdapter.notifyDataSetChanged();
               StringBuilder buttonText = new StringBuilder();
               buttonText.append("上传照片（");
               buttonText.append(this.photosPath.size());
               buttonText.append("/9)");
               this.btn_pic.setText(buttonText.toString());
            }
         }

         // The base handler runs only for non-cancelled results that carry data.
         if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
         }
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
   }

   /**
    * Runs once permission 100 is granted. A position equal to the photo count means the add cell
    * or the button was tapped: the picker opens with the camera, a cap of nine and the current
    * list preselected, and returns ADD_PHOTO. Any other position opens the gallery at that index
    * with the list, and returns CHECK_PHOTO.
    */
   @PermissionSuccess(requestCode=100) public void doSomething() {
      if (this.myposition == this.photosPath.size()) {
         Intent intent = new Intent(this, MultiImageSelectorActivity.class);
         intent.putExtra("show_camera", true);
         intent.putExtra("max_select_count", 9);
         intent.putExtra("select_count_mode", 1);
         if ((this.photosPath != null) && (this.photosPath.size() > 0)) {
            intent.putExtra("default_list", this.photosPath);
         }

         this.startActivityForResult(intent, ADD_PHOTO);
      } else {
         Intent intent = new Intent(this, GalleryActivity.class);
         if ((this.photosPath != null) && (this.photosPath.size() > 0)) {
            intent.putExtra("default_list", this.photosPath);
         }

         intent.putExtra("position", "1");
         intent.putExtra("ID", this.myposition);
         this.startActivityForResult(intent, CHECK_PHOTO);
      }
   }

   /**
    * Runs when permission 100 is refused, so no picker or gallery opens.
    */
   @PermissionFail(requestCode=100) public void doFailSomething() {
      Toast.makeText(this, "Contact permission is not granted", Toast.LENGTH_SHORT).show();
   }

   /**
    * Called from initView only on the first visit.
    */
   private void showDialog() {
      ImgDialogFragment imgDialogFragment = new ImgDialogFragment();
      imgDialogFragment.show(this.getFragmentManager(), "imgDialogFragment");
   }

   /**
    * MediaManager is shared, so leaving the foreground pauses playback and onResume resumes it.
    */
   @Override
   protected void onPause() {
      super.onPause();
      MediaManager.pause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      MediaManager.resume();
   }

   /**
    * Releases the shared player and sets isfirst to 1, which stops the tips dialog on later
    * visits.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      MediaManager.release();
      this.prefs.edit().putInt("isfirst", 1).commit();
   }

   /**
    * Grid adapter that reads the activity's photosPath, with one cell per photo plus an add cell
    * while there are fewer than nine. getItem and getItemId return placeholders, so the click
    * handling relies only on position.
    */
   class ImageAdapter extends BaseAdapter {
      private boolean shape;
      private int selectedPosition = -1;
      private LayoutInflater inflater;

      public ImageAdapter(Context context) {
         this.inflater = LayoutInflater.from(context);
      }

      public boolean isShape() {
         return this.shape;
      }

      public void setShape(boolean shape) {
         this.shape = shape;
      }

      // one extra cell for the "add" button until nine photos are chosen
      @Override
      public int getCount() {
         if (photosPath.size() != 9) {
            return photosPath.size() + 1;
         }
         return 9;
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0L;
      }

      public void setSelectedPosition(int position) {
         this.selectedPosition = position;
      }

      public int getSelectedPosition() {
         return this.selectedPosition;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Recycled views are reused; a new view is inflated only when none is passed in.
         if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_published_grid, parent, false);
         }

         ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
         // The cell at index photosPath.size() is the add cell showing the plus icon.
         if (position == photosPath.size()) {
            Picasso.with(ShortCutFillInActivity.this).load(R.mipmap.ts_fabu_tuwen_add).into(image);
            image.setVisibility(View.GONE);
            if (position == 9) {
               image.setVisibility(View.GONE);
            } else {
               image.setVisibility(View.VISIBLE);
            }
         } else {
            Log.e("url", "-------------------------" + photosPath.get(position));
            // A photo cell decodes its file through BitmapUtils, with 500 by 500 as the size
            // arguments, each time it is bound.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(photosPath.get(position), 500, 500);
            image.setImageBitmap(bitmap);
         }

         return convertView;
      }
   }
}
