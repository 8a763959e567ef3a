/*
 * Shows a scrolling list of GIFs loaded with Glide and tells a listener when the last item comes
 * into view, so that more items can be fetched. The layout manager passed to the constructor must
 * be the one driving the RecyclerView, because scrollListener asks it for the last visible
 * position, and the caller must attach scrollListener itself. setItems replaces the list and
 * addItems appends to it. Taps go through a private OnImageClicked callback that maps the position
 * to its GiphyItem for the OnGifSelected listener.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import java.util.ArrayList;
import java.util.List;

public class GiphyItemsAdapter extends RecyclerView.Adapter<GiphyItemsAdapter.ViewHolder> {
    private List<GiphyItem> giphyItems = new ArrayList<>();
    private Context context;
    private LinearLayoutManager layoutManager;
    private OnGifSelected gifSelectedListener;
    private OnScrollToEnd scrollToEndListener;
    private RequestManager glideRequestManager;

    public interface OnGifSelected {
        void onGifSelected(GiphyItem item);
    }

    public interface OnScrollToEnd {
        void onScrollToEnd();
    }

    public GiphyItemsAdapter(Context context, LinearLayoutManager layoutManager) {
        this.context = context;
        this.layoutManager = layoutManager;
        // These default options make every load from this request manager cache the original
        // source data on disk. The manager is bound to the application context from Utils.getApp,
        // not to the context passed in.
        final RequestManager.DefaultOptions options = new RequestManager.DefaultOptions() {
            @Override
            public <T> void apply(GenericRequestBuilder<T, ?, ?, ?> requestBuilder) {
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            }
        };

        Context app = Utils.getApp();
        glideRequestManager = Glide.with(app);
        glideRequestManager.setDefaultOptions(options);
    }

    public void setOnGifSelectedListener(OnGifSelected listener) {
        this.gifSelectedListener = listener;
    }

    public void setOnScrollToEndListener(OnScrollToEnd listener) {
        this.scrollToEndListener = listener;
    }

    public void setItems(List<GiphyItem> items) {
        // The caller's list itself is kept, so later addItems calls append into it, and it must be
        // mutable.
        this.giphyItems = items;
        notifyDataSetChanged();
    }

    public void addItems(List<GiphyItem> items) {
        this.giphyItems.addAll(items);
        notifyDataSetChanged();
    }

    public List<GiphyItem> getAll() {
        return giphyItems;
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Reaching getItemCount() - 1 means the last item is on screen.
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            // This runs on every scroll callback, so the listener fires again on each further
            // scroll while the end stays in view. With an empty list both sides can equal -1 when
            // nothing is visible, which also fires it.
            if (lastVisiblePosition == getItemCount() - 1) {
                if (scrollToEndListener != null) {
                    scrollToEndListener.onScrollToEnd();
                }
            }
        }
    };

    @Override
    public int getItemCount() {
        return giphyItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the constructor's context, not the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.row_giphy_item, parent, false);
        return new ViewHolder(view, new OnImageClicked() {
            @Override
            public void onImageClicked(ImageView imageView, int position) {
                L.d("ImageClicked %s", position);
                // gifSelectedListener is dereferenced without a check, so it must be set before
                // the first tap.
                gifSelectedListener.onGifSelected(giphyItems.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GiphyItem item = giphyItems.get(position);
        // item.images and fixedWidth must be non-null. dontAnimate makes a recycled row show its
        // new image at once, without a transition.
        glideRequestManager.load(item.images.fixedWidth.url)
                .dontAnimate()
                .into(holder.imageView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.giphy_image)
        ImageView imageView;

        OnImageClicked clickListener;

        public ViewHolder(View itemView, OnImageClicked listener) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            this.clickListener = listener;
        }

        @OnClick(R.id.giphy_image)
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time and used by the adapter's callback to index
                // giphyItems.
                clickListener.onImageClicked(imageView, getPosition());
            }
        }
    }

    private interface OnImageClicked {
        void onImageClicked(ImageView imageView, int position);
    }
}
