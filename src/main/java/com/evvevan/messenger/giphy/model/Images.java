/*
 * Gson-mapped set of rendered variants for one GIF, with a selector for a version small enough to
 * send by MMS. getUrlForMms gathers five candidate variants and sorts them largest first through
 * ImageParams.compareTo. It then returns the URL of the first one under the byte cap, so the
 * result is the largest candidate that fits.
 */
package com.evvevan.messenger.giphy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Images implements Serializable {
    /**
     * Byte limit of 300,000 that a variant must stay strictly below to be chosen for MMS.
     */
    private static final int MAX_IMAGE_SIZE = 300*1000;

    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("url")
    public String url;

    @SerializedName("original")
    public ImageParams original;

    @SerializedName("fixed_height")
    public ImageParams fixedHeight;

    @SerializedName("fixed_height_small")
    public ImageParams fixedHeightSmall;

    @SerializedName("fixed_height_downsampled")
    public ImageParams fixedHeightDownsampled;

    @SerializedName("fixed_width")
    public ImageParams fixedWidth;

    @SerializedName("fixed_width_small")
    public ImageParams fixedWidthSmall;

    @SerializedName("fixed_width_downsampled")
    public ImageParams fixedWidthDownsampled;

    @SerializedName("fixed_height_still")
    public ImageParams fixedHeightStill;

    @SerializedName("downsized_still")
    public ImageParams downsizedStill;

    @SerializedName("fixed_height_small_still")
    public ImageParams fixedHeightSmallStill;

    @SerializedName("fixed_width_still")
    public ImageParams fixedWidthStill;

    @SerializedName("fixed_width_small_still")
    public ImageParams fixedWidthSmallStill;

    @SerializedName("original_still")
    public ImageParams originalStill;

    public String getUrlForMms() {
        List<ImageParams> imageParamsList = new ArrayList<>();
        imageParamsList.add(original);
        imageParamsList.add(fixedHeightDownsampled);
        imageParamsList.add(fixedHeightSmall);
        imageParamsList.add(fixedWidthDownsampled);
        imageParamsList.add(fixedWidthSmall);
        // Sorts by descending size, so the loop below reaches the larger variants first.
        Collections.sort(imageParamsList);

        String url = null;
        // With sizes 900000, 450000, 280000, 120000 and 60000, the first one under 300000 is
        // 280000, and its URL is returned. If no size is under the cap, url stays null.
        for (ImageParams item : imageParamsList) {
            if (item.size < MAX_IMAGE_SIZE) {
                url = item.url;
                break;
            }
        }
        return url;
    }
}
