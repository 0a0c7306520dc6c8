/*
 * Decodes the picture through Filestool with an 800 by 800 request and lets
 * MulitPointTouchListener move it inside the ImageView. On confirm it snapshots the ImageView,
 * cuts out the rectangle under the frame view and saves that under the SD root.
 */
package com.galvatro.android53kf.revision.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.MulitPointTouchListener;

import java.io.File;

/**
 * Crops the picture at extra "path" to the square frame: drag and pinch the picture under it,
 * then 确定 saves the framed part and returns its file in extra "path" (RESULT_OK).
 */
public class ClipActivity extends MainFragmentActivity implements View.OnClickListener {
    private ImageView clipImage;
    private View clipFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);
        clipImage = (ImageView) findViewById(R.id.clip_image);
        clipFrame = findViewById(R.id.clip_frame);
        String path = getIntent().getStringExtra("path");
        // A missing extra and an unreadable file both end in the toast and finish with no result.
        Bitmap bitmap = path == null ? null : Filestool.decodeSampledBitmapFromResource(path, 800, 800);
        if (bitmap == null) {
            Filestool.ShowToast(this, "图片读取失败");
            finish();
            return;
        }
        clipImage.setImageBitmap(bitmap);
        // After layout, the touch listener starts from the fitted picture.
        clipImage.post(new Runnable() {
            @Override
            public void run() {
                // Copied because getImageMatrix hands back the view's own matrix; the copy
                // restores the layout's fit once the listener is attached.
                Matrix fitted = new Matrix(clipImage.getImageMatrix());
                clipImage.setOnTouchListener(new MulitPointTouchListener(clipImage));
                clipImage.setImageMatrix(fitted);
            }
        });
        findViewById(R.id.clip_ok).setOnClickListener(this);
        findViewById(R.id.clip_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clip_ok) {
            // Snapshot at the view's own size, so the crop sees the current pan and zoom.
            Bitmap shown = Bitmap.createBitmap(clipImage.getWidth(), clipImage.getHeight(), Bitmap.Config.ARGB_8888);
            clipImage.draw(new Canvas(shown));
            // Frame bounds are in the parent's coordinates, so they index the snapshot directly: a
            // 600x600 frame at (40, 200) takes columns 40 to 639 and rows 200 to 799.
            Bitmap clip = Bitmap.createBitmap(shown, clipFrame.getLeft(), clipFrame.getTop(),
                    clipFrame.getWidth(), clipFrame.getHeight());
            // A timestamp gives each save a new name, relative to the SD root.
            String name = "53kf/cache/clip_" + System.currentTimeMillis() + ".jpg";
            // After a failed save the activity stays open, so the user can try again.
            if (!Filestool.savePic(clip, name)) {
                Filestool.ShowToast(this, "图片保存失败");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("path", new File(Filestool.getSDPath(), name).getPath()));
        }
        // Cancel also lands here; without setResult the caller receives RESULT_CANCELED.
        finish();
    }
}
