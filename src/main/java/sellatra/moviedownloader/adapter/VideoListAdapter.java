/*
 * A RecyclerView adapter that shows VideoItem entries as cards, each with a name, a size and a
 * thumbnail taken from the file path. Tapping a card sends the shared cardClickListener to
 * showVideoDialog for that position. That dialog offers play, delete and share actions, all
 * working on the item's file and its MIME type. A confirmed delete removes the file and tells the
 * media scanner. It then removes the item from the list and notifies the RecyclerView, so the
 * shared list and the shown rows stay in step.
 */
package sellatra.moviedownloader.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import sellatra.moviedownloader.AppConfig;
import sellatra.moviedownloader.FileUtils;
import sellatra.moviedownloader.R;
import sellatra.moviedownloader.model.VideoItem;

public class VideoListAdapter extends RecyclerView.Adapter {

    /**
     * One listener is shared by every card and finds its holder through the tag set in bindItem.
     * getAdapterPosition gives the holder's current position, not the one at bind time, so it
     * still points at the right item after earlier rows were removed.
     */
    View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoViewHolder holder = (VideoViewHolder) v.getTag();
            int position = holder.getAdapterPosition();
            // No position while the list is being updated after a delete.
            if (position == RecyclerView.NO_POSITION) return;
            showVideoDialog(videos.get(position), position);
        }
    };
    /**
     * The list is held by reference, so a delete here also removes the entry from the caller's
     * list.
     */
    private List<VideoItem> videos;
    private Context context;

    public VideoListAdapter(Context context, List<VideoItem> videos) {
        this.videos = videos;
        this.context = context;
    }

    /**
     * file and mimeType are computed once, and every button handler in the dialog captures them.
     */
    private void showVideoDialog(VideoItem videoItem, final int position) {
        final File file = new File(videoItem.getPath());
        final String mimeType = FileUtils.getMimeType(videoItem.getPath());

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video);

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageDialog);

        TextView textName = (TextView) dialog.findViewById(R.id.textName);
        TextView textSize = (TextView) dialog.findViewById(R.id.textSize);
        TextView textDuration = (TextView) dialog.findViewById(R.id.textDuration);

        FloatingActionButton fab_play = (FloatingActionButton) dialog.findViewById(R.id.fab_play);
        fab_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                try {
                    context.startActivity(intent);
                } catch (final Exception e) {
                    try {
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        context.startActivity(Intent.createChooser(intent,
                                context.getString(R.string.play)));
                    } catch (Exception e2) {
                        e.printStackTrace();
                        dialog.cancel();
                    }
                }

                // This runs after either path, so the dialog closes once play is pressed.
                dialog.cancel();
            }
        });

        FloatingActionButton fab_delete = (FloatingActionButton) dialog.findViewById(R.id.fab_delete);
        fab_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The confirmation is a separate dialog. The video dialog is dismissed right after
                // showing it, whatever the user then chooses, while the positive handler keeps the
                // captured file and position.
                new AlertDialog.Builder(context)
                        .setMessage(context.getText(R.string.confirmDelete))
                        .setCancelable(false)
                        .setPositiveButton(context.getText(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // A file that cannot be deleted keeps its card.
                                        if (!file.delete()) return;
                                        // From KitKat on, only the deleted file is handed to the
                                        // media scanner. Older versions broadcast MEDIA_MOUNTED
                                        // for the whole external storage root to trigger a rescan.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Intent mediaScanIntent = new Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            mediaScanIntent.setData(Uri.fromFile(file));
                                            context.sendBroadcast(mediaScanIntent);
                                        } else {
                                            context.sendBroadcast(new Intent(
                                                    Intent.ACTION_MEDIA_MOUNTED,
                                                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                        }
                                        // position was captured when the dialog opened.
                                        // notifyItemRemoved animates the removal, and
                                        // notifyItemRangeChanged rebinds the rows from that
                                        // position onward so they show their shifted items.
                                        videos.remove(position);
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, videos.size());
                                    }
                                })
                        .setNegativeButton(context.getText(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .show();
                dialog.dismiss();
            }
        });

        try {
            // Only a video MIME type gets a preview. A null mimeType makes contains throw, and the
            // catch below hides the image.
            if (mimeType.contains("video")) {
                // asBitmap lets Glide take a still frame from a local video file. Disk and memory
                // caching are off, so the frame is decoded fresh each time.
                Glide.with(context)
                        .load(videos.get(position).getPath())
                        .asBitmap().placeholder(R.drawable.ic_insert_drive)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(imageView);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            imageView.setVisibility(View.INVISIBLE);
        }

        textSize.setText(videoItem.getSize());
        textName.setText(videoItem.getName());
        textDuration.setText(videoItem.getTitle());

        // Back cancels the dialog and the event is marked handled. Any other key returns false, so
        // default handling goes on.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.cancel();
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        FloatingActionButton fab_share = (FloatingActionButton) dialog.findViewById(R.id.fab_share);
        fab_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(file);
                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The shared file goes out as EXTRA_STREAM with its own MIME type, and the text is
                // built from AppConfig values.
                share.putExtra(Intent.EXTRA_TEXT, AppConfig.appName + " Created By : " + AppConfig.playStoreUrl);
                context.startActivity(Intent.createChooser(share,
                        context.getString(R.string.shareVideo)));
                dialog.cancel();
            }
        });

        dialog.show();

    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_row, parent, false);
        VideoViewHolder viewHolder = new VideoViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    public void bindItem(VideoViewHolder holder, int position) {
        holder.pathText.setText(videos.get(position).getName());
        holder.sizeText.setText(videos.get(position).getSize());
        // Because of DiskCacheStrategy.NONE and skipMemoryCache, no thumbnail is cached, and every
        // bind decodes it again from the file.
        Glide.with(context)
                .load(videos.get(position).getPath())
                .asBitmap()
                .placeholder(R.drawable.ic_insert_drive)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.thumbnail);
        // The tag carries the holder so that the shared cardClickListener can ask it for its
        // current adapter position.
        holder.card.setOnClickListener(cardClickListener);
        holder.card.setTag(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * As a static nested class it keeps no reference to the adapter instance.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        public CardView card;
        public TextView pathText;
        public TextView sizeText;
        public ImageView thumbnail;

        public VideoViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card_view);
            pathText = (TextView) itemView.findViewById(R.id.listview_path);
            sizeText = (TextView) itemView.findViewById(R.id.listview_size);
            thumbnail = (ImageView) itemView.findViewById(R.id.listview_thumbnail);
        }
    }
}
