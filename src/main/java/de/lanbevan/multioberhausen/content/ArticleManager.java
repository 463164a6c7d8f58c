/*
 * Feeds a staggered-grid RecyclerView with articles kept in live sync by a database listener and
 * filtered by a tag bitmask, and separately loads tag counts for the UI. ArticleManager owns at
 * most one ArticleAdapter at a time: bindAdapter creates it, unbindAdapter detaches it, and filter
 * calls are forwarded to it. The adapter keeps a full list and a filtered list in arrival order
 * and shows the filtered list newest first, so list index i sits at adapter position size - 1 - i.
 * ArticleViewHolder renders one card, including wrapped rows of tag chips.
 */
package de.lanbevan.multioberhausen.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.e_2;
import com.google.firebase.a.l;
import com.google.firebase.a.o;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.model.Article;
import de.lanbevan.multioberhausen.model.TagCounts;

import java.util.ArrayList;
import java.util.Map;

/**
 * Abstracts away the details of managing content for an app, while hiding unnecesary details
 * from the UI layer.
 */
public class ArticleManager {

	/**
	 * This stays null until the tags arrive. Only one pending callback is kept, and a later
	 * addTagsListener replaces an earlier one.
	 */
	private TagCounts tagHolder = null;
	/**
	 * Cleared after it is called, so a stored callback fires at most once.
	 */
	private TagsCallback pendingTagsCallback;
	private ArticleAdapter adapter;
	private l database;

	public ArticleManager(l articles, e_2 tagsRef) {
		this.database = articles;

		if (tagsRef != null) {
			// Exceptions here are swallowed. If deserialization throws, tagHolder keeps its
			// previous value and the pending callback waits for a later snapshot.
			tagsRef.a(new o() {
				@Override
				public void a(b_2 dataSnapshot) {
					try {
						tagHolder = dataSnapshot.a(TagCounts.class);
						if (pendingTagsCallback != null) {
							pendingTagsCallback.onTagsLoaded(tagHolder.getTags());
							pendingTagsCallback = null;
						}
						Log.d("Tags", tagHolder.getTags().keySet().toString());
					} catch (Exception ignored) {

					}
				}

				@Override
				public void a(c_2 databaseError) {
					// cancellation is ignored
				}
			});
		}
	}

	public Map<String, Long> getTags() {
		if (tagHolder != null) {
			return tagHolder.getTags();
		}
		return null;
	}

	public void addTagsListener(TagsCallback listener) {
		if (tagHolder != null) {
			listener.onTagsLoaded(tagHolder.getTags());
		} else {
			this.pendingTagsCallback = listener;
		}
	}

	public void listenToArticle(String articleKey, o listener) {
		database.f().a(articleKey).a(listener);
	}

	public void bindAdapter(RecyclerView recycler, ClickListener listener) {
		// A second bind without an unbind first detaches the old adapter's listener, so the old
		// list stops updating.
		if (adapter != null) {
			Log.e("ArticleManager",
			      "Only one adapter can be bound at one time, and the existing one was never unbound");
			Log.w("ArticleManager",
			      "Destroying listeners and throwing away existing adapter, "
					      + "best case its collected, worst case its recycler becomes stale");
			unbindAdapter();
		}

		// The new adapter starts with no filter, so a filter set on an earlier adapter is not
		// carried over.
		adapter = new ArticleAdapter(recycler.getContext(), database, listener);

		DisplayMetrics metrics = recycler.getResources().getDisplayMetrics();
		// One column per 300 dp of width, rounded down, and at least one. For example, 1080 px at
		// density 3 is 360 dp, giving 1 column, and 960 dp gives 3.
		int maxColumns = Math.max(1, (int) (metrics.widthPixels / metrics.density) / 300);
		recycler.setLayoutManager(new StaggeredGridLayoutManager(maxColumns, StaggeredGridLayoutManager.VERTICAL));

		recycler.setAdapter(adapter);
	}

	public void setTagFilter(final long filter) {
		Log.d("ArticleManager", "new filter " + Long.toBinaryString(filter));
		if (adapter != null) {
			adapter.setTagFilter(filter);
		}
	}

	public long getTagFilter() {
		return adapter != null ? adapter.getTagFilter() : 0;
	}

	public void unbindAdapter() {
		if (adapter != null) {
			adapter.detachListener();
			adapter = null;
		}
	}

