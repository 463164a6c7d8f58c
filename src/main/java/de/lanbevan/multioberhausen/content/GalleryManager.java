/*
 * The images of one gallery are shown in a staggered grid, and the caller can step from one image
 * to a neighbour. bindAdapter works out the column count and thumbWidth from the screen width,
 * then builds a GalleryAdapter that registers a child listener on rootRef.a("images") and keeps
 * parallel key and image lists in arrival order, shown in that same order. Each holder sizes its
 * image from thumbWidth when it is created, so thumbWidth has to be set before the RecyclerView
 * asks for holders. unbind detaches the listener and tells BackendManager to drop its cached
 * gallery, so the next request builds a new manager.
 */
package de.lanbevan.multioberhausen.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.e_2;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.model.GalleryImage;

import java.util.ArrayList;
import java.util.List;

public class GalleryManager {
    /**
     * id is the id of the tapped view, which for these cards is the touch target.
     */
    public interface GalleryItemListener {
        void onItemClick(GalleryImage image, int id);
    }
    /**
     * Thumbnail width in pixels, static and shared by all holders. It is 200 until the first
     * bindAdapter call, then the screen width divided by the column count.
     */
    private static int thumbWidth = 200;

    private static class GalleryViewHolder extends RecyclerView.ViewHolder {
        View root;
        View touchTarget;
        TextView captionView;
        TextView dateView;
        ImageView imageView;

        /**
         * Created once from the first holder's resources, then shared by every holder and every
         * load.
         */
        private static Drawable placeholder = null;
        private Drawable getPlaceholder(Resources resources) {
            if (placeholder == null)
                placeholder = new ColorDrawable(resources.getColor(R.color.colorPrimaryDark));
            return placeholder;
        }

        GalleryViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            touchTarget = itemView.findViewById(R.id.galleryTouchTarget);
            captionView = itemView.findViewById(R.id.galleryCaption);
            dateView = itemView.findViewById(R.id.galleryDate);
            imageView = itemView.findViewById(R.id.galleryImage);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The height is 1.33 times thumbWidth, cut to an int: 540 gives 718 px. A holder keeps
            // the height it was built with, even if a later bindAdapter changes thumbWidth.
            layoutParams.height = (int) (thumbWidth * 1.33);
            imageView.invalidate();
        }

