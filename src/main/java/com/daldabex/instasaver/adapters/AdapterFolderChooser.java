/*
 * Feeds a RecyclerView of folder rows, choosing one of two row layouts for each item from the
 * item's own view type: VIEW_TYPE_UP gets the up row, and any other value gets a folder row
 * showing the item's name. Both holders forward clicks, with their layout position, to the single
 * listener passed in. That listener must tell an up click from a folder click by position or by
 * the item at that position.
 */
package com.daldabex.instasaver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldabex.instasaver.R;
import com.daldabex.instasaver.models.ModelFolderChooser;

import java.util.List;

public class AdapterFolderChooser extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are compared with each model's get_view_type in getItemViewType and
     * onCreateViewHolder.
     */
    public final static int VIEW_TYPE_UP = 0;
    public final static int VIEW_TYPE_FOLDER = 1;
    private List<ModelFolderChooser> modelFolderChooserList;
    private RecyclerViewClickListener itemListener;

    /**
     * The list is held by reference, so changes to it appear only after the caller notifies the
     * adapter.
     */
    public AdapterFolderChooser(List<ModelFolderChooser> list, RecyclerViewClickListener recyclerViewClickListener) {
        modelFolderChooserList = list;
        itemListener = recyclerViewClickListener;
    }

    public interface RecyclerViewClickListener {
        void onItemClickListener(View v, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_UP)
            return new HeaderListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_folder_up, parent, false));
        return new ItemListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_folders, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ModelFolderChooser modelFolderChooser = modelFolderChooserList.get(position);
        // Only folder rows are bound; the up row keeps the text from its layout.
        if (holder instanceof AdapterFolderChooser.ItemListHolder) {
            ((ItemListHolder) holder).rf_tv_folder_name.setText(modelFolderChooser.get_name());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives 0 rows.
        return ((modelFolderChooserList != null) && (modelFolderChooserList.size() > 0)) ? modelFolderChooserList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return modelFolderChooserList.get(position).get_view_type();
    }

    private class ItemListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView rf_tv_folder_name;

        private ItemListHolder(View view) {
            super(view);
            rf_tv_folder_name = view.findViewById(R.id.rf_tv_folder_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as currently drawn, which matches the row the user
            // tapped.
            itemListener.onItemClickListener(v, getLayoutPosition());
        }
    }

    private class HeaderListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView rfu_tv_folder_up;

        private HeaderListHolder(View view) {
            super(view);
            rfu_tv_folder_up = view.findViewById(R.id.rfu_tv_folder_up);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemListener.onItemClickListener(v, getLayoutPosition());
        }
    }
}
