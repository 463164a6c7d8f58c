/*
 * Binds the backend's multipass list to the fragment's root view once sign-in succeeds, and shows
 * the details of a tapped place in the activity's bottom sheet. setupBottomSheet stores the sheet
 * and its behavior and calls setupSheet, which builds the sheet views, a shared click listener and
 * a state callback, each only once. A tap calls showPoi, which hides the sheet, fills the views
 * when the hidden state is reached and then collapses the sheet to show them. The handoff between
 * the two steps goes through a one-shot PoiShownListener parked in the callback.
 */
package de.lanbevan.multioberhausen.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.legacy.widget.Space;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.content.MultiPassManager;
import de.lanbevan.multioberhausen.model.Link;
import de.lanbevan.multioberhausen.model.Place;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultipassFragment extends Fragment implements MainActivity.FabBottomSheetHost {
    /**
     * The place whose details are currently in the sheet. It is set only when the views are
     * filled, and it is read by the click listener and by showPoi to spot a repeated tap on the
     * same place.
     */
    private Place poi = null;
    private NestedScrollView bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetCallbackBase sheetCallback;
    /**
     * Null until setupSheet inflates the sheet layout; later calls reuse the same views and the
     * fields looked up from them.
     */
    private LinearLayout sheetContent = null;
    private TextView titleView;
    private TextView bodyView;
    private LinearLayout transitLayout;
    private ImageView sheetLogoView;
    private TextView beenThereButton;
    private TextView locationButton;
    private TextView homepageButton;
    private ImageView mapView;


    private Pattern coordsPattern = Pattern.compile("(?:google\\.(?:de|com)\\/maps\\/[^@]+@)([\\d\\.]+,[\\d\\.]+)", Pattern.CASE_INSENSITIVE);
    /**
     * A single matcher is reused through reset() for each place shown.
     */
    private Matcher coordsMatcher = coordsPattern.matcher("");


    /**
     * Built once in setupSheet and shared by the sheet's buttons and every transit stop button; it
     * picks the action by view id.
     */
    private View.OnClickListener clickListener = null;

    /**
     * Lets showPoi give the callback that is registered on the behavior a listener for the next
     * state change.
     */
    abstract class BottomSheetCallbackBase extends BottomSheetBehavior.BottomSheetCallback {
        public abstract void setPendingListener(PoiShownListener listener);
    }


    interface PoiShownListener {
        void onStateChanged(int newState);
    }

    public static MultipassFragment newInstance() {
        MultipassFragment fragment = new MultipassFragment();
        fragment.setArguments(null);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_multipass, container, false);

        // The list is bound only if sign-in succeeds; the cast assumes the inflated root of
        // fragment_multipass is the RecyclerView itself.
        BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
            @Override
            public void onComplete(@NonNull Task<com.google.firebase.auth.d> task) {
                if (task.isSuccessful()) {
                    BackendManager.getInstance().getMultipass().bind((RecyclerView)view, new MultiPassManager.ItemClickListener() {
                        @Override
                        public void onItemClick(Place place, int id) {
                            // Only the place is used; the id from the click is ignored.
                            MultipassFragment.this.showPoi(place);
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinds whether or not the sign-in callback ever got as far as bind.
        BackendManager.getInstance().getMultipass().unbind();
    }


    @Override
    public boolean shouldShowFab() {
        return false;
    }

    @Override
    public void onFabShown(FloatingActionButton fab) {

    }

    @Override
    public void onFabClicked(FloatingActionButton fab) {

    }

    /**
     * Returns early until setupBottomSheet has stored a sheet. Each part is created only while
     * still null, so a repeated call rebuilds nothing and only reattaches the content and the
     * callback.
     */
    private void setupSheet() {
        if (bottomSheetView == null)
            return;

        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        // Opens the place's location string as a VIEW intent, but only if some
                        // activity resolves it; any exception from parsing or starting is ignored,
                        // so a bad value just does nothing.
                        case R.id.poiLocation:
                            if (poi != null && poi.getLocation() != null) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    i.setData(Uri.parse(poi.getLocation()));
                                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(i);
                                    }
                                } catch (Exception e) {

                                }
                            }
                            break;
                        case R.id.poiHomepage:
                            if (poi != null && poi.getWeb() != null) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    i.setData(Uri.parse(poi.getWeb()));
                                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(i);
                                    }
                                } catch (Exception e) {

                                }
                            }
                            break;
                        // Flips the stored visited state, then reads it back to choose the icon,
                        // so the icon follows what the manager reports after the change.
                        case R.id.poiBeenthere:
                            if (poi != null) {
                                BackendManager.getInstance().getMultipass().markVisited(poi.getKey(),
                                            !BackendManager.getInstance().getMultipass().isVisited(poi.getKey()));

                                boolean visited = BackendManager.getInstance().getMultipass().isVisited(poi.getKey());

                                beenThereButton.setCompoundDrawablesWithIntrinsicBounds(null,
                                        VectorDrawableCompat.create(beenThereButton.getResources(),
                                                visited ? R.drawable.ic_beenhere : R.drawable.ic_beenhere_empty, null),
                                        null, null);
                            }
                            break;
                        // Transit stop buttons carry their link in the view tag set in showPoi, so
                        // this case does not depend on poi.
                        case R.id.stopName:
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                i.setData(Uri.parse((String)v.getTag()));
                                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(i);
                                }
                            } catch (Exception e) {

                            }
                            break;
                    }
                }
            };
        }

        if (sheetContent == null) {
            final LayoutInflater inflater = LayoutInflater.from(bottomSheetView.getContext());

            // Clears whatever the sheet held before the multipass layout is inflated into it.
            bottomSheetView.removeAllViews();
            sheetContent = (LinearLayout) inflater.inflate(R.layout.bottomsheet_multipass, bottomSheetView, false);
            titleView = sheetContent.findViewById(R.id.poiTitle);
            bodyView = sheetContent.findViewById(R.id.poiBody);
            transitLayout = sheetContent.findViewById(R.id.poiTransport);
            mapView = sheetContent.findViewById(R.id.sheetMap);
            sheetLogoView = sheetContent.findViewById(R.id.sheetLogo);
            beenThereButton = sheetContent.findViewById(R.id.poiBeenthere);
            locationButton = sheetContent.findViewById(R.id.poiLocation);
            homepageButton = sheetContent.findViewById(R.id.poiHomepage);
            sheetContent.findViewById(R.id.poiLocation).setOnClickListener(clickListener);
            sheetContent.findViewById(R.id.poiHomepage).setOnClickListener(clickListener);
            beenThereButton.setOnClickListener(clickListener);

            locationButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    VectorDrawableCompat.create(beenThereButton.getResources(), R.drawable.ic_map, null),
                    null, null);

            homepageButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    VectorDrawableCompat.create(beenThereButton.getResources(), R.drawable.ic_home, null),
                    null, null);

            // Lets links in the HTML body respond to taps once showPoi sets the text.
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (sheetCallback == null) {
            // Forwards each state change only to the pending listener set by showPoi; while none
            // is set, state changes are ignored.
            sheetCallback = new BottomSheetCallbackBase() {
                private PoiShownListener pendingListener = null;

                public void setPendingListener(PoiShownListener pendingListener) {
                    this.pendingListener = pendingListener;
                }

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (pendingListener != null) {
                        pendingListener.onStateChanged(newState);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            };
        }

        // Removing first keeps sheetContent as the sheet's only child on every call, and it avoids
        // adding a view that still has a parent, which would throw.
        bottomSheetView.removeAllViews();

        bottomSheetView.addView(sheetContent);
        bottomSheetView.setPadding(0, 0, 0 ,0);

        // Installs this fragment's callback on the behavior, replacing any callback set before.
        bottomSheetBehavior.setBottomSheetCallback(sheetCallback);
    }

    private void showPoi(final Place place ) {
        // Does nothing until setupBottomSheet has run, or when no place is given.
        if (bottomSheetView == null || place == null)
            return;

        // Tapping the place already shown only collapses the sheet, which reopens it without
        // refilling, and drops any listener still waiting.
        if (this.poi == place) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetCallback.setPendingListener(null);
            return;
        }

        // The views are filled only when STATE_HIDDEN is reported, so the new content is swapped
        // in while the sheet reports hidden, and poi names the place shown from then on. The
        // listener clears itself after passing STATE_COLLAPSED, so later state changes do not
        // refill the views.
        PoiShownListener pendingListener = new PoiShownListener() {
            @Override
            public void onStateChanged(int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    poi = place;
                    // fill banner
                    titleView.setText(place.getTitleForLocale(MultiApplication.getInstance().getLocale()));
                    bodyView.setText(Html.fromHtml(place.getBodyForLocale(MultiApplication.getInstance().getLocale())));

                    boolean visited = BackendManager.getInstance().getMultipass().isVisited(poi.getKey());
                    beenThereButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            VectorDrawableCompat.create(beenThereButton.getResources(),
                                    visited ? R.drawable.ic_beenhere : R.drawable.ic_beenhere_empty, null),
                            null, null);

                    // The homepage and location buttons are dimmed to half opacity and disabled
                    // when the place lacks the value they would open.
                    if (place.getWeb() != null) {
                        homepageButton.setAlpha(1.0f);
                        homepageButton.setEnabled(true);
                    } else {
                        homepageButton.setAlpha(0.5f);
                        homepageButton.setEnabled(false);
                    }

                    if (place.getLocation() != null) {
                        locationButton.setAlpha(1.0f);
                        locationButton.setEnabled(true);
                    } else {
                        locationButton.setAlpha(0.5f);
                        locationButton.setEnabled(false);
                    }

                    // Load image
                    if (place.getImage() != null) {
                        sheetLogoView.setVisibility(View.VISIBLE);
                        // Picasso loads the place's image into the logo view.
                        Picasso.with(sheetLogoView.getContext())
                                .load(place.getImage())
                                .into(sheetLogoView);
                    } else {
                        sheetLogoView.setVisibility(View.GONE);
                    }

                    // Load map
                    if (place.getLocation() != null) {
                        // A map is shown only when the location contains a maps link with a
                        // coordinate pair; any other location hides it.
                        coordsMatcher.reset(place.getLocation());
                        if (coordsMatcher.find()) {
                            mapView.setVisibility(View.VISIBLE);

                            String coords = coordsMatcher.group(1);
                            // pos points just past the last dot, which belongs to the second
                            // number of the pair, the longitude. That number is shifted below, by
                            // an amount counted in its decimals.
                            int pos = coords.lastIndexOf('.') + 1;
                            String longitudeDecimals = coords.substring(pos);

                            // shift the map center when a logo covers part of the map
                            if (place.getImage() != null) {
                                // Subtracts (int)(1.5 * 10^(d-2)) at scale d from the longitude,
                                // where d is its number of decimals; for "51.4700,6.8500", d is 4,
                                // so 150 at scale 4 is 0.0150 and the center becomes
                                // 51.4700,6.8350. With 2 decimals the step is 0.01; with 1 decimal
                                // it rounds to 0 and nothing moves.
                                coords = coords.substring(0, coords.indexOf(',') + 1) + new BigDecimal(coords.substring(coords.indexOf(',') + 1)).subtract(BigDecimal.valueOf((int)(1.5*Math.pow(10, longitudeDecimals.length() - 2)), longitudeDecimals.length())).toPlainString();
                            }

                            // The center uses the shifted coordinates, but the marker keeps the
                            // originally matched pair, so the pin stays on the place.
                            Picasso.with(mapView.getContext())
                                    .load("http://maps.googleapis.com/maps/api/staticmap?zoom=13&scale=2&size=400x300&maptype=roadmap&format=png&key=YOUR_MAPS_API_KEY&center=" + coords + "&markers=color:red%7C" + coordsMatcher.group(1))
                                    .into(mapView);
                        } else {
                            mapView.setVisibility(View.GONE);
                        }
                    } else {
                        mapView.setVisibility(View.GONE);
                    }

                    // Stop buttons from the previously shown place are removed before the new rows
                    // are built.
                    transitLayout.removeAllViews();

                    if (place.getTransit() != null && !place.getTransit().isEmpty()) {
                        transitLayout.setVisibility(View.VISIBLE);

                        final LayoutInflater inflater = LayoutInflater.from(transitLayout.getContext());

                        final DisplayMetrics metrics = transitLayout.getResources().getDisplayMetrics();

                        // Usable row width is the screen width minus 5dp on each side; at 1080 px
                        // and density 3 that is 1080 - 30 = 1050 px.
                        int pixels = (int) (metrics.widthPixels - (5.0f * metrics.density) * 2);

                        int pixelsLeft = pixels;

                        final VectorDrawableCompat image = VectorDrawableCompat.create(transitLayout.getResources(),
                                R.drawable.ic_directions_bus_24dp, null);

                        LinearLayout currLayout = null;

                        // Lays the stop buttons out as wrapping rows. Each button is measured
                        // unconstrained with measure(0, 0), and its weight is set to its measured
                        // width, so spare space in a row is shared in proportion to button widths.
                        for (Link link : place.getTransit().values()) {
                            Button item = (Button) inflater.inflate(R.layout.recycler_multipass_transit_stop, transitLayout, false);

                            item.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                            item.setText(link.getName());
                            item.setTag(link.getLink());
                            item.setOnClickListener(clickListener);

                            item.measure(0, 0);

                            ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = item.getMeasuredWidth();

                            // A new row starts for the first button or when the button is wider
                            // than the space left. With 1050 px and widths 400, 400 and 300, the
                            // third button finds only 250 px left and starts a second row. A
                            // button wider than a whole row still gets a row of its own.
                            if (pixelsLeft < item.getMeasuredWidth() || currLayout == null) {
                                if (currLayout != null) {
                                    Space fill = new Space(transitLayout.getContext());
                                    // A Space with weight 100000 against button weights of a few
                                    // hundred takes nearly all spare width, so the buttons keep
                                    // about their measured size and stay packed to the left.
                                    currLayout.addView(fill, new LinearLayout.LayoutParams(0, 10, 100000));
                                }

                                currLayout = new LinearLayout(transitLayout.getContext());
                                currLayout.setOrientation(LinearLayout.HORIZONTAL);
                                transitLayout.addView(currLayout);

                                pixelsLeft = pixels;
                            }

                            currLayout.addView(item);
                            pixelsLeft -= item.getMeasuredWidth();
                        }

                        // The last row gets the same filler, since the loop only adds one when it
                        // closes a row.
                        if (currLayout != null) {
                            Space fill = new Space(transitLayout.getContext());
                            currLayout.addView(fill, new LinearLayout.LayoutParams(0, 10, 100000));
                        }
                    } else {
                        transitLayout.setVisibility(View.GONE);
                    }

                    // show sheet
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    sheetCallback.setPendingListener(null);
                }
            }
        };

        // A sheet that is already hidden reports no further change to STATE_HIDDEN, so the
        // listener is run at once; otherwise it is parked in the callback and hiding the sheet
        // triggers it.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
            pendingListener.onStateChanged(BottomSheetBehavior.STATE_HIDDEN);
        else {
            sheetCallback.setPendingListener(pendingListener);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void setupBottomSheet(NestedScrollView sheet, BottomSheetBehavior behavior) {
        // These must be set before showPoi can do anything, since it returns early while
        // bottomSheetView is null.
        bottomSheetView = sheet;
        bottomSheetBehavior = behavior;

        DisplayMetrics metrics = sheet.getResources().getDisplayMetrics();
        // Peek height is 200dp, for example 600 px at density 3. With hideable and skipCollapsed
        // set, the behavior hides the sheet rather than stopping at the collapsed state when it is
        // dragged down from expanded.
        behavior.setPeekHeight(  (int) (200 * metrics.density));
        behavior.setHideable(true);
        behavior.setSkipCollapsed(true);

        setupSheet();
        // The sheet starts hidden and shows only after a place is tapped.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
