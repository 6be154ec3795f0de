/*
 * Feeds the saved worlds to an Android list view, newest first. setWorlds sorts the list. getView
 * fills each row from a WorldInfo, reuses inflated rows through a ViewHolder kept in the view's
 * tag, and loads the world icon from disk with Fresco.
 */
package com.talderex.isometricviewer;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;

public class WorldListAdapter extends BaseAdapter {

    private ArrayList<WorldInfo> worlds;

    public WorldListAdapter(ArrayList<WorldInfo> worlds) {
        setWorlds(worlds);
    }

    // Sorted by date, newest first
    public void setWorlds(ArrayList<WorldInfo> worlds) {
        // The caller's list is stored and reordered in place, not copied; compareTo sorts oldest
        // first, so reversing it puts the newest world at index 0.
        this.worlds = worlds;
        Collections.sort(worlds);
        Collections.reverse(this.worlds);
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return worlds != null ? worlds.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return worlds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when the list is reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        View view;
        // Only a fresh row is inflated and has its child views looked up; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            view = vi.inflate(R.layout.single_world, parent, false);
            vh.nameView = view.findViewById(R.id.world_name);
            vh.dateView = view.findViewById(R.id.world_date);
            vh.iconView = view.findViewById(R.id.world_icon);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder) convertView.getTag();
        }

        WorldInfo info = worlds.get(position);
        if (info != null) {
            vh.nameView.setText(info.getName());
            vh.dateView.setText(info.getFormattedDate());
            // The placeholder shows while the icon loads.
            vh.iconView.getHierarchy().setPlaceholderImage(R.drawable.world_ic);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + info.getIconPath())).setResizeOptions(new ResizeOptions(256, 144)).build();
            // Passing the old controller lets Fresco reuse it when a recycled row gets a new
            // image.
            vh.iconView.setController(Fresco.newDraweeControllerBuilder().setOldController(vh.iconView.getController()).setImageRequest(request).build());
        }

        return view;
    }

    private static class ViewHolder {
        TextView nameView, dateView;
        SimpleDraweeView iconView;
    }


}
