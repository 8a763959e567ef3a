/*
 * Builds a full-screen ImageView with a black background. Glide loads the URI from the arguments
 * into it, scaled to fit inside the view with its aspect ratio kept.
 */
package com.evvevan.messenger.ui.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows one image (a picture or a GIF) over the whole screen.
 */
public class ViewImageFragment extends Fragment {

    private static final String ARG_URI = "arg_uri";

    public static ViewImageFragment newInstance(Uri uri) {
        ViewImageFragment fragment = new ViewImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Clicks stay here, so the conversation underneath does not get them.
        image.setClickable(true);
        // The URI must have been set through newInstance; Glide ties the load to the activity's
        // lifecycle and fills the view asynchronously.
        Glide.with(getActivity()).load((Uri) getArguments().getParcelable(ARG_URI)).into(image);
        return image;
    }
}
