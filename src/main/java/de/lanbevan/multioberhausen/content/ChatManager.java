/*
 * Chat entries stored at one database reference are shown in a RecyclerView, and entries are
 * written to or removed from that reference. bindAdapter builds a ChatAdapter that registers a
 * child listener on the reference, keeps parallel key and comment lists in arrival order, and
 * shows them newest first by mirroring positions. unbind detaches that listener, and bindAdapter
 * calls it itself if an older adapter is still bound. A tap on a card's edit button, delete button
 * or body is traced back to the Comment stored as the card's tag and passed to the caller's
 * ChatItemListener along with the tapped view's id.
 */
package de.lanbevan.multioberhausen.content;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.e_2;

import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    public interface ChatItemListener {
        /**
         * id is the id of the tapped view, so a single listener can tell edit, delete and body
         * taps apart.
         */
        void onItemClicked(Comment comment, int id);
    }

    private static class ChatViewHolder extends RecyclerView.ViewHolder {
        View root;
        View innerConstraints;
        TextView userView;
        TextView textView;
        TextView dateView;
        FloatingActionButton editFab;
        FloatingActionButton deleteFab;
        CardView card;
        /**
         * Static, so every holder shares it. It is taken from the first card whose background
         * color is nonzero and is used for comments whose color is 0.
         */
        static int defaultCardColor = 0;

        ChatViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            innerConstraints = itemView.findViewById(R.id.chatCardInnerConstraints);
            userView = itemView.findViewById(R.id.chatCardUser);
            textView = itemView.findViewById(R.id.chatCardText);
            dateView = itemView.findViewById(R.id.chatCardDate);
            editFab = itemView.findViewById(R.id.chatCardEditFab);
            deleteFab = itemView.findViewById(R.id.chatCardDeleteFab);
            card = itemView.findViewById(R.id.chatCardView);
            if(defaultCardColor == 0)
                defaultCardColor = card.getCardBackgroundColor().getDefaultColor();
        }

        public void bind(Comment comment, View.OnClickListener listener) {
            // The adapter's click listener climbs the view tree to this tag, so the tag must be
            // set before any click arrives.
            root.setTag(comment);
            userView.setText(comment.getAuthor());
            textView.setText(comment.getText());
            dateView.setText(DateUtils.getRelativeTimeSpanString(dateView.getContext(), comment.getTimestamp()));

            // A comment color of 0 means none is set, so the shared default is put back; this
            // matters because holders are reused for other comments.
            card.setCardBackgroundColor(comment.getColorInt() != 0 ? comment.getColorInt() : defaultCardColor);

            // Edit and delete are shown when isSignedIn() is true, or when a user is signed in and
            // the comment's uid equals that user's id.
            if(BackendManager.getInstance().isSignedIn() || (BackendManager.getInstance().getAuth().a() != null && BackendManager.getInstance().getAuth().a().a().equals(comment.getUid()))) {
                editFab.setVisibility(View.VISIBLE);
                deleteFab.setVisibility(View.VISIBLE);
            }
            else {
                editFab.setVisibility(View.GONE);
                deleteFab.setVisibility(View.GONE);
            }

            // All three views share one listener; the item listener tells them apart by view id.
            editFab.setOnClickListener(listener);
            deleteFab.setOnClickListener(listener);
            innerConstraints.setOnClickListener(listener);
        }
    }

    private static class ChatAdapter extends RecyclerView.Adapter {
        private String TAG = "ChatRecyclerAdapter";
        private Context context;
        private com.google.firebase.a.a_2 childListener;
        private e_2 database;
        /**
         * keys and messages are parallel lists: keys[i] is the snapshot key of messages[i], in
         * arrival order. Adds and removals touch both lists at the same index.
         */
        private List<String> keys = new ArrayList<>();
        private List<Comment> messages = new ArrayList<>();
        private View.OnClickListener clickListener;
        public ChatAdapter(final Context context, e_2 rootRef, final ChatItemListener listener) {
            this.context = context;
            this.database = rootRef;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without an item listener, taps are ignored.
                    if (listener == null) return;

                    // walk up to the view that carries the comment
                    View tagged = view;
                    // Climbs the tree until it finds the first view with a tag, which is the card
                    // root set by bind.
                    while(tagged.getTag() == null)
                        tagged = (View) tagged.getParent();

                    listener.onItemClicked((Comment) tagged.getTag(), view.getId());
                }
            };

            // Create child event listener
            childListener = new com.google.firebase.a.a_2() {
                // child added
                @Override
                public void a(b_2 dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildAdded:" + dataSnapshot.b());
                    Comment comment;
                    try {
                         // A snapshot that fails to convert is dropped and its key is never
                         // recorded, so later change or remove events for it end in the
                         // unknown_child warnings.
                         comment = dataSnapshot.a(Comment.class).setKey(dataSnapshot.b());
                    }
                    catch(Exception ignore) { return; }

                    // A new comment has been added, add it to the displayed list
                    keys.add(dataSnapshot.b());
                    // Appended at the end of the list, which bindCard shows at position 0,
                    // so position 0 is the one announced.
                    messages.add(comment);

                    // Update RecyclerView
                    ChatAdapter.this.notifyItemInserted(0);
                }

                // child changed
                @Override
                public void b(b_2 dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildChanged:" + dataSnapshot.b());
                    Comment comment;
                    try {
                        comment = dataSnapshot.a(Comment.class).setKey(dataSnapshot.b());
                    }
                    catch(Exception ignore) { return; }

                    // A comment has changed, use the key to determine if we are displaying this
                    // comment and if so replace it.
                    String commentKey = dataSnapshot.b();

                    int index = keys.indexOf(commentKey);
                    // The display position mirrors the list index: with 5 messages, index 1 is
                    // shown at position 5 - 1 - 1 = 3.
                    if(index > -1) {
                        // Replace with the new data
                        messages.set(index, comment);

                        // Update the RecyclerView
                        ChatAdapter.this.notifyItemChanged(messages.size() - 1 - index);
                    } else {
                        Log.w(TAG, "onChildChanged:unknown_child:" + commentKey);
                    }
                }

                // child removed
                @Override
                public void a(b_2 dataSnapshot) {
                    Log.d(TAG, "onChildRemoved:" + dataSnapshot.b());

                    // A comment has been removed, use the key to determine if we are displaying this
                    // comment and if so remove it.
                    String commentKey = dataSnapshot.b();

                    int index = keys.indexOf(commentKey);
                    if(index > -1) {
                        // Remove data from the list
                        keys.remove(index);
                        // The size is read after the removal, so size - index equals the old
                        // position. With 5 messages and index 1, the list drops to 4, and position
                        // 4 - 1 = 3 is removed, the position bindCard had used.
                        messages.remove(index);
                        // Update the RecyclerView
                        ChatAdapter.this.notifyItemRemoved(messages.size() - index);
                    } else {
                        Log.w(TAG, "onChildRemoved:unknown_child:" + commentKey);
                    }
                }

                // child moved
                @Override
                public void c(b_2 dataSnapshot, String previousChildName) {
                    // Moves are only logged; the lists stay in arrival order.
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
            // The listener is attached at construction, so each new adapter starts with empty
            // lists that fill through the callbacks above.
            database.a(childListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCard(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((ChatViewHolder) holder, position);
        }

        public ChatViewHolder createCard(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);

            //inflate the item Layout
            View v = inflater.inflate(R.layout.recycler_card_chat, parent, false);

            return new ChatViewHolder(v);
        }

        public void bindCard(ChatViewHolder holder, int position) {
            // Position p shows messages[size - 1 - p], so the newest arrival is at the top; with 3
            // messages, position 0 shows index 2.
            holder.bind(messages.get(messages.size() - 1 - position), clickListener); // 0 is top
        }

        // item count
        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Removes the child listener from the same reference it was added to; the lists are left
         * as they are.
         */
        public void detachListener() {
            if (childListener != null) {
                database.b(childListener);
            }
        }
    }

    private e_2 database;
    private ChatAdapter adapter;

    public ChatManager(e_2 db) {
        this.database = db;
    }

    /**
     * Comments that came through the adapter carry their snapshot key from setKey, so saving one
     * of them writes back to its own entry.
     */
    public void saveMessage(Comment message, e_2.a_2 listener) {
        // if key exists overwrite, otherwise create new
        if(message.getKey() == null)
            database.a().a(message, listener);
        else database.a(message.getKey()).a(message, listener);
    }

    /**
     * key is normally the key carried by a displayed comment; listener is handed to the call on
     * that key's reference.
     */
    public void removeMessage(String key, e_2.a_2 listener) {
        database.a(key).a(listener);
    }

    /**
     * Each call builds a new adapter. Any adapter still bound is detached first, so only one child
     * listener from this manager is attached at a time.
     */
    public void bindAdapter(RecyclerView recycler, final ChatItemListener itemListener) {
        if(adapter != null) {
            Log.e("ChatManager", "Only one adapter can be bound at one time, and the existing one was never unbound");
            Log.w("ChatManager", "Destroying listeners and throwing away existing adapter, best case its collected, worst case its recycler becomes stale");
            unbind();
        }

        this.adapter = new ChatAdapter(recycler.getContext(), database, itemListener);

        DisplayMetrics metrics = recycler.getResources().getDisplayMetrics();
        float widthPx = metrics.widthPixels;
        float scaleFactor = metrics.density;
        float widthDp = widthPx / scaleFactor;
        // The cast applies to widthDp before the integer division, and at least one column is
        // kept. For example, 1080 px at density 3.0 is 360 dp and gives 1 column; 1920 px at
        // density 2.0 is 960 dp and gives 3.
        int spanCount = Math.max(1, (int) widthDp/300);

        recycler.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recycler.setAdapter(this.adapter);
    }

    /**
     * Does nothing when no adapter is bound. The RecyclerView keeps the detached adapter until it
     * is given another one.
     */
    public void unbind() {
        if(adapter != null) {
            adapter.detachListener();
            adapter = null;
        }
    }
}
