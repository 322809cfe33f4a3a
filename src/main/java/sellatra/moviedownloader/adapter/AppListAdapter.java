/*
 * A RecyclerView adapter that lists apps, each row with a name and a Glide thumbnail, and opens
 * the row's link when tapped. onCreateViewHolder goes through createHolder to inflate one row
 * layout. onBindViewHolder goes through bindItem to fill that row and attach its click handler. A
 * tap sends an ACTION_VIEW intent for the links entry, and a Toast takes the place of a crash when
 * no app can handle it.
 */
package sellatra.moviedownloader.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import sellatra.moviedownloader.R;

/**
 * Shows one row per entry in links; names and thumbnails are read at the same position, so all
 * three lists must stay parallel and at least as long as links.
 */
public class AppListAdapter extends RecyclerView.Adapter {
    private static LayoutInflater inflater = null;
    ArrayList<String> links = new ArrayList<String>();
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> thumbnails = new ArrayList<String>();
    private Activity activity;
    SparseBooleanArray checkedItems;

    public AppListAdapter(Activity activity, ArrayList<String> links, ArrayList<String> thumbnails, ArrayList<String> names) {
        this.activity = activity;
        // The lists are kept by reference, so they change together with the caller's copies.
        this.links = links;
        this.names = names;
        this.thumbnails = thumbnails;
        checkedItems = new SparseBooleanArray(links.size());
    }

    @Override
    public int getItemCount() {
        // The row count comes from links alone; a shorter names or thumbnails list throws in
        // bindItem.
        return links.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public int viewType;
        public TextView name;

        public AppViewHolder(View itemView) {
            super(itemView);

            viewType = getItemViewType();

            logo = (ImageView) itemView.findViewById(R.id.imglogo);
            name = (TextView) itemView.findViewById(R.id.txtname);
        }
    }

    /**
     * viewType is ignored, and every row uses the same list_appstore_splash layout.
     */
    public AppViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_appstore_splash, parent, false);
        AppViewHolder viewHolder = new AppViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AppViewHolder) holder, position);
    }

    public void bindItem(AppViewHolder holder, final int position) {
        holder.name.setText(names.get(position));
        // The selected state lets a TextView with marquee ellipsizing scroll a long name.
        holder.name.setSelected(true);
        // Calling into() on a recycled ImageView replaces the earlier Glide request for it, and
        // the launcher icon shows until the thumbnail arrives.
        Glide.with(activity)
                .load(thumbnails.get(position))
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(holder.logo);

        // Each bind replaces the holder's listener, and the listener captures the position as
        // final, so a tap opens the link for whichever position this holder was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // links holds the URI to open, not display text; names is what the row shows.
                Uri uri = Uri.parse(links.get(position));
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // startActivity throws ActivityNotFoundException when nothing handles the URI.
                    // Catching it turns that case into a toast instead of a crash.
                    activity.startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        System.gc();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
