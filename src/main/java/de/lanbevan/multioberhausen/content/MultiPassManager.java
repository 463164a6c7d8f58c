/*
 * Shows Place entries from dbRef as a grid of cards in a RecyclerView and keeps a per-place
 * visited flag. bind opens the SharedPreferences file that holds the flags and creates a
 * PassRecyclerAdapter. That adapter's constructor registers a listener on dbRef, which appends,
 * replaces or removes places as its callbacks arrive; unbind detaches the listener again. Each
 * CardViewHolder draws its card from one Place and listens to the same preferences, so its badge
 * follows markVisited. Because prefs is assigned only in bind, bind must run before markVisited or
 * isVisited.
 */
package de.lanbevan.multioberhausen.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.google.firebase.a.c_2;
import com.google.firebase.a.e_2;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.model.Place;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class MultiPassManager {

    /**
     * Serves three roles: the source the adapter listens to, the base for the tracking writes in
     * markVisited, and, through its e() value, part of the preferences file name.
     */
    private e_2 dbRef;
    /**
     * At most one adapter is held. bind replaces it, and unbind releases and clears it.
     */
    private PassRecyclerAdapter adapter;
    /**
     * Assigned only in bind. The adapter and every holder reach the same object through a
     * WeakReference, while this field holds a strong one.
     */
    private SharedPreferences prefs;

    /**
     * Called with the Place tagged on the tapped card and the id of the view that received the
     * click, which for these cards is the touch target.
     */
    public interface ItemClickListener {
        void onItemClick(Place place, int id);
    }

    public MultiPassManager(e_2 dbRef) {
        this.dbRef = dbRef;
    }

    public void markVisited(String placeKey, boolean visited)
    {
        // When getAuth().a() yields null, nothing is written, neither locally nor remotely.
        if (BackendManager.getInstance().getAuth().a() == null)
            return;

        // The local flag is written before the remote one. apply() notifies registered listeners,
        // so every bound card showing this key updates its badge right away.
        prefs.edit().putBoolean(placeKey, visited).apply();
        // The remote location is chained from dbRef.c() through three names: dbRef.e() +
        // "-tracking", the place key, and the value of getAuth().a().a().
        e_2 ref = dbRef.c().a(dbRef.e() + "-tracking")
                                 .a(placeKey)
                                 .a(BackendManager.getInstance().getAuth().a().a());

        // true is stored with a(true, null). Clearing the flag calls b() instead of writing false.
        if (visited)
            ref.a(true, null);
        else
            ref.b();
    }

    public boolean isVisited(String placeKey)
    {
        // Reads only the local preference, so a flag that was never set on this device counts as
        // false.
        return prefs.getBoolean(placeKey, false);
    }

    public void bind(RecyclerView recyclerView, ItemClickListener clickListener)
    {
        // A second bind without unbind first releases the old adapter, so its listener stops
        // changing lists that nothing displays.
        if (adapter != null) {
            Log.e("MultiPassManager",
                    "Only one adapter can be bound at one time, and the existing one was never unbound");
            Log.w("MultiPassManager",
                  "Destroying listeners and throwing away existing adapter, best case its collected, worst case its recycler becomes stale");
            unbind();
        }

        // The file name is derived from dbRef.e(), so each distinct dbRef value keeps its own set
        // of visited flags.
        prefs = recyclerView.getContext().getSharedPreferences(dbRef.e() + "_visited", Context.MODE_PRIVATE);
        // The constructor registers the database listener at once, so items may start arriving
        // before the adapter is attached below.
        adapter = new PassRecyclerAdapter(recyclerView.getContext(), dbRef, clickListener, prefs);

        DisplayMetrics dm     = recyclerView.getResources().getDisplayMetrics();
        // One column per full 300 dp of width, and at least one. For example, 1080 px at density
        // 3.0 is 360 dp and gives 1 column, while 1200 dp gives 4.
        int            dpWidth = (int) ((dm.widthPixels / dm.density)); // in dp
        int            numCols = Math.max(1, dpWidth / 300);

        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), numCols));
        recyclerView.setAdapter(adapter);
    }

    public void unbind()
    {
        // With no adapter bound this does nothing, so repeated calls are harmless.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Keeps keys and items as parallel lists in arrival order and shows them reversed, so the last
     * entry received appears at position 0. Every notify call converts a list index i into the
     * adapter position size - 1 - i.
     */
    private static class PassRecyclerAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private String logTag = "MPassRecyclerAdapter";

        private e_2              dbRef;
        private com.google.firebase.a.a_2 childListener;
        private List<String>              keys  = new ArrayList<>();
        private List<Place>               items = new ArrayList<>();
        private View.OnClickListener      clickListener;
        private Context                   context;

        /**
         * Shared with every holder this adapter creates. The strong reference lives in
         * MultiPassManager.prefs.
         */
        WeakReference<SharedPreferences> prefsRef;


        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createCard(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position)
        {
            bindCard(holder, position);
        }

        public PassRecyclerAdapter(Context context, e_2 dbRef, final ItemClickListener clickListener, SharedPreferences prefs) {
            this.context = context;
            this.dbRef = dbRef;

            this.prefsRef = new WeakReference<>(prefs);

            // One listener instance serves all cards. It finds the Place by walking up from the
            // clicked view to the nearest ancestor with a tag, which is the card view set in
            // CardViewHolder.bind.
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null ItemClickListener turns every click into a no-op.
                    if (clickListener == null)
                        return;

                    View obj = v;
                    while (obj.getTag() == null)
                        obj = (View) obj.getParent();

                    clickListener.onItemClick((Place) obj.getTag(), v.getId());
                }
            };

            childListener = new com.google.firebase.a.a_2() {
                @Override
                public void a(com.google.firebase.a.b_2 dataSnapshot, String previousChildName) {
                    Log.d(logTag, "onChildAdded:" + dataSnapshot.b());

                    Place place = null;
                    try {
                        place = dataSnapshot.a(Place.class).setKey(dataSnapshot.b());
                    } catch (Exception e) {
                        return;
                    }

                    keys.add(dataSnapshot.b());
                    items.add(place);
                    // A new item always lands at the end of items, which is position 0 in the
                    // reversed display.
                    notifyItemInserted(0);
                }

                @Override
                public void b(com.google.firebase.a.b_2 dataSnapshot, String previousChildName) {
                    Log.d(logTag, "onChildChanged:" + dataSnapshot.b());
                    Place newPlace = null;
                    try {
                        newPlace = dataSnapshot.a(Place.class).setKey(dataSnapshot.b());
                    } catch (Exception e) {
                        return;
                    }

                    String placeKey = dataSnapshot.b();

                    // Example: with 5 items and the key at index 1, the changed position is 5 - 1
                    // - 1 = 3.
                    int placeIndex = keys.indexOf(placeKey);
                    if (placeIndex > -1) {
                        // Replace with the new data
                        items.set(placeIndex, newPlace);

                        // Update the RecyclerView
                        notifyItemChanged(items.size() - 1 - placeIndex);

                    } else {
                        Log.w(logTag, "onChildChanged:unknown_child:" + placeKey);
                    }
                }

                @Override
                public void a(com.google.firebase.a.b_2 dataSnapshot) {
                    Log.d(logTag, "onChildRemoved:" + dataSnapshot.b());

                    // An entry was removed, use the key to determine if we are displaying it
                    // and if so remove it.
                    String placeKey = dataSnapshot.b();

                    int placeIndex = keys.indexOf(placeKey);
                    if (placeIndex > -1) {
                        // Remove data from the list
                        keys.remove(placeIndex);
                        items.remove(placeIndex);

                        // Update the RecyclerView
                        notifyItemRemoved(items.size() - placeIndex);

                    } else {
                        Log.w(logTag, "onChildRemoved:unknown_child:" + placeKey);
                    }
                }

                @Override
                public void c(com.google.firebase.a.b_2 dataSnapshot, String previousChildName) {
                    // Moves are only logged; the list order is left unchanged.
                    Log.d(logTag, "onChildMoved:" + dataSnapshot.b());
                }

                @Override
                public void a(c_2 databaseError) {
                    Log.w(logTag, "postComments:onCancelled", databaseError.b());
                }
            };
            // Paired with release(), which removes this same listener.
            dbRef.a(childListener);
        }

        public CardViewHolder createCard(ViewGroup parent, int viewType)
        {
            LayoutInflater        inf  = LayoutInflater.from(context);
            View                  card = inf.inflate(R.layout.recycler_card_multipass, parent, false);

            // Every card shares this adapter's single click listener and its preferences
            // reference.
            return new CardViewHolder(card, clickListener, prefsRef);
        }

        public void bindCard(CardViewHolder holder, int position) {
            // Example: with 3 items, position 0 binds items[2], the most recently appended place.
            holder.bind(items.get(items.size() - 1 - position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void release() {
            // Only detaches the listener; the lists and any bound views are left as they are.
            if (childListener != null)
                dbRef.b(childListener);
        }
    }

    private static class CardViewHolder extends RecyclerView.ViewHolder implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static Pattern mapsCoordPattern = Pattern.compile("(?:google\\.(?:de|com)\\/maps\\/[^@]+@)([\\d\\.]+,[\\d\\.]+)", Pattern.CASE_INSENSITIVE);
        /**
         * A single Matcher shared by every holder. Each bind resets it with its own location
         * before calling find().
         */
        private static Matcher mapsCoordMatcher = mapsCoordPattern.matcher("");
        /**
         * Loaded on first use and then shared by all holders.
         */
        private static Drawable placeholder;

        private TextView  titleView;
        private ImageView heroView;
        private ImageView logoView;
        private ImageView beenThereView;
        private View      cardView;
        private View      touchTarget;

        private WeakReference<SharedPreferences> prefsRef;

        private Drawable getPlaceholder(Resources res)
        {
            if (placeholder == null)
                placeholder = res.getDrawable(R.drawable.generic_background);
            return placeholder;
        }

        CardViewHolder(View v, View.OnClickListener clickListener, WeakReference<SharedPreferences> prefsRef) {
            super(v);
            this.prefsRef = prefsRef;
            cardView = v;
            titleView = v.findViewById(R.id.cardTitle);
            logoView = v.findViewById(R.id.cardLogo);
            heroView = v.findViewById(R.id.cardHero);
            beenThereView = v.findViewById(R.id.cardBeenthere);
            touchTarget = v.findViewById(R.id.touchTarget);
            // Only the touch target receives clicks, so the ItemClickListener gets its id.
            touchTarget.setOnClickListener(clickListener);
        }

        public void bind(Place place) {
            // The tag is the link used both by the click listener and by onSharedPreferenceChanged
            // to find this card's place.
            cardView.setTag(place);
            titleView.setText(place.getTitleForLocale(MultiApplication.getInstance().getLocale()));

            if (place.getImage() != null) {
                logoView.setVisibility(View.VISIBLE);
                Picasso.with(logoView.getContext())
                 .load(place.getImage())
                 .placeholder(getPlaceholder(logoView.getResources()))
                 .fit()
                 .centerInside()
                 .into(logoView);
            } else {
                // Without an image the logo is removed from layout, and the map below is centered
                // without an offset.
                logoView.setVisibility(View.GONE);
            }

            if (place.getLocation() != null) {
                mapsCoordMatcher.reset(place.getLocation());
                if (mapsCoordMatcher.find()) {
                    String mapsCoords = mapsCoordMatcher.group(1);
                    // The offset acts on the longitude only, the number after the comma, whose
                    // decimals are the digits after the last dot.
                    int dotIndex = mapsCoords.lastIndexOf('.') + 1;
                    String mapsDecimals = mapsCoords.substring(dotIndex);

                    // shift the map center when the logo covers part of the card
                    String offsetCoords;
                    if (place.getImage() != null)
                        offsetCoords = mapsCoords.substring(0, mapsCoords.indexOf(',') + 1) + new BigDecimal(mapsCoords.substring(mapsCoords.indexOf(',') + 1)).subtract(BigDecimal.valueOf((int) (Math.pow(10, mapsDecimals.length() - 2) * 1.5), mapsDecimals.length())).toPlainString();
                    else
                        offsetCoords = mapsCoords;
                    // The center uses the shifted coordinates, while the marker keeps the
                    // unshifted group 1. Both read the shared matcher before any other bind can
                    // reset it.
                    Picasso.with(heroView.getContext())
                     .load("http://maps.googleapis.com/maps/api/staticmap?" +
                             "zoom=13" +
                             "&scale=2" +
                             "&size=400x300" +
                             "&maptype=roadmap" +
                             "&format=png" +
                             "&key=YOUR_MAPS_API_KEY" +
                             "&center=" + offsetCoords +
                             "&markers=color:red%7C" + mapsCoordMatcher.group(1))
                       .placeholder(getPlaceholder(heroView.getResources()))
                       .into(heroView);
                } else {
                    // A location without a recognisable maps coordinate falls back to the same
                    // generic background as a missing location.
                    heroView.setImageResource(R.drawable.generic_background);
                }
            } else {
                heroView.setImageResource(R.drawable.generic_background);
            }

            // Registering runs on every bind. A recycled holder keeps a single registration, and
            // onSharedPreferenceChanged checks the current tag, so it reacts only to its present
            // place.
            if (prefsRef.get() != null) {
                beenThereView.setVisibility(prefsRef.get().getBoolean(place.getKey(), false) ? View.VISIBLE : View.GONE);
                prefsRef.get().registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // A change to another place's key, or one arriving before any bind, leaves the badge
            // as it is.
            if (cardView.getTag() != null && key.equals(((Place) cardView.getTag()).getKey())) {
                beenThereView.setVisibility(sharedPreferences.getBoolean(key, false) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
