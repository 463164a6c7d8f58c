/*
 * Shows the current emergency article. Once the backend reports a successful sign-in, it registers
 * a listener whose first callback fills the title, the update date and the HTML body of the
 * inflated layout. onDestroyView removes that listener again. As a host for the main activity's
 * floating button and bottom sheet, it never asks for the button and keeps the sheet hidden.
 */
package de.lanbevan.multioberhausen.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.o;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.model.Article;

public class EmergencyFragment extends Fragment implements MainActivity.FabBottomSheetHost {
    /**
     * Stays null until sign-in succeeds and the listener is added, so onDestroyView can tell
     * whether there is anything to remove.
     */
    private o emergencyListener;

    public static EmergencyFragment newInstance() {
        EmergencyFragment fragment = new EmergencyFragment();
        // Passing null leaves the fragment without arguments; the content comes from the backend,
        // not from a bundle.
        fragment.setArguments(null);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false and held as final so the asynchronous callbacks can
        // still look up its text views after this method has returned.
        final View view = inflater.inflate(R.layout.fragment_emergency, container, false);

        // The emergency listener is registered only from the sign-in callback, and only when
        // task.isSuccessful() is true. Otherwise the layout is returned with nothing filled in.
        BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
            @Override
            public void onComplete(@NonNull Task<com.google.firebase.auth.d> task) {
                if (task.isSuccessful()) {
                    emergencyListener = BackendManager.getInstance().addEmergencyListener(new o() {
                        @Override
                        public void a(b_2 snapshot) {
                            Article article;
                            // Any exception thrown by snapshot.a(Article.class) is treated like a
                            // missing article, so an unreadable snapshot leaves the last shown
                            // text unchanged instead of crashing the callback.
                            try {
                                article = snapshot.a(Article.class);
                            } catch(Exception e) {
                                article = null;
                            }
                            // Title, date and body all come from the same article in the
                            // application's current locale; the date is getVisibleFrom() formatted
                            // by DateUtils relative to now and placed into the
                            // emergency_date_string format.
                            if (article != null) {
                                ((TextView)view.findViewById(R.id.emergencyTitle))
                                        .setText(article.getTitleForLocale(MultiApplication.getInstance().getLocale()));
                                ((TextView)view.findViewById(R.id.emergencyUpdateDate)).setText(
                                        view.getContext().getString(R.string.emergency_date_string,
                                                DateUtils.getRelativeTimeSpanString(view.getContext(), article.getVisibleFrom())));
                                TextView body = view.findViewById(R.id.emergencyBody);
                                body.setText(Html.fromHtml(article.getBodyForLocale(MultiApplication.getInstance().getLocale())));
                                // Without LinkMovementMethod the links parsed from the HTML body
                                // would show but would not respond to taps.
                                body.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }

                        // Left empty, so a failed read keeps whatever the view already shows.
                        @Override
                        public void a(@NonNull c_2 databaseError) {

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

        // Undoes the registration made in the sign-in callback.
        if (emergencyListener != null)
            BackendManager.getInstance().removeEmergencyListener(emergencyListener);
    }

    @Override
    public boolean shouldShowFab() {
        // Returning false keeps the button hidden, which is why the two button callbacks below do
        // nothing.
        return false;
    }

    @Override
    public void onFabShown(FloatingActionButton fab) {

    }

    @Override
    public void onFabClicked(FloatingActionButton fab) {

    }

    @Override
    public void setupBottomSheet(NestedScrollView sheet, BottomSheetBehavior behavior) {
        // This screen puts nothing in the sheet, so it is simply hidden.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
