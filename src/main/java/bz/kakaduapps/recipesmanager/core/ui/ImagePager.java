/*
 * Shows a swipeable set of photos. setImage stores the photo list and page layout, then installs a
 * fresh adapter. That adapter inflates one page per photo and loads its image from the web link,
 * or else from the local file path. When a listener is set, it also tags the page with its
 * position and attaches the listener. The listener is read only when a page is instantiated, so
 * pages built before setListener is called get no click handler.
 */
package bz.kakaduapps.recipesmanager.core.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Вьюпагер с фотографиями
 */

public class ImagePager extends ViewPager {

	private ArrayList<PhotoEntity> listUrls;
	private View.OnClickListener listener;
	/**
	 * Default page layout. Whatever layout is used must contain a view with id image, because that
	 * view is cast to ImageView.
	 */
	private int resLayout = R.layout.image_small;

	public ImagePager(Context context) {
		super(context);
	}

	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list is kept by reference. A new adapter is installed on each call, so the page count is
	 * read again from the new list.
	 */
	public void setImage(ArrayList<PhotoEntity> list, int resLayout) {
		listUrls = list;
		this.resLayout = resLayout;
		setAdapter(new ImagePageAdapter());
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	private class ImagePageAdapter extends PagerAdapter {

		public ImagePageAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			View v = View.inflate(getContext(), resLayout, null);
			ImageView image = (ImageView) v.findViewById(R.id.image);

			PhotoEntity entity = listUrls.get(position);
			// A web link takes priority over a local link. When both are empty, the image view is
			// left as inflated.
			if (!TextUtils.isEmpty(entity.getWebLink())) {
				ImageLoader.getInstance().displayImage(entity.getWebLinkFull(), image);
			} else if (!TextUtils.isEmpty(entity.getLocalLink())) {
				ImageLoader.getInstance().displayImage("file://" + entity.getLocalLink(), image);
			}

			if (listener != null) {
				// The position tag lets one shared listener tell which photo was tapped.
				v.setTag(position);
				v.setOnClickListener(listener);
			}
			collection.addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null list, as before setImage is first called, gives an empty pager.
			return listUrls != null ? listUrls.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}
}