        public void bind(GalleryImage image, View.OnClickListener listener) {
            root.setTag(image);

            String caption = image.getCaptionForLocale(MultiApplication.getInstance().getLocale());
            // A null or empty caption hides the view, so a reused holder does not show the
            // previous image's caption.
            if (caption != null && !"".equals(caption)) {
                captionView.setText(caption);
                captionView.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
            }

            // A date of 0 is treated as no date and hides the view.
            if (image.getDate() != 0) {
                dateView.setText(DateUtils.getRelativeTimeSpanString(dateView.getContext(), image.getDate()));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }

            // The placeholder shows while the image loads; fit and centerCrop scale the image to
            // the view size that the constructor set from thumbWidth.
            Picasso.with(imageView.getContext())
                .load(image.getUrl())
                .placeholder(getPlaceholder(imageView.getResources()))
                .fit()
                .centerCrop()
                .into(imageView);
            // Only touchTarget gets the listener, so in this holder the id passed on is always the
            // touch target's id.
            touchTarget.setOnClickListener(listener);
        }
    }

    private static class GalleryAdapter extends RecyclerView.Adapter {
        private String TAG = "GalleryRecyclerAdapter";
        private Context context;
        private com.google.firebase.a.a_2 childListener;
        private e_2 database;
        private List<String> keys = new ArrayList<>();
        private List<GalleryImage> images = new ArrayList<>();
        private View.OnClickListener clickListener;
        public GalleryAdapter(final Context context, e_2 rootRef, final GalleryItemListener listener) {
            this.context = context;
            // The adapter reads from rootRef.a("images"), not from rootRef itself; detachListener
            // removes the listener from this same reference.
            this.database = rootRef.a("images");
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) return;

                    // walk up to the view that carries the image
                    View tagged = view;
                    while(tagged.getTag() == null)
                        tagged = (View) tagged.getParent();

                    listener.onItemClick((GalleryImage) tagged.getTag(), view.getId());
                }
            };

            // Create child event listener
            childListener = new com.google.firebase.a.a_2() {
                // child added
                @Override
                public void a(b_2 dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildAdded:" + dataSnapshot.b());
                    GalleryImage image;
                    try {
                        // Unlike chat comments, images get no key set on them. A snapshot that
                        // fails to convert is dropped and its key is never recorded.
                        image = dataSnapshot.a(GalleryImage.class);
                    }
                    catch(Exception ignore) { return; }

                    // A new image has been added, add it to the displayed list
                    keys.add(dataSnapshot.b());
                    // Positions equal list indexes here, so the new image is announced at the end
                    // of the list.
                    images.add(image);

                    // Update RecyclerView
                    GalleryAdapter.this.notifyItemInserted(images.size() - 1);
                }

                // child changed
                @Override
                public void b(b_2 dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildChanged:" + dataSnapshot.b());
                    GalleryImage image;
                    try {
                        image = dataSnapshot.a(GalleryImage.class);
                    }
                    catch(Exception ignore) { return; }

                    // An image has changed, use the key to determine if we are displaying this
                    // image and if so replace it.
                    String imageKey = dataSnapshot.b();

                    int index = keys.indexOf(imageKey);
                    // No mirroring as in ChatManager: the list index is also the display position.
                    if(index > -1) {
                        // Replace with the new data
                        images.set(index, image);

                        // Update the RecyclerView
                        GalleryAdapter.this.notifyItemChanged(index);
                    } else {
                        Log.w(TAG, "onChildChanged:unknown_child:" + imageKey);
                    }
                }

                // child removed
                @Override
                public void a(b_2 dataSnapshot) {
                    Log.d(TAG, "onChildRemoved:" + dataSnapshot.b());

                    // An image has been removed, use the key to determine if we are displaying this
                    // image and if so remove it.
                    String imageKey = dataSnapshot.b();

                    int index = keys.indexOf(imageKey);
                    if(index > -1) {
                        // Remove data from the list
                        keys.remove(index);
                        // keys and images shrink together, so the indexes stay aligned.
                        images.remove(index);
                        // Update the RecyclerView
                        GalleryAdapter.this.notifyItemRemoved(index);
                    } else {
                        Log.w(TAG, "onChildRemoved:unknown_child:" + imageKey);
                    }
                }

                // child moved
                @Override
                public void c(b_2 dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildMoved:" + dataSnapshot.b());
                }

                // cancelled
                @Override
                public void a(c_2 databaseError) {
                    // Only logs and shows a toast; the lists keep their current contents.
                    Log.w(TAG, "postComments:onCancelled", databaseError.b());
                    Toast.makeText(context, "Failed to load comments.",
                            Toast.LENGTH_SHORT).show();
                }
            };
            database.a(childListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCard(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((GalleryViewHolder) holder, position);
        }

        public GalleryViewHolder createCard(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);

            //inflate the item Layout
            View v = inflater.inflate(R.layout.recycler_card_gallery, parent, false);

            return new GalleryViewHolder(v);
        }

        public void bindCard(GalleryViewHolder holder, int position) {
            // The position is used directly as the list index, so the earliest arrival is at the
            // top.
            holder.bind(images.get(position), clickListener); // 0 is top
        }

        // item count
        @Override
        public int getItemCount() {
            return images.size();
        }

        public void detachListener() {
            if (childListener != null) {
                database.b(childListener);
            }
        }

        /**
         * Wraps around the ends. With 5 images, index 4 with offset 1 gives 5, which goes to 0,
         * and index 0 with offset -1 gives -1, which becomes 4. Any index past the end goes to 0,
         * and a negative one has the size added once. The image is found through GalleryImage's
         * equals; one that is not in the list, or an empty list, gives null.
         */
        public GalleryImage getAdjacentImage(GalleryImage image, int offset) {
            int index = images.indexOf(image);
            if (index != -1) {
                index += offset;
                if (index >= images.size()) index = 0;
                if (index < 0) index += images.size();
                return images.get(index);
            }
            return null;
        }
    }

    private e_2 database;
    private GalleryAdapter adapter;

    public GalleryManager(e_2 db) {
        this.database = db;
    }


    public void bindAdapter(RecyclerView recycler, final GalleryItemListener itemListener) {
        if(adapter != null) {
            Log.e("GalleryManager", "Only one adapter can be bound at one time, and the existing one was never unbound");
            Log.w("GalleryManager", "Destroying listeners and throwing away existing adapter, best case its collected, worst case its recycler becomes stale");
            unbind();
        }

        this.adapter = new GalleryAdapter(recycler.getContext(), database, itemListener);

        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        DisplayMetrics metrics = recycler.getResources().getDisplayMetrics();

        float widthDp = metrics.widthPixels / metrics.density;
        // Columns are 200 dp wide, with at least one. For example, 1080 px at density 2.625 is
        // about 411 dp, which gives 2 columns and a thumbWidth of 540 px.
        int spanCount = Math.max(1, (int) widthDp/ 200);
        // Pixels per column, for example 1080 / 2 = 540. This is set before setAdapter below, so
        // the holders that adapter creates are built with it.
        thumbWidth = metrics.widthPixels/spanCount;
        recycler.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recycler.setAdapter(this.adapter);
    }

    /**
     * Returns null when no adapter is bound, which is the case before bindAdapter and after
     * unbind.
     */
    public GalleryImage getAdjacentImage(GalleryImage image, int offset) {
        return adapter != null ? adapter.getAdjacentImage(image, offset) : null;
    }

    public void unbind() {
        if(adapter != null) {
            adapter.detachListener();
            adapter = null;
        }
        // Runs even when no adapter was bound, so the next getGalleryManager call always builds a
        // fresh manager.
        BackendManager.getInstance().clearGallery();
    }
}
