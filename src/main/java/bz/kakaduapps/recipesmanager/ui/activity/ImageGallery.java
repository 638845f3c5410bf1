/*
 * Shows photos full screen in a pager with a "current / total" counter. The photo list comes from
 * the images extra. The start page comes from the intent on first launch and from saved state
 * after recreation. A page listener keeps the stored position and the counter in step as the user
 * swipes.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.ui.ImagePager;

import java.util.ArrayList;

public class ImageGallery extends AppCompatActivity {

	private ImagePager pager;
	private TextView numberText;
	private ArrayList<PhotoEntity> urls = new ArrayList<>();
	private int position;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the last selected page so that a rotation reopens on the same photo.
		outState.putInt("position", position);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are set before super.onCreate and setContentView,
		// because window features must be requested before any content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_popup);

		// This replaces the empty list created at the field with the list passed in.
		urls = getIntent().getParcelableArrayListExtra("images");
		if (savedInstanceState == null)
			position = getIntent().getIntExtra("position", 0);
		else
			position = savedInstanceState.getInt("position", 0);

		pager = (ImagePager) findViewById(R.id.pagerGallery);
		numberText = (TextView) findViewById(R.id.galleryTextNumber);
		pager.setImage(urls, R.layout.image_small);
		pager.setCurrentItem(position);

		// The counter is one-based. For example, page index 0 of a 5-photo list shows "1 / 5".
		setNumberText(position + 1, urls.size());

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int page) {
				// Stored so that onSaveInstanceState saves the page the user is actually on.
				position = page;
				setNumberText(page + 1, urls.size());
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void setNumberText(int position, int size) {
		numberText.setText(position + " / " + size);
	}
}
