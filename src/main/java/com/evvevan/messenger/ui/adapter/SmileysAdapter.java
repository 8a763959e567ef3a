/*
 * Shows smiley images taken from a map of keys to drawable resource ids. The constructor copies
 * the map's keys and values into two arrays, so a row at position i shows values[i] and getItem(i)
 * returns keys[i]. That pairing holds as long as the map's key and value views iterate in the same
 * order. Row clicks report only the position, and the listener resolves it with getItem.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;

import java.util.Map;

public class SmileysAdapter extends RecyclerView.Adapter<SmileysAdapter.ViewHolder> {

    public interface OnSmileyClickListener {
        void onSmileyClick(int position);
    }

    private OnSmileyClickListener smileyClickListener;
    private Context context;
    private String[] keys;
    private Integer[] values;

    public SmileysAdapter(Map<String, Integer> map, OnSmileyClickListener listener) {
        // The arrays are snapshots taken here, so later changes to the map never reach the
        // adapter.
        keys = map.keySet().toArray(new String[map.size()]);
        values = map.values().toArray(new Integer[map.size()]);
        smileyClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.row_smiley, parent, false);
        return new ViewHolder(view, smileyClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.smiley.setImageDrawable(Res.getDrawable(values[position]));
    }

    public String getItem(int position) {
        // There is no range check, so an invalid position throws ArrayIndexOutOfBoundsException.
        return keys[position];
    }

    @Override
    public int getItemCount() {
        return keys.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.smiley)
        ImageButton smiley;

        ViewHolder(View itemView, final OnSmileyClickListener smileyClickListener) {
            super(itemView);

            ButterKnife.inject(this, itemView);

            // The click listener is attached to the whole row view, not to the smiley button
            // itself.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (smileyClickListener != null) {
                        // getPosition is read at click time, giving the index into keys and
                        // values.
                        smileyClickListener.onSmileyClick(getPosition());
                    }
                }
            });
        }
    }
}
