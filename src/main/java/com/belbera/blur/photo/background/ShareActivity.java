package com.belbera.blur.photo.background;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * @description : shows the saved picture whose path arrives in the "mImageUri" extra and shares it
 */
public class ShareActivity extends Activity implements View.OnClickListener {

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        imageUri = Uri.fromFile(new File(getIntent().getStringExtra("mImageUri")));
        ((ImageView) findViewById(R.id.imageView)).setImageURI(imageUri);
        findViewById(R.id.btnShare).setOnClickListener(this);
    }

    /**
     * @description : sends the picture through a chooser
     */
    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(share, "Share"));
    }
}
