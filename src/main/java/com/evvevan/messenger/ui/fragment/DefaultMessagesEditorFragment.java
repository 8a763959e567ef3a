/*
 * Shows the stored quick messages in an editable list and opens an editor dialog for the tapped
 * one. The list is read from Prefs when the view is built. It is read again whenever a local
 * broadcast with the UPDATE action arrives, and the receiver listens for it from onCreateView
 * until onDestroyView. Tapping a message itself does nothing here.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.adapter.DefaultMessageChooserAdapter;
import com.evvevan.messenger.ui.adapter.LinearDivider;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Res;

/**
 * Settings screen listing the quick messages; each one is edited in
 * {@link Dialogs.DefaultMessageEditor}, which broadcasts {@link Action#UPDATE} once it has saved.
 */
public class DefaultMessagesEditorFragment extends Fragment implements DefaultMessageChooserAdapter.OnDefaultMessageClickListener {

    public interface Action {
        /**
         * The intent action the editor dialog broadcasts after saving, and the only one the
         * receiver below listens for.
         */
        String UPDATE = "com.evvevan.messenger.action.DEFAULT_MESSAGES_UPDATE";
    }

    private DefaultMessageChooserAdapter adapter;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the adapter's whole list with a fresh read from Prefs instead of patching
            // only the edited entry.
            adapter.swapValues(Prefs.getDefaultMessageChooserValues());
        }
    };

    public static DefaultMessagesEditorFragment newInstance() {
        return new DefaultMessagesEditorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new LinearDivider(LinearLayoutManager.VERTICAL,
                Res.getDimensionPixelSize(R.dimen.divider_height), Res.getColor(R.color.black_divider)));
        adapter = new DefaultMessageChooserAdapter(Prefs.getDefaultMessageChooserValues(),
                ConversationFragment.DefaultMessagesType.SIMPLE, DefaultMessageChooserAdapter.Mode.EDITABLE, this);
        recyclerView.setAdapter(adapter);
        // Registered with the LocalBroadcastManager, so only broadcasts sent through it inside
        // this app reach the receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(updateReceiver, new IntentFilter(Action.UPDATE));
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Pairs the registration in onCreateView, so a rebuilt view does not leave a second
        // receiver behind.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDefaultMessageClick(String message, int position) {
    }

    @Override
    public void onDefaultMessageEditClick(int position) {
        // The editor gets the current list and the tapped index and is shown on the AppCompat
        // host's support fragment manager.
        Dialogs.show(Dialogs.DefaultMessageEditor.get(adapter.getValues(), position),
                ((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
    }
}
