/*
 * Builds a Fresco controller for one image view, with the photo as the main request and the
 * optional thumbnail as the low-resolution request. A tap finishes the screen.
 */
package com.synebex.chelingwang.rong;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;

/**
 * A chat picture full screen: extra "photo" (Uri), with extra "thumbnail" (Uri) shown until the
 * photo has loaded. A tap closes it.
 */
public class PhotoActivity extends BaseActivity {
    private SimpleDraweeView iv_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        Uri photo = getIntent().getParcelableExtra("photo");
        Uri thumbnail = getIntent().getParcelableExtra("thumbnail");
        iv_photo = (SimpleDraweeView) findViewById(R.id.iv_photo);
        iv_photo.setController(Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(thumbnail == null ? null : ImageRequest.fromUri(thumbnail))
                .setImageRequest(ImageRequest.fromUri(photo))
                .setOldController(iv_photo.getController())
                .build());
        iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
