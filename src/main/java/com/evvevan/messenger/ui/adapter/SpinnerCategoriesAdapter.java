/*
 * Backs a category spinner whose list setCategories rebuilds with the two default entries (all
 * categories, trending) first and the given items after, then tells the spinner to redraw. getView
 * renders the collapsed row and getDropDownView the open list row. Each reuses a recycled row
 * through a holder kept as its tag, whose fields ButterKnife binds. Both capitalize the name
 * through setCategoryName, and the drop-down row also picks a color and a divider by whether the
 * category has a type.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.CategoryType;

import java.util.ArrayList;
import java.util.List;

public class SpinnerCategoriesAdapter extends BaseAdapter {

    private Context context;

    /**
     * Built lazily by getDefaultCategories and then reused, so every setCategories call adds the
     * same two objects.
     */
    private List<Category> defaultCategories = new ArrayList<>();

    // spinner categories

    private List<Category> categories = new ArrayList<>();

    // colors

    private int accentColor;
    private int textColor;

    public SpinnerCategoriesAdapter(Context context) {
        this.context = context;
        this.accentColor = context.getResources().getColor(R.color.accent);
        this.textColor = context.getResources().getColor(R.color.text_primary);
    }

    /**
     * Creates the two entries only when the list is null or empty; later calls return that same
     * list, so a caller that changes it changes what setCategories prepends.
     */
    public List<Category> getDefaultCategories() {
        if (defaultCategories == null || defaultCategories.size() == 0) {
            defaultCategories = new ArrayList<Category>();
            defaultCategories.add(new Category(context.getResources().getString(R.string.all_categories),
                                               CategoryType.ALL_CATEGORIES));
            defaultCategories.add(new Category(context.getResources().getString(R.string.trending),
                                               CategoryType.TRENDING));
        }
        return defaultCategories;
    }

    /**
     * Returns -1 when no element matches, for example before setCategories has been called, since
     * the list is then empty.
     */
    public int getPosition(Category category) {
        return categories.indexOf(category);
    }

    /**
     * The defaults take positions 0 and 1, so the first given item lands at 2; an empty argument
     * still leaves the two defaults.
     */
    public void setCategories(List<Category> items) {
        categories.clear();
        categories.addAll(getDefaultCategories());
        categories.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(final int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }


    /**
     * Spinner expanded view
     */
    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        ExpandedViewHolder holder;
        // Inflates only when there is no row to recycle; otherwise it reuses the holder stored as
        // the tag, which assumes recycled rows came from this same method.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_expanded_spinner_category, parent, false);
            holder = new ExpandedViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExpandedViewHolder) convertView.getTag();
        }

        final Category category = categories.get(position);
        setCategoryName(holder, category);
        holder.textView.setText(holder.capitalizedName);

        // set color
        if (category.categoryType != null) {
            holder.textView.setTextColor(accentColor);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setTextColor(textColor);
            holder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_spinner_category, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Category category = categories.get(position);
        setCategoryName(holder, category);
        holder.textView.setText(holder.capitalizedName);

        return convertView;
    }


    /**
     * Upper-cases only the first character, e.g. "funny" becomes "Funny"; an empty or null name
     * is kept as it is.
     */
    private void setCategoryName(ViewHolder holder, Category category) {
        if (!TextUtils.isEmpty(category.name)) {
            holder.capitalizedName = category.name.substring(0, 1).toUpperCase() + category.name.substring(1);
        } else {
            holder.capitalizedName = category.name;
        }
    }


    class ViewHolder {
        @InjectView(R.id.category_text)
        RobotoTextView textView;
        /**
         * Filled by setCategoryName on each bind and read right after to set the text.
         */
        String capitalizedName;

        public ViewHolder() {
        }

        public ViewHolder(final View convertView) {
            ButterKnife.inject(this, convertView);
        }
    }

    class ExpandedViewHolder extends ViewHolder {

        @InjectView(R.id.divider)
        View divider;

        public ExpandedViewHolder(final View convertView) {
            // Calls the empty constructor so inject runs only once; the expanded injector binds
            // the inherited text view as well as the divider.
            super();
            ButterKnife.inject(this, convertView);
        }

    }

}
