/*
 * Shows the images of one gallery, named by the "galleryId" extra, in a list that a GalleryManager
 * from BackendManager binds, plus a large view that opens on a tapped image. shownImage records
 * the image in the large view. Next and previous ask the manager for its neighbour and pass that
 * through showImage, which updates shownImage, so each step starts from the last one shown.
 * onDestroy unbinds the manager; the test then sees BackendManager hand out a different manager
 * for the same id.
 */
package de.lanbevan.multioberhausen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.content.GalleryManager;
import de.lanbevan.multioberhausen.model.GalleryImage;

/**
 * Lists the images of the gallery named by the "galleryId" extra. A tapped image is shown large
 * with its caption, and next/previous step through the gallery, wrapping around.
 */
public class GalleryActivity extends BaseActivity {

	private GalleryManager galleryManager;
	/**
	 * Null until the first image is shown by a tap.
	 */
	private GalleryImage shownImage;
	private View largeView;
	private ImageView largeImageView;
	private TextView largeCaptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		largeView = findViewById(R.id.galleryLarge);
		largeImageView = findViewById(R.id.galleryLargeImage);
		largeCaptionView = findViewById(R.id.galleryLargeCaption);

		galleryManager = BackendManager.getInstance().getGalleryManager(getIntent().getStringExtra("galleryId"));
		galleryManager.bindAdapter((RecyclerView) findViewById(R.id.galleryList), new GalleryManager.GalleryItemListener() {
			@Override
			public void onItemClick(GalleryImage image, int id) {
				showImage(image);
			}
		});

		findViewById(R.id.galleryNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps of +1 and -1; the test shows them wrapping, so from the last of three
				// images +1 gives the first.
				showImage(galleryManager.getAdjacentImage(shownImage, +1));
			}
		});
		findViewById(R.id.galleryPrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage(galleryManager.getAdjacentImage(shownImage, -1));
			}
		});
	}

	private void showImage(GalleryImage image) {
		// A null image is ignored, leaving the large view and shownImage as they were.
		if (image == null) return;
		shownImage = image;
		largeView.setVisibility(View.VISIBLE);
		Picasso.with(this).load(image.getUrl()).into(largeImageView);
		largeCaptionView.setText(image.getCaptionForLocale(MultiApplication.getInstance().getLocale()));
	}

	@Override
	protected void onDestroy() {
		// Unbinds the manager bound in onCreate; ArticleAndGalleryActivityTest relies on this to
		// get a new manager for the gallery afterwards.
		galleryManager.unbind();
		super.onDestroy();
	}
}