	public interface ClickListener {
		void onArticleClick(Article article, int actionId);
	}

	/**
	 * Implemented using firebase's childEventListener to keep the list in real time
	 * synchronisation, with a tag filter applied on top.
	 */
	private static class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

		private String tag = "ArticleRecyclerAdapter";
		private Context context;

		private com.google.firebase.a.a_2 childListener;
		private l database;

		/**
		 * keys and articles hold every accepted article in arrival order and stay index-aligned.
		 * The filtered pair holds the subset that passes tagFilter and is also aligned.
		 */
		private ArrayList<String> keys = new ArrayList<>();
		private ArrayList<Article> articles = new ArrayList<>();
		private ArrayList<String> filteredKeys = new ArrayList<>();
		private ArrayList<Article> filteredArticles = new ArrayList<>();

		/**
		 * A bitmask where 0 shows everything. Otherwise an article passes when its getTagSum
		 * shares at least one bit with the filter. For example, filter 0b101 passes tagSum 0b100
		 * but not 0b010.
		 */
		private long tagFilter = 0;
		private View.OnClickListener clickListener;

		/**
		 * Make an adapter connected to our Firebase database that can be attached to a
		 * {@link RecyclerView}.
		 *
		 * @param context  Context
		 * @param database Reference to the database where the articles are stored.
		 */
		ArticleAdapter(Context context, l database, final ClickListener listener) {
			this.context = context;
			this.database = database;

			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener == null) return;

					// Climbs from the clicked view to the nearest ancestor that has a tag, which
					// bind sets to the card's Article. It reports that article with the clicked
					// view's id, so one listener can tell the card from each button.
					View parent = v;

					while (parent.getTag() == null) parent = (View) parent.getParent();

