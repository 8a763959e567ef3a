/*
 * Shows Giphy categories as rows with an uppercase name and a preview image loaded with Picasso.
 * Categories accumulate through add and addCategories until clear empties the list. updateTrending
 * replaces the gif of the first TRENDING category and redraws only that row. Image taps report the
 * row's adapter position to the listener, and callers turn it back into a Category with getItem.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.devspark.robototextview.widget.RobotoTextView;
import com.squareup.picasso.Picasso;
import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.CategoryType;
import com.evvevan.messenger.giphy.model.GiphyItem;

import java.util.ArrayList;
import java.util.List;

public class GiphyCategoriesAdapter extends RecyclerView.Adapter<GiphyCategoriesAdapter.ViewHolder> {
    private Context context;
    private OnCategoryClicked listener;
    private List<Category> categoryList = new ArrayList<>();

    public interface OnCategoryClicked {
        void onCategoryClicked(int position);
    }

    public GiphyCategoriesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Each ViewHolder copies the listener when it is created, so holders that already exist keep
     * the listener, or lack of one, that they got at creation.
     */
    public void setOnCategoryClickedListener(OnCategoryClicked listener) {
        this.listener = listener;
    }

    public void addCategories(List<Category> categories) {
        categoryList.addAll(categories);
        notifyDataSetChanged();
    }

    public void add(Category category) {
        categoryList.add(category);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it are not announced to the
     * RecyclerView.
     */
    public List<Category> getAll() {
        return categoryList;
    }

    public void updateTrending(GiphyItem gifs) {
        // Only the first TRENDING category is updated, because of the break. indexOf finds its
        // position so that just that row is rebound.
        for (Category category : categoryList) {
            if (category.categoryType == CategoryType.TRENDING) {
                category.gif = gifs;
                notifyItemChanged(categoryList.indexOf(category));
                break;
            }
        }
    }

    public void clear() {
        categoryList.clear();
        notifyDataSetChanged();
    }

    public Category getItem(int position) {
        // Out-of-range positions, such as -1 or size(), return null instead of throwing.
        return (position >= 0 && position < categoryList.size() ? categoryList.get(position) : null);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_giphy_category, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = categoryList.get(position);
        // category.name must not be null, since it is uppercased directly.
        holder.categoryName.setText(category.name.toUpperCase());

        // The image is loaded only when the whole gif chain is present; otherwise a recycled row
        // is cleared of its previous image.
        if (category.gif != null && category.gif.images != null && category.gif.images.fixedHeight != null) {
            Picasso.with(context)
                    .load(Uri.parse(category.gif.images.fixedHeight.url))
                    .into(holder.imageView);
        } else {
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.category_image)
        ImageView imageView;

        @InjectView(R.id.category_name)
        RobotoTextView categoryName;

        OnCategoryClicked categoryClickedListener;

        public ViewHolder(View itemView, OnCategoryClicked listener) {
            super(itemView);
            ButterKnife.inject(this, itemView);

            // With a null listener the field stays null, and onClick then ignores taps.
            if (listener != null) {
                this.categoryClickedListener = listener;
            }
        }

        @OnClick(R.id.category_image)
        public void onClick(View view) {
            if (categoryClickedListener != null) {
                // getPosition is read at tap time, so it reflects the row's current index in
                // categoryList.
                categoryClickedListener.onCategoryClicked(getPosition());
            }
        }
    }
}
