// Stand-in for the android-cropimage library's crop screen (com.android.camera.CropImage), which is not served:
// shows the largest centred part of the source image with the output's proportions, scaled to the output size;
// Save writes it as PNG to the output Uri and returns RESULT_OK, Cancel returns RESULT_CANCELED.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity implements View.OnClickListener {

    private Bitmap cropped;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int outputX = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outputY = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            cropped = crop(BitmapFactory.decodeStream(in), outputX, outputY);
        } catch (Exception e) {
            Log.e("CropImage", "can't read " + getIntent().getData(), e);
        }
        if (cropped == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(cropped);
        save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(save);
        layout.addView(cancel);
        setContentView(layout);
    }

    static Bitmap crop(Bitmap source, int outputX, int outputY) {
        if (source == null || outputX <= 0 || outputY <= 0) {
            return null;
        }
        // the widest region with the output's proportions that fits the source, centred
        int width = Math.min(source.getWidth(), (int) ((long) source.getHeight() * outputX / outputY));
        int height = Math.min(source.getHeight(), (int) ((long) source.getWidth() * outputY / outputX));
        Bitmap region = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                Math.max(width, 1), Math.max(height, 1));
        return Bitmap.createScaledBitmap(region, outputX, outputY, true);
    }

    @Override
    public void onClick(View v) {
        int result = RESULT_CANCELED;
        if (v == save) {
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                result = RESULT_OK;
            } catch (Exception e) {
                Log.e("CropImage", "can't write " + output, e);
            }
        }
        setResult(result);
        finish();
    }
}
