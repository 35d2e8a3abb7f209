/*
 * Builds the ad popup from a TreeNodes list. onCreate sizes the pager from the first ad's cached
 * picture, fills it through the inner pager adapter, and adds one dot per ad when there is more
 * than one. The page-change listener and setPoint keep the dot colours in step with the pager.
 * Each page shows a placeholder and then loads its picture through ImageCache. onCreate reads the
 * first ad directly.
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.pelralor.R;

import com.drameria.data.ImageCache;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.DPI;

/**
 * Ad popup: one page per ad showing its pic_url, dots for the current page and a close button.
 * Tapping a picture closes the dialog and passes the picture view, tagged with the ad's TreeNode,
 * to the listener.
 */
public class AdDialog extends Dialog {
	private TreeNodes mAds;
	private DataWrapContext mDataWrapContext;
	private View.OnClickListener mOnClickListener;
	private LinearLayout mPointLayout;

	/**
	 * Keeps the ads and the context that gives the screen width, the cache folder and image
	 * loading; nothing is built until onCreate.
	 */
	public AdDialog(Context context, TreeNodes aAds, DataWrapContext aDataWrapContext) {
		super(context, R.style.MyDialog);
		mAds = aAds;
		mDataWrapContext = aDataWrapContext;
	}

	/**
	 * The listener is read when a picture is tapped, so it may be set after show; with none set, a
	 * tap only closes the dialog.
	 */
	public void setOnClickListener(View.OnClickListener aListener) {
		mOnClickListener = aListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ad);
		setCanceledOnTouchOutside(true);

		// Pages are 4/5 of the screen wide, shaped like the first picture when an earlier showing
		// left it in the image cache, else square.
		int width = mDataWrapContext.getScreenWidth() * 4 / 5;
		int height = width;
		// Finds the cached file by the pic_url string's hashCode with a ".che" suffix under the
		// image cache folder.
		String file = mDataWrapContext.getImageCacheFileDir() + mAds.getTreeNode(0).getSubNodes().getTreeNode("pic_url").hashCode() + ".che";
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the picture size, not its pixels; a missing or unreadable
		// file leaves the sizes not positive, so the square stays.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opts);
		if (opts.outWidth > 0 && opts.outHeight > 0) {
			// Example: width 800 and a 600x300 picture give 800*300/600 = 400; multiplying before
			// dividing keeps integer division from cutting the ratio to 0.
			height = width * opts.outHeight / opts.outWidth;
		}
		ViewPager pager = (ViewPager) findViewById(R.id.dialog_ad_content);
		pager.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		pager.setAdapter(new AdPagerAdapter());

		mPointLayout = (LinearLayout) findViewById(R.id.dialog_ad_point);
		// A single ad gets no dots, and setPoint then has no children to colour.
		if (mAds.size() > 1) {
			int size = DPI.dip2px(getContext(), 6);
			for (int i = 0; i < mAds.size(); i++) {
				View point = new View(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				// Half-size margins on both sides leave one full dot width between neighbours:
				// with a 6dp dot that is 3dp + 3dp.
				lp.setMargins(size / 2, 0, size / 2, 0);
				mPointLayout.addView(point, lp);
			}
			// Page 0 shows first, so its dot starts highlighted.
			setPoint(0);
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPoint(position);
			}
		});

		findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Colours the dot at aIndex orange and every other dot grey; dot i matches page i because
	 * onCreate adds the dots in page order.
	 */
	private void setPoint(int aIndex) {
		for (int i = 0; i < mPointLayout.getChildCount(); i++) {
			mPointLayout.getChildAt(i).setBackgroundColor(i == aIndex ? 0xFFFF6633 : 0xFFC8C8C8);
		}
	}

	private class AdPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mAds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new ImageView; the placeholder shows until loading ends and is also
			// used as the error image.
			TreeNode node = mAds.getTreeNode(position);
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(R.drawable.wwj1);
			imageView.setTag(node);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mOnClickListener != null) {
						mOnClickListener.onClick(v);
					}
				}
			});
			// The view itself is returned as the page object, which is why isViewFromObject
			// compares by identity and destroyItem removes the object directly.
			container.addView(imageView);
			// A separate ImageCache per page, so each page's picture loads on its own.
			ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
			imageCache.setComputeImage(true);
			imageCache.setErrorImageResource(R.drawable.wwj1);
			imageCache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
			imageCache.setImageView(imageView);
			imageCache.load();
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
