/*
 * Shows the article list and a tag filter for the articles tab. After sign-in completes, it binds
 * the shared ArticleManager to the inflated RecyclerView and sends card clicks to a gallery, an
 * external viewer or the article screen; onDestroyView unbinds it again. As a FabBottomSheetHost,
 * setupBottomSheet must run before onFabClicked, because the click reads the BottomSheetBehavior
 * stored there. The tag filter is a bit mask held by ArticleManager: each chip carries a Long that
 * is toggled into or out of that mask, and chips are laid out in centred rows that wrap by
 * measured width.
 */
package de.lanbevan.multioberhausen.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.ArticleManager;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.model.Article;

import java.util.Map;

public class ArticlesFragment extends Fragment implements MainActivity.FabBottomSheetHost {
	
	public static ArticlesFragment newInstance() {
		ArticlesFragment fragment = new ArticlesFragment();
		fragment.setArguments(null);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Below, root is cast to RecyclerView, so the layout's root view must be a RecyclerView;
		// it is final so the sign-in callback can reach it.
		final View root = inflater.inflate(R.layout.fragment_articles, container, false);
		
		// Binding waits for sign-in; if the task fails nothing is bound and the list stays empty.
		BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
			@Override
			public void onComplete(Task<com.google.firebase.auth.d> task) {
				if (task.isSuccessful()) {
					// attach to the adapter
					BackendManager.getInstance().getArticles().bindAdapter((RecyclerView) root, new ArticleManager.ClickListener() {
						@Override
						public void onArticleClick(Article article, int action_id) {
							// action_id is the id of the clicked view inside the card: the edit
							// and visible buttons do nothing here, and any id not listed opens the
							// detail screen.
							switch (action_id) {
								case R.id.cardFabEdit:
									break;
								case R.id.cardFab:
									// prefer a gallery
									if (article.getGalleryId() != null) {
										Intent galleryIntent = new Intent(getContext(), GalleryActivity.class);
										galleryIntent.putExtra("galleryId", article.getGalleryId());
										ArticlesFragment.this.startActivity(galleryIntent);
									} else if (article.getVideoUrl() != null) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setData(Uri.parse(article.getVideoUrl()));
										// When no installed app can handle the URL, the click is
										// ignored instead of letting startActivity throw.
										if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
											ArticlesFragment.this.startActivity(intent);
										}
									}
									break;
								case R.id.cardFabVisible:
									break;
								default:
									Intent detailIntent = new Intent(getContext(), ArticleActivity.class);
									// The whole Article goes into the extra, so it has to be
									// Parcelable or Serializable for putExtra to accept it.
									detailIntent.putExtra("extra_article_id",article);
									ArticlesFragment.this.startActivity(detailIntent);
									break;
							}
						}
					});
				}
			}
		});
		
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the manager from feeding a RecyclerView that no longer exists; onCreateView binds
		// it again for the new view.
		BackendManager.getInstance().getArticles().unbindAdapter();
	}
	
	@Override
	public boolean shouldShowFab() {
		return true;
	}
	
	@Override
	public void onFabShown(FloatingActionButton fab) {
		fab.setImageResource(R.drawable.ic_tag_black_24dp);
		fab.show();
	}
	
	/**
	 * Both are set in setupBottomSheet; while scrollView is null, populateTagFilter returns at
	 * once.
	 */
	private NestedScrollView scrollView;
	private BottomSheetBehavior bottomSheetBehavior;
	
	@Override
	public void onFabClicked(FloatingActionButton fab) {
		// Any state other than expanded (hidden, collapsed, settling) rebuilds the chips from the
		// current tags and expands; a click while expanded hides the sheet.
		if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
			populateTagFilter(BackendManager.getInstance().getArticles().getTags());
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		} else {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
	}
	
	@Override
	public void setupBottomSheet(NestedScrollView bottomSheet, BottomSheetBehavior behavior) {
		scrollView = bottomSheet;
		bottomSheetBehavior = behavior;
		
		// Draws the sheet with no chips first; the listener rebuilds it each time the tags load.
		populateTagFilter(null);
		
		BackendManager.getInstance().getArticles().addTagsListener(new ArticleManager.TagsCallback() {
			@Override
			public void onTagsLoaded(Map<String, Long> allTags) {
				populateTagFilter(allTags);
			}
		});
		
		// Converts dp to pixels: at density 2.0, the 16dp padding is 32px and the 56dp peek height
		// is 112px.
		int padding = (int) (16 * bottomSheet.getResources().getDisplayMetrics().density);
		behavior.setSkipCollapsed(false);
		behavior.setPeekHeight((int) (56 * bottomSheet.getResources().getDisplayMetrics().density));
		bottomSheet.setPadding(padding, padding, padding, padding);
		behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
	}
	
	private void populateTagFilter(Map<String, Long> tagList) {
		if (scrollView == null)
			return;
		
		LayoutInflater inflater = LayoutInflater.from(scrollView.getContext());
		// Each call rebuilds from scratch, and a NestedScrollView holds only one direct child, so
		// the old wrapper has to go first.
		scrollView.removeAllViews();
		LinearLayout containerWrapper = (LinearLayout) inflater.inflate(R.layout.bottomsheet_tag_filter, scrollView, false);
		
		// A snapshot used only to tint chips that are already selected; the click handler reads
		// the live filter instead.
		final long selectedTags = BackendManager.getInstance().getArticles().getTagFilter();
		
		if (tagList != null && tagList.size() > 0) {
			final View.OnClickListener onTagClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Long tagValue = (Long) v.getTag();
					ArticleManager articleManager = BackendManager.getInstance().getArticles();
					// Example: filter 0b0101 and a chip worth 0b0100 share a bit, so XOR clears it
					// to 0b0001 and the tint is removed; a chip worth 0b0010 is ORed in to give
					// 0b0111 and is tinted.
					if ((articleManager.getTagFilter() & tagValue) > 0) {
						articleManager.setTagFilter(articleManager.getTagFilter() ^ tagValue);
						v.getBackground().clearColorFilter();
					} else {
						articleManager.setTagFilter(articleManager.getTagFilter() | tagValue);
						v.getBackground().setColorFilter(scrollView.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
					}
				}
			};

			LinearLayout container = null;

			DisplayMetrics displayMetrics = scrollView.getResources().getDisplayMetrics();
			// Screen width minus 32dp, matching the 16dp padding on each side; at 1080px and
			// density 3.0 that is 1080 - 96 = 984px.
			int availableWidth = displayMetrics.widthPixels - (int) (displayMetrics.density * 32);
			int rowMinHeight = (int) (displayMetrics.density * 48);
			// Starting at 0 with container null makes the first chip always open a row.
			int rowRemainingWidth = 0;
			int tagMargin = (int) (displayMetrics.density * 8);

			for (Map.Entry<String,Long> entry : tagList.entrySet()) {
				TextView tagView = (TextView) inflater.inflate(R.layout.tag_single_large, containerWrapper, false);
				tagView.setText(entry.getKey());
				tagView.setTag(entry.getValue());
				tagView.setOnClickListener(onTagClickListener);
				if ((selectedTags & entry.getValue()) != 0) {
					tagView.getBackground().setColorFilter(scrollView.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
				}
				// measure(0, 0) passes UNSPECIFIED specs, giving the chip's natural width before
				// it is attached to a parent.
				tagView.measure(0, 0);
				LinearLayout.LayoutParams tagLayoutParams = (LinearLayout.LayoutParams) tagView.getLayoutParams();
				// Chip weights equal their widths, but the two spacers per row weigh 100000 each,
				// so almost all spare width goes to the spacers and the row ends up centred.
				tagLayoutParams.weight = tagView.getMeasuredWidth();
				// Example with 984px available, 300px chips and a 24px margin: after two chips
				// 336px remain, so the third fits and leaves 12px; the fourth opens a new row.
				if (rowRemainingWidth < tagView.getMeasuredWidth() || container == null) {
					if (container != null) {
						// Closes the finished row with a spacer at its start and one at its end
						// before the next row begins.
						container.addView(new Space(scrollView.getContext()), 0, new LinearLayout.LayoutParams(0, 10, 100000));
						container.addView(new Space(scrollView.getContext()), new LinearLayout.LayoutParams(0, 10, 100000));
					}
					container = new LinearLayout(scrollView.getContext());
					container.setOrientation(LinearLayout.HORIZONTAL);
					container.setGravity(Gravity.CENTER_VERTICAL);
					container.setMinimumHeight(rowMinHeight);
					containerWrapper.addView(container);
					rowRemainingWidth = availableWidth;
				}
				container.addView(tagView);
				rowRemainingWidth -= tagView.getMeasuredWidth() + tagMargin;
			}

			// The last row is never closed inside the loop, so it gets its spacers here.
			if (container != null) {
				container.addView(new Space(scrollView.getContext()), 0, new LinearLayout.LayoutParams(0, 10, 100000));
				container.addView(new Space(scrollView.getContext()), new LinearLayout.LayoutParams(0, 10, 100000));
			}
		}
		// The wrapper is added even for a null or empty tag list, so the sheet then shows the
		// bottomsheet_tag_filter layout with no chips.
		scrollView.addView(containerWrapper);
	}
	
}
