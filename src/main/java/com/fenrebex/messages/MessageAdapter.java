/*
 * Renders a conversation's messages as chat bubbles: received messages use the left bubble layout,
 * sent ones the right. getItemViewType splits rows into these two types, so a recycled view only
 * goes to a row on the same side. getView builds a MessageViewHolder once per inflated row and
 * adds ten hidden image views and a progress bar to its image container. Each bind hides these,
 * then shows either up to ten images loaded synchronously through ImageLoader or the body text. It
 * then sets the time and, for sent messages, a colored delivery status plus a retry button for
 * failed sends. Long-pressing an image offers saving it through saveImage. The retry dialog calls
 * back into the hosting ConvosActivity.
 */
package com.fenrebex.messages;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenrebex.Activities.ConvosActivity;
import com.fenrebex.Misc.ApiErrorHandler;
import com.fenrebex.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MessageAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Convo> messages;

    private DisplayImageOptions imageOptions;

    public MessageAdapter(Context context, ArrayList<Convo> items) {
        this.context = context;
        this.messages = items;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Convo getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1. The list view expects view
        // types in the range 0 to count minus 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 selects the left bubble for received messages; type 1 selects the right bubble
        // for sent ones.
        boolean received = getItem(position).isReceived();
        if (received) {
            return 0;
        }
        return 1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View v = convertView;
        MessageViewHolder holder = null;
        final Convo message = getItem(i);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen only at inflation. A reused view already has the right side
            // because the list recycles views separately for each view type.
            if (getItemViewType(i) == 0) {
                // Received
                v = vi.inflate(R.layout.two_line_left_bubble, parent, false);
            } else  {
                // Sent
                v = vi.inflate(R.layout.two_line_right_bubble, parent, false);
            }

            holder = new MessageViewHolder();
            v.setTag(holder);

            holder.imageContainer = v.findViewById(R.id.message_imageview_container);

            holder.bodyText = v.findViewById(R.id.messageLineText);
            holder.timeText = v.findViewById(R.id.dateLineText);
            holder.statusText = v.findViewById(R.id.statusText);
            // findViewById returns null if the inflated bubble layout lacks this id, which the
            // null check before using retryButton allows for.
            holder.retryButton = v.findViewById(R.id.imageRetry);

            // Create the images
            holder.imageViews = new ImageView[10];
            // We support 10 max images
            for (int j = 0; j < 10; j++) {
                // The image views are created in code, not in the layout. The limit of ten is set
                // here and again in the binding loop and the width loop.
                ImageView iv = new ImageView(context);
                iv.setAdjustViewBounds(true);
                iv.setVisibility(View.GONE);
                holder.imageViews[j] = iv;
                holder.imageContainer.addView(iv);
            }

            // Added after the ten images, so the spinner comes after them in the container.
            ProgressBar pb = new ProgressBar(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            pb.setLayoutParams(params);
            pb.setVisibility(View.GONE);
            holder.progressBar = pb;
            holder.imageContainer.addView(pb);

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Text and images are capped at the screen width minus the pixels for 70dp. For
            // example, if dpToPx(70) returns 210, a 1080-pixel-wide screen gives a cap of 870
            // pixels.
            int width = metrics.widthPixels - ApiErrorHandler.dpToPx(70);
            holder.bodyText.setMaxWidth(width);
            for (int j = 0; j < 10; j++) {
                holder.imageViews[j].setMaxWidth(width);
            }
        } else {
            holder = (MessageViewHolder) v.getTag();
        }

        // We still reuse views for images
        if (holder != null) {
            // holder is set by one of the branches above, so this reset runs on every bind. It
            // keeps the images, text or spinner of a recycled row's earlier message from showing.
            for (int j = 0; j < 10; j++) {
                holder.imageViews[j].setVisibility(View.GONE);
            }
            holder.bodyText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        if (message.hasMedia()) {

            // The spinner can appear only for media messages, and only while showProgress is set.
            holder.progressBar.setVisibility(message.isShowProgress() ? View.VISIBLE : View.GONE);

            // The loop is bounded by mediaCount, not by the size of the media list, and stops at
            // index 10 because only ten image views exist. A count of 12 shows entries 0 through
            // 9.
            for (int j = 0; j < message.getMediaCount(); j++) {
                if (j >= 10) {
                    break;
                }

                final String filename = message.getMedia().get(j);
                // loadImageSync blocks until the image is loaded and decoded, and getView runs on
                // the main thread.
                final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(filename, imageOptions);
                holder.imageViews[j].setImageBitmap(bitmap);
                holder.imageViews[j].setVisibility(View.VISIBLE);

                // A recycled image view gets a new menu listener here, replacing the one for the
                // message it showed before.
                holder.imageViews[j].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.setHeaderTitle("Image");
                        MenuItem mi = menu.add(0, 0, 0, "Save image");
                        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // message and bitmap are captured per image, so each menu saves the
                                // image it was built for.
                                saveImage(v.getContext(), message.getAddress(), message.getCreatedAt(), bitmap);
                                return true;
                            }
                        });
                        return;
                    }
                });
            }
        } else {
            // Body text
            holder.bodyText.setText(message.getText());
            holder.bodyText.setVisibility(View.VISIBLE);
        }

        // A new formatter is built on each bind. It uses the default locale for day and month
        // names and the device's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String displayDate = simpleDateFormat.format(message.getCreatedAt());
        holder.timeText.setText(displayDate);

        // If this is us, show the status
        if (message.isReceived()) {
            // Received rows hide the status and skip the retry button handling below.
            holder.statusText.setVisibility(View.INVISIBLE);
        } else {
            String state = message.getState();
            if (TextUtils.isEmpty(state)) {
                holder.statusText.setVisibility(View.INVISIBLE);
            } else {
                // Mapping: "delivered" or "sent" gives "Delivered" in green, "failed" or
                // "undelivered" gives "Not Delivered" in red, and "pending" gives "Sending..." in
                // gray. Any other non-empty state changes neither text nor color before the view
                // is made visible.
                if (state.equals("delivered") || state.equals("sent")) {
                    holder.statusText.setText("Delivered");
                } else if (state.equals("failed") || state.equals("undelivered")) {
                    holder.statusText.setText("Not Delivered");
                } else if (state.equals("pending")) {
                    holder.statusText.setText("Sending...");
                }
                if (state.equalsIgnoreCase("delivered") || state.equals("sent")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.green_black_dark));
                } else if (state.equalsIgnoreCase("failed") || state.equalsIgnoreCase("undelivered")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.red_alert_dark));
                } else if (state.equals("pending")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.dark_gray));
                }
                holder.statusText.setVisibility(View.VISIBLE);
            }

            if (holder.retryButton != null) {
                // The retry button shows only for sent messages whose state is failed or
                // undelivered, in any letter case. It is hidden otherwise, so a recycled row does
                // not keep it.
                if (!TextUtils.isEmpty(state) && (state.equalsIgnoreCase("failed") || state.equalsIgnoreCase("undelivered"))) {
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Dialog indexes: 0 resends, 1 deletes, and 2 (Cancel) matches neither
                            // branch below, so the dialog just closes.
                            final CharSequence[] items = {"Resend", "Delete", "Cancel"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("This message did not send, please choose an action below.");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The adapter's context must be a ConvosActivity, or this cast
                                    // throws when an option is chosen.
                                    ConvosActivity activity = (ConvosActivity) context;

                                    if (which == 0) {
                                        activity.sendMessage(message);
                                    } else if (which == 1) {
                                        activity.deleteMessage(message);
                                    }
                                }
                            });
                            builder.show();
                        }
                    });
                } else {
                    holder.retryButton.setVisibility(View.GONE);
                }
            }
        }

        return v;
    }

    /**
     * Writes the bitmap as a PNG into the Pictures directory on external storage, then asks the
     * media scanner to index the file. Without write permission it requests the permission with
     * request code 3 and returns without saving, so the user must choose Save again after granting
     * it.
     */
    private void saveImage(Context context, String msisdn, Date timestamp, Bitmap bitmap) {

        // Check permissions for writing to external storage
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Uses the adapter's own context, which must be an Activity, rather than the context
            // parameter passed in.
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }

        Random rand = new Random();
        String extension = "png";
        // The name is the address without '+', the creation time in milliseconds and a random
        // number from 0 to 9999. For example, "+100" at time 5000 with random 42 gives
        // "100-5000-42.png".
        String filenameOnly = String.format(Locale.US, "%s-%d-%d.%s", msisdn.replace("+", ""), timestamp.getTime(), rand.nextInt(10000), extension);

        String path = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES;
        File dir = new File(path);
        File file = new File(path, filenameOnly);
        // mkdirs is tried only when the directory is missing. If it fails, a toast is shown and
        // nothing is written.
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(context, "Unable to create directory, please contact support@mail.example", Toast.LENGTH_SHORT).show();
            return;
        }
        // A name clash with an existing file replaces that file.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {

            // PNG is lossless, so the quality value 90 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.flush();
            // Syncs the data to storage before the scanner is asked to read the file.
            // try-with-resources would close the stream anyway.
            out.getFD().sync();
            out.close();

            // get the file path
            String filePath = file.getAbsolutePath();

            // save to mediastore so it appears in gallery
            MediaScannerConnection.scanFile(context,
                    new String[] { filePath }, new String[] { null },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            Toast.makeText(context, "Saved photo to Pictures album", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Any IOException from opening or writing the file is recorded in Crashlytics,
            // printed, and reported to the user by a toast.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Toast.makeText(context, "Unable to save image, please contact support@mail.example", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created once per inflated row. imageViews holds ten views, in the same order they were added
     * to imageContainer, followed there by progressBar.
     */
    static class MessageViewHolder {
        LinearLayout imageContainer;
        TextView timeText;
        TextView statusText;
        TextView bodyText;
        ImageButton retryButton;
        ProgressBar progressBar;
        ImageView[] imageViews;
    }

}
