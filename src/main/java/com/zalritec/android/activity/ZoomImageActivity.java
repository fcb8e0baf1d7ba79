/*
 * Shows one image, loaded by Picasso from the "Image" extra with a placeholder, titled from the
 * "Title" extra, and closes when the close icon is tapped.
 */
package com.zalritec.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.zalritec.android.R;
import com.squareup.picasso.Picasso;

public class ZoomImageActivity extends AppCompatActivity {

    ImageView imgDisplay, imgClose;
    String StrImage = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userprofileimage_zoom);
        imgDisplay = findViewById(R.id.imgDisplay);
        imgClose = findViewById(R.id.imgClose);
        setTitle(getIntent().getStringExtra("Title"));
        // Without an "Image" extra this is null, so the check below throws, gets caught and
        // logged, and no image loads.
        StrImage = getIntent().getStringExtra("Image");
        try {
            // An empty string skips loading, and the view keeps whatever the layout gives it.
            if (!StrImage.equalsIgnoreCase("")) {
                Picasso.with(ZoomImageActivity.this).load(StrImage).noFade().placeholder(R.drawable.default_back).into(imgDisplay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
