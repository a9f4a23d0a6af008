/*
 * Binds saved posts to cards: each card shows the first downloaded file as a thumbnail, the name,
 * "@username" and the unescaped caption. A tap on the card toggles an options row. The options
 * copy the caption or its hashtags, open ViewerActivity with the full local_loc string, share the
 * first file generally or to the Instagram app through a FileProvider URI, or delete the item.
 * Files are resolved inside a folder on external storage that the constructor creates. Deletion
 * goes through MainActivity.removeItem, so the context must be that activity.
 */
package mediadownloader.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    private List<MediaItem> items;
    private File mediaDir;
    private Context context;

    /**
     * items is kept by reference, so MainActivity's changes to its list appear after
     * notifyDataSetChanged. mediaDir is the base folder for every file name stored in local_loc.
     */
    public MediaAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        String path = Environment.getExternalStorageDirectory().toString();
        mediaDir = new File(path + "/Downloader For Instagram");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int position) {

        // Each listener reads items.get(position) when clicked, using the position captured at
        // bind time.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMedia(items.get(position).getId(), position, items.get(position).getLocalLoc());
            }
        });

        holder.cardData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (View.GONE == holder.optionsScroll.getVisibility()) {
                    holder.optionsScroll.setVisibility(View.VISIBLE);
                } else {
                    holder.optionsScroll.setVisibility(View.GONE);
                }
            }
        });

        holder.copyTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String copyString = "";

                // The caption is unescaped before matching, and every tag gets a leading space:
                // "#sun" and "#sea" become " #sun #sea", and no tags copies an empty string.
                List<String> hashtags = extractHashtags(StringEscapeUtils.unescapeJava(items.get(position).getDescription()));
                for (int i = 0; i < hashtags.size(); i++) {
                    copyString += " " + hashtags.get(i);
                }

                copyToClipboard(copyString);
            }
        });

        holder.viewMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole local_loc, separators included, so ViewerActivity can page
                // through every file of a multi-item post.
                context.startActivity(
                        new Intent(context, ViewerActivity.class).putExtra("link", items.get(position).getLocalLoc()));
            }
        });

        holder.copyTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(StringEscapeUtils.unescapeJava(items.get(position).getDescription()));
            }
        });

        // local_loc holds one file name or several joined by "::::". Only the first is used for
        // thumbnail, share and repost, so "1.jpg::::2.mp4" gives mediaDir/1.jpg.
        String link = items.get(position).getLocalLoc();
        final File file;
        if (link.contains("::::")) {
            String[] links = link.split("::::");
            file = new File(mediaDir, links[0]);
        } else {
            file = new File(mediaDir, link);
        }

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(file);
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToInstagram(file);
            }
        });

        // Glide writes no disk-cache copy of these already local files.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(context)
                .load(file)
                .apply(options)
                .into(holder.image);
        holder.name.setText(items.get(position).getName());
        holder.username.setText("  @" + items.get(position).getUsername());
        holder.description.setText(StringEscapeUtils.unescapeJava(items.get(position).getDescription()));
    }

    /**
     * Removes the row and list entry first, then tries to delete every file named in link. Each
     * result is only logged, so a missing file does not stop the others.
     */
    private void deleteMedia(int id, int position, String link) {
        ((MainActivity) context).removeItem(id, position);
        if (link.contains("::::")) {
            String[] links = link.split("::::");
            for (String link1 : links) {
                File file = new File(mediaDir, link1);
                Log.i("Delete", "" + file.delete());
            }
        } else {
            File file = new File(mediaDir, link);
            Log.i("Delete", "" + file.delete());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns every "#" followed by word characters, in order and with duplicates kept: "Nice #sun
     * #sea!" gives [#sun, #sea]. Null text becomes a single space, which gives an empty list.
     */
    public static List<String> extractHashtags(String text) {
        if (text == null) text = " ";

        Pattern pattern = Pattern.compile("#\\w+");
        Matcher matcher = pattern.matcher(text);
        List<String> hashtags = new ArrayList<String>();

        while (matcher.find()) {
            hashtags.add(matcher.group());
        }
        return hashtags;
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    private void shareFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the file extension, for example "mp4" gives a video type.
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
        // getUriForFile needs a FileProvider registered under the package name plus ".provider"
        // that exposes this folder; otherwise it throws.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Share ");
        context.startActivity(intent);

    }

    private void shareToInstagram(File file) {


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        // Limits the share to the Instagram app package; if that app is missing, startActivity
        // throws ActivityNotFoundException, which is caught below and shown as a toast.
        share.setPackage("com.instagram.android");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, "Share ");
        try {
            context.startActivity(share);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Please install Instagram", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up every card view once from R.layout.card so that binding does not search the layout
     * again.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {

        public TextView name, username, description, deleteButton, shareButton, repostButton, copyTagsButton, copyTextButton, viewMediaButton;
        public ImageView image;
        public LinearLayout cardData;
        public HorizontalScrollView optionsScroll;

        public MediaViewHolder(View itemView) {
            super(itemView);
            cardData = itemView.findViewById(R.id.carddata);
            image = itemView.findViewById(R.id.cimage);
            name = itemView.findViewById(R.id.cname);
            username = itemView.findViewById(R.id.cusername);
            description = itemView.findViewById(R.id.cdesc);
            optionsScroll = itemView.findViewById(R.id.cardoptions);
            copyTagsButton = itemView.findViewById(R.id.copytags);
            copyTextButton = itemView.findViewById(R.id.copytext);
            viewMediaButton = itemView.findViewById(R.id.viewmedia);
            shareButton = itemView.findViewById(R.id.share);
            repostButton = itemView.findViewById(R.id.repost);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }
}
