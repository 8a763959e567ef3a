// Stand-in for the android-cropimage library's CropImageIntentBuilder (com.android.camera), which is not served:
// builds the intent that opens the stand-in crop screen, CropImage.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropImage.class)
                .setData(sourceImage)
                .putExtra(EXTRA_OUTPUT_X, outputX)
                .putExtra(EXTRA_OUTPUT_Y, outputY)
                .putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
    }
}