					listener.onArticleClick((Article) parent.getTag(), v.getId());
				}
			};

			// Create new ChildEventListener
			childListener = new com.google.firebase.a.a_2() {

				@Override
				public void a(b_2 dataSnapshot, String prevChildKey) {
					Log.d(tag, "onChildAdded:" + dataSnapshot.b());

					Article article;
					try {
						article = dataSnapshot.a(Article.class);
					} catch (Exception e) {
						return;
					}

					article.setKey(dataSnapshot.b());

					// Hidden articles are listed only for a signed-in user, judged by the sign-in
					// state when the article arrives.
					if (!article.isCurrentlyVisible() && !BackendManager.getInstance().isSignedIn()) {
						return;
					}

					keys.add(dataSnapshot.b());
					articles.add(article);

					if (tagFilter == 0 || (tagFilter & article.getTagSum()) != 0) {
						filteredKeys.add(dataSnapshot.b());
						filteredArticles.add(article);
						// An appended item is the newest and shows at position 0, because display
						// order is reversed.
						notifyItemInserted(0);
					}
				}

				@Override
				public void b(b_2 dataSnapshot, String prevChildKey) {
					Log.d(tag, "onChildChanged:" + dataSnapshot.b());

					Article newArticle;
					try {
						newArticle = dataSnapshot.a(Article.class);
					} catch (Exception e) {
						return;
					}
					String articleKey = dataSnapshot.b();

					int oldIndex = keys.indexOf(articleKey);
					if (oldIndex > -1) {
						// Replace with the new data and check if it passes the filter
						if (BackendManager.getInstance().isSignedIn() || newArticle.isCurrentlyVisible()) {
							// The article stays listed when the user is signed in or the article
							// is visible. Otherwise the else branch removes it as if it were
							// deleted.
							articles.set(oldIndex, newArticle);

							int filteredIndex = filteredKeys.indexOf(articleKey);

							if (filteredIndex > -1) {
								if (tagFilter == 0 || (tagFilter & newArticle.getTagSum()) != 0) {
									filteredArticles.set(filteredIndex, newArticle);
									// Converts the filtered index to the reversed adapter
									// position. For example, index 1 of 5 is position 5 - 1 - 1 =
									// 3.
									notifyItemChanged(filteredArticles.size() - filteredIndex - 1);
								} else {
									filteredKeys.remove(filteredIndex);
									filteredArticles.remove(filteredIndex);

									// The position is computed after removal, so size is already
									// one smaller. Index 1 of 5 leaves size 4 and gives 4 - 1 = 3,
									// the same position as before removal.
									notifyItemRemoved(filteredArticles.size() - filteredIndex);
								}
							} else if (tagFilter == 0 || (tagFilter & newArticle.getTagSum()) != 0) {
								// An article that now passes the filter is appended, so it moves
								// to the top of the list rather than back to its old place.
								filteredArticles.add(newArticle);
								filteredKeys.add(articleKey);

								notifyItemInserted(0);
							}
						} else {
							articles.remove(oldIndex);
							keys.remove(oldIndex);

							int filteredIndex = filteredKeys.indexOf(articleKey);

							if (filteredIndex > -1) {
								filteredKeys.remove(filteredIndex);
								filteredArticles.remove(filteredIndex);

								notifyItemRemoved(filteredArticles.size() - filteredIndex);
							}
						}
					} else {
						Log.w(tag, "onChildChanged:unknown_child:" + articleKey);
						// An unknown article that is now visible is handed to the add handler as a
						// fresh arrival.
						if (newArticle.isCurrentlyVisible()) {
							a(dataSnapshot, "");
						}
					}
				}

				@Override
				public void a(b_2 dataSnapshot) {
					Log.d(tag, "onChildRemoved:" + dataSnapshot.b());

					// An article has been removed, use the key to determine if we are displaying
					// this article and if so remove it.
					String articleKey = dataSnapshot.b();

					int oldIndex = keys.indexOf(articleKey);
					if (oldIndex > -1) {
						// Remove data
						keys.remove(oldIndex);
						articles.remove(oldIndex);
						int filteredIndex = filteredKeys.indexOf(articleKey);

						if (filteredIndex > -1) {
							filteredArticles.remove(filteredIndex);
							filteredKeys.remove(filteredIndex);

							// Uses the same post-removal position arithmetic as the change
							// handler.
							notifyItemRemoved(filteredArticles.size() - filteredIndex);
						}
					} else {
						Log.w(tag, "onChildRemoved:unknown_child:" + articleKey);
					}
				}

				// Moves are ignored, so order changes in the database are not reflected.
				@Override
				public void c(b_2 dataSnapshot, String prevChildKey) {
					Log.d(tag, "onChildMoved:" + dataSnapshot.b());
					// no support for ordering at the moment
				}

				@Override
				public void a(c_2 databaseError) {
					// Cancellation only logs and shows a toast, and the lists keep their current
					// content.
					Log.w(tag, "postComments:onCancelled", databaseError.b());
					Toast.makeText(context, "Failed to load comments.", Toast.LENGTH_SHORT).show();
				}
			};
			// The listener is registered in the constructor, so events may arrive as soon as the
			// adapter exists. detachListener is the only place it is removed.
			database.a(childListener);
		}

		/**
		 * Picks the cheapest update. A new filter that keeps every old bit can only add articles,
		 * one with a subset of the old bits can only remove them, and any other change first
		 * restores the full list. For example, 0b011 to 0b111 adds, 0b011 to 0b001 removes, and
		 * 0b011 to 0b100 resets and then removes.
		 */
		void setTagFilter(final long tagFilter) {
			if (tagFilter == this.tagFilter) return;
			if (tagFilter == 0) {
				clearFilter();
				return;
			}

			// Filter
			if (this.tagFilter != 0 && (tagFilter & this.tagFilter) == this.tagFilter) {
				// New filter keeps every bit of the old one, so it might add elements
				for (int i = 0; i < articles.size(); i++) {
					if ((articles.get(i).getTagSum() & tagFilter) != 0) {
						Log.d("ArticleManager",
						      "checking article - " + Long.toBinaryString(articles.get(i).getTagSum())
						);
						if (filteredKeys.indexOf(keys.get(i)) == -1) {
							Log.d("ArticleManager",
							      "added article - " + Long.toBinaryString(articles.get(i).getTagSum())
							);
							filteredKeys.add(keys.get(i));
							filteredArticles.add(articles.get(i));

							notifyItemInserted(0);
						}
					}
				}
			} else {
				// A filter that drops bits and adds others starts again from the full list, then
				// the new filter removes only elements
				if ((tagFilter & this.tagFilter) != tagFilter) clearFilter();
				// Iterates backwards so that removing index i does not shift the indices still to
				// be checked.
				for (int i = filteredArticles.size() - 1; i >= 0; i--) {
					if ((filteredArticles.get(i).getTagSum() & tagFilter) == 0) {
						Log.d("ArticleManager",
						      "filtered out article - "
								      + Long.toBinaryString(filteredArticles.get(i).getTagSum())
						);
						filteredKeys.remove(i);
						filteredArticles.remove(i);

						notifyItemRemoved(filteredArticles.size() - i);
					}
				}
			}

			this.tagFilter = tagFilter;
		}

		/**
		 * Restores the unfiltered lists as copies, so later filtering does not alter keys and
		 * articles.
		 */
		void clearFilter() {
			if (this.tagFilter == 0) return;

			filteredArticles = (ArrayList<Article>) this.articles.clone();
			filteredKeys = (ArrayList<String>) this.keys.clone();

			// Announce the items that the old filter had hidden
			for (int i = filteredArticles.size() - 1; i >= 0; i--) {
				// Announces each item the old filter hid at its reversed position size - 1 - i.
				// Walking i downward reports positions in ascending order. For example, with 4
				// articles where indices 3 and 1 were hidden, it reports positions 0 and then 2.
				if ((filteredArticles.get(i).getTagSum() & this.tagFilter) == 0) {
					notifyItemInserted(filteredArticles.size() - 1 - i);
				}
			}

			this.tagFilter = 0;
		}

		long getTagFilter() {
			return tagFilter;
		}

		@Override
		public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return new ArticleViewHolder(
					inflater.inflate(R.layout.recycler_card_article, parent, false));
		}

		@Override
		public void onBindViewHolder(ArticleViewHolder holder, int position) {
			// Maps the adapter position back to list order, so position 0 is the last element.
			holder.bind(filteredArticles.get(filteredArticles.size() - 1 - position), clickListener);
		}

		@Override
		public int getItemCount() {
			return filteredArticles.size();
		}

		/**
		 * Must be called before destruction, does not do automatically.
		 */
		void detachListener() {
			if (childListener != null) {
				database.b(childListener);
			}
		}
	}

	private static class ArticleViewHolder extends RecyclerView.ViewHolder {

		private View container;
		private ImageView heroImage;
		private TextView titleView, blurbView, dateView;
		private FloatingActionButton editFab, playFab, visibilityFab;
		private LinearLayout tagsLayout;

		/**
		 * Keep one of these floating around
		 */
		private static Drawable placeholderDrawable = null;

		/**
		 * The drawable is created once from the first Resources passed, then shared by every
		 * holder and image load.
		 */
		private Drawable getPlaceholder(Resources r) {
			if (placeholderDrawable == null) {
				placeholderDrawable = new ColorDrawable(r.getColor(R.color.colorPrimaryDark));
			}
			return placeholderDrawable;
		}

		ArticleViewHolder(View itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.cardConstraints);
			heroImage = itemView.findViewById(R.id.cardHero);
			titleView = itemView.findViewById(R.id.cardTitle);
			blurbView = itemView.findViewById(R.id.cardBlurb);
			dateView = itemView.findViewById(R.id.cardDate);
			playFab = itemView.findViewById(R.id.cardFab);
			editFab = itemView.findViewById(R.id.cardFabEdit);
			visibilityFab = itemView.findViewById(R.id.cardFabVisible);
			tagsLayout = itemView.findViewById(R.id.cardTags);
		}

		void bind(Article model, View.OnClickListener listener) {
			// The tag lets the click listener find this article from any child view.
			container.setTag(model);

			container.setOnClickListener(listener);

			if (model.getHeroImage() != null) {
				heroImage.setVisibility(View.VISIBLE);
				Picasso.with(heroImage.getContext())
				            .load(model.getHeroImage())
				            .placeholder(getPlaceholder(heroImage.getResources()))
				            .fit()
				            .centerCrop()
				            .into(heroImage);
			} else {
				heroImage.setVisibility(View.GONE);
			}

			titleView.setText(
					model.getTitleForLocale(MultiApplication.getInstance().getLocale())
			);

			blurbView.setText(Html.fromHtml(
					model.getBodyForLocale(MultiApplication.getInstance().getLocale())
			));

			dateView.setVisibility(View.VISIBLE);
			CharSequence date = "";
			if (model.getNewestTimestamp() > 0) {
				date = android.text.format.DateUtils.getRelativeTimeSpanString(dateView.getContext(),
				                                                               model.getNewestTimestamp()
				);
			}
			// With no author, the date is shown alone, or the view is hidden when the date is
			// empty. With an author, the format string gets the date, which may be empty, and the
			// author.
			if (model.getAuthor() == null || "".equals(model.getAuthor())) {
				if ("".equals(date)) {
					dateView.setVisibility(View.GONE);
				} else {
					dateView.setText(date);
				}
			} else {
				dateView.setText(dateView.getContext()
				                         .getString(R.string.article_date_string, date, model.getAuthor()));
			}

			playFab.setVisibility(View.VISIBLE);
			playFab.setOnClickListener(listener);
			// A video URL takes precedence over a gallery id for the play button icon. With
			// neither, the button is hidden.
			if (model.getVideoUrl() != null && !"".equals(model.getVideoUrl())) {
				playFab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			} else if (model.getGalleryId() != null && !"".equals(model.getGalleryId())) {
				playFab.setImageResource(R.drawable.ic_landscape_black_24dp);
			} else {
				playFab.setVisibility(View.GONE);
			}

			if (BackendManager.getInstance().isSignedIn()) {
				editFab.setVisibility(View.VISIBLE);
				editFab.setOnClickListener(listener);
			} else {
				editFab.setVisibility(View.GONE);
			}

			if (BackendManager.getInstance().isSignedIn()) {
				visibilityFab.setVisibility(View.VISIBLE);
				visibilityFab.setOnClickListener(listener);
				// A currently visible article shows the visibility-off icon, and a hidden one
				// shows the visibility icon.
				visibilityFab.setImageResource(
						model.isCurrentlyVisible() ? R.drawable.ic_visibility_off_black_24dp
						                           : R.drawable.ic_visibility_black_24dp);
			} else {
				visibilityFab.setVisibility(View.GONE);
			}

			tagsLayout.removeAllViews();
			if (model.getTags() != null && model.getTags().size() > 0) {
				LayoutInflater inflater = LayoutInflater.from(tagsLayout.getContext());
				DisplayMetrics metrics = tagsLayout.getResources().getDisplayMetrics();

				int maxColumns = Math.max(1, (int) (metrics.widthPixels / metrics.density) / 300);

				// The row width budget is derived from the screen width. For example, 1080 px at
				// density 3 gives 1 column and (1080 - 96 - 50) * 3 = 2802.
				int maxWidth = (int) ((metrics.widthPixels / maxColumns - (int) (16 * metrics.density * (maxColumns + 1)) - 50) * metrics.density);
				int emptyWidth = maxWidth;

				LinearLayout lastRow = null;

				for (String tag : model.getTagSet()) {
					TextView tagView = (TextView) inflater
							.inflate(R.layout.tag_single, tagsLayout, false);
					tagView.setText(tag);

					// Measures the chip unconstrained and uses its natural width as its layout
					// weight, so spare row space is shared in proportion to width.
					tagView.measure(0, 0);
					((LinearLayout.LayoutParams) tagView.getLayoutParams()).weight
							= tagView.getMeasuredWidth();

					// Starts a new row when the chip does not fit the remaining budget or no row
					// exists yet, and closes the previous row with a filler.
					if (emptyWidth < tagView.getMeasuredWidth() || lastRow == null) {
						if (lastRow != null) {
							// The filler's weight of 100000 dwarfs the chips' width weights, so it
							// takes nearly all spare space and the chips stay close to natural
							// size at the left.
							lastRow.addView(
									new Space(tagsLayout.getContext()),
									new LinearLayout.LayoutParams(0, 10, 100000)
							);
						}

						lastRow = new LinearLayout(tagsLayout.getContext());
						lastRow.setOrientation(LinearLayout.HORIZONTAL);
						tagsLayout.addView(lastRow);

						emptyWidth = maxWidth;
					}
					lastRow.addView(tagView);

					emptyWidth -= tagView.getMeasuredWidth();
				}
				if (lastRow != null) {
					lastRow.addView(
							new Space(tagsLayout.getContext()),
							new LinearLayout.LayoutParams(0, 10, 100000)
					);
				}
			}
		}
	}

	public interface TagsCallback {
		void onTagsLoaded(Map<String, Long> tags);
	}
}
