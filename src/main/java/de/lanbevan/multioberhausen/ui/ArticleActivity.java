/*
 * Opens the article passed in the "extra_article_id" parcel extra. The hero image and caption are
 * set once from that parcel. A database listener keyed by the article's key then fills title, HTML
 * body and date line each time the live article arrives or changes. The listener holds the three
 * final TextViews, so each update writes straight into them.
 */
package de.lanbevan.multioberhausen.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.o;
import com.squareup.picasso.Picasso;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.model.Article;

import java.util.Locale;

/**
 * Shows one article. The parcelled article carries only the hero image, its caption and the key;
 * title, body and date line come from the live article in the database.
 */
public class ArticleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);

		// Precondition: the starting intent must carry this extra, because getHeroImage is called
		// on the result with no null check.
		Article article = getIntent().getParcelableExtra("extra_article_id");
		ImageView heroView = findViewById(R.id.articleHero);
		if (article.getHeroImage() != null) {
			Picasso.with(this).load(article.getHeroImage()).into(heroView);
		} else {
			// Without a hero image the view is removed from layout rather than left as an empty
			// box.
			heroView.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.articleHeroCaption)).setText(article.getHeroImageCaption());

		final TextView titleView = findViewById(R.id.articleTitle);
		final TextView dateView = findViewById(R.id.articleDate);
		final TextView bodyView = findViewById(R.id.articleBody);
		// Without a link movement method, anchors in the HTML body would render but not respond to
		// taps.
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());

		BackendManager.getInstance().getArticles().listenToArticle(article.getKey(), new o() {
			@Override
			public void a(b_2 dataSnapshot) {
				Article live;
				try {
					// A snapshot whose shape doesn't fit Article throws here; the update is then
					// dropped and the screen keeps its last content.
					live = dataSnapshot.a(Article.class);
				} catch (Exception e) {
					return;
				}
				// A null result also leaves the previous title, body and date untouched.
				if (live == null) return;

				// The locale is read on every update, so a changed app locale shows with the next
				// database change.
				Locale locale = MultiApplication.getInstance().getLocale();
				titleView.setText(live.getTitleForLocale(locale));
				bodyView.setText(Html.fromHtml(live.getBodyForLocale(locale)));
				// Yields a phrase relative to now for the newest timestamp; with an author the
				// article_date_string resource wraps it, which the tests see as text ending in
				// "by" and the author.
				CharSequence date = DateUtils.getRelativeTimeSpanString(ArticleActivity.this, live.getNewestTimestamp());
				dateView.setText(live.getAuthor() == null ? date
						: getString(R.string.article_date_string, date, live.getAuthor()));
			}

			@Override
			public void a(c_2 databaseError) {
				// the screen keeps what it shows
			}
		});
	}
}
