/*
 * A grid adapter that shows one cell per position with a title and a thumbnail loaded by Glide.
 * The entries list decides how many cells there are, and titles and thumbnails are read at the
 * same position. getView reuses recycled cell views by keeping their child views in a
 * GridViewHolder stored as the view's tag.
 */
package sellatra.moviedownloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import sellatra.moviedownloader.R;

public class AppGridAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * entries sets getCount, and titles and thumbnails are indexed by the same position, so each
     * must be at least as long as entries or getView throws IndexOutOfBoundsException.
     */
    ArrayList<String> entries = new ArrayList<String>();
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> thumbnails = new ArrayList<String>();
    private Activity activity;
    SparseBooleanArray checkedItems;

    public AppGridAdapter(Activity activity, ArrayList<String> entries, ArrayList<String> thumbnails,
                          ArrayList<String> titles) {
        this.activity = activity;
        // The three lists are kept by reference, so the caller's later changes show up on the next
        // getView after a notifyDataSetChanged.
        this.entries = entries;
        this.titles = titles;
        this.thumbnails = thumbnails;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedItems = new SparseBooleanArray(entries.size());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the entry string at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        GridViewHolder holder;
        // A row is inflated only when the grid has no recycled view to offer, and the holder in
        // the tag saves repeating findViewById on every bind.
        if (rowView == null) {
            rowView = LayoutInflater.from(activity).inflate(R.layout.list_appstore, parent, false);
            holder = new GridViewHolder();
            holder.logo = (ImageView) rowView.findViewById(R.id.imglogo);
            holder.name = (TextView) rowView.findViewById(R.id.txtname);
            rowView.setTag(holder);
        } else {
            holder = (GridViewHolder) rowView.getTag();
        }
        holder.name.setText(titles.get(position));
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text.
        holder.name.setSelected(true);
        // Calling into() on a recycled ImageView replaces that view's earlier Glide request, so an
        // old thumbnail cannot land in a reused cell, and the placeholder shows until the new
        // image loads.
        Glide.with(activity)
                .load(thumbnails.get(position))
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(holder.logo);
        System.gc();
        return rowView;
    }

    static class GridViewHolder {
        ImageView logo;
        TextView name;
    }
}
