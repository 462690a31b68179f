/*
 * Binds a list of MissionData into a RecyclerView, one mission_cell row per entry, showing its
 * title, description and button label. The framework callbacks delegate to createCellHolder and
 * bindCell. A button tap is forwarded to the entry's mOnMissionClick listener when one is set. The
 * missions list is public and read directly by getItemCount, so outside changes to it appear only
 * after a notify call on this adapter.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MissionData;

import java.util.List;

public class Mission2RecyclerViewAdapter extends RecyclerView.Adapter {

    private Context context;
    public List<MissionData> missions;



    @Override
    @TargetApi(21)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createCellHolder, which returns this
        // ViewHolder type.
        bindCell((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCellHolder(parent, viewType);
    }

    public Mission2RecyclerViewAdapter(Context context, List<MissionData> missions) {
        this.context = context;
        this.missions = missions;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);

            this.cellView = view;
        }
    }

    public ViewHolder createCellHolder(ViewGroup parent, int viewType) {
        // Inflate the cell and create the holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mission_cell, parent, false);

        final ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @TargetApi(21)
    public void bindCell(ViewHolder holder, int position) {
        View cellView = holder.cellView;

        int offset = 0;
        // offset is 0, so each row position maps directly to the same list index.
        MissionData data = missions.get(position + offset);
        TextView title = (TextView) cellView.findViewById(R.id.title);
        title.setText(data.title);

        TextView desc = (TextView) cellView.findViewById(R.id.desc);
        desc.setText(data.desc);

        TextView btnTitle = (TextView) cellView.findViewById(R.id.btn);
        btnTitle.setText(data.btnTitle);
        // The entry is stored as the button's tag, so the listener acts on whichever entry the
        // recycled row was last bound to.
        btnTitle.setTag(data);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MissionData data = (MissionData) view.getTag();
                // Entries without a listener leave the button doing nothing when tapped.
                if (data.mOnMissionClick != null) {
                    data.mOnMissionClick.onClick(data);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 1, so all rows share one layout and one pool of recycled holders.
        int viewType = 1;
        return viewType;
    }
}
