/*
 * Shows the guide images in a ViewPager, inflating one ImageView per page as the pager asks for
 * it, and closes the guide when the last image is tapped by popping the fragment manager's back
 * stack.
 */
package com.tortalix.football.activity_fragment.publics;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortalix.football.R;
import com.tortalix.football.common.BaseFragment;

/**
 * 引导页: 点击最后一页关闭.
 */
public class FragmentStart extends BaseFragment {
	/**
	 * Array order is page order, and the last entry is the only page that closes the guide.
	 */
	private static final int[] PAGES = { R.drawable.yindao_1, R.drawable.yindao_2, R.drawable.yindao_3, R.drawable.yindao_4 };

	public static FragmentStart create() {
		return new FragmentStart();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager viewPager = (ViewPager) inflater.inflate(R.layout.fragment_start, container, false);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup pager, int position) {
				ImageView page = (ImageView) inflater.inflate(R.layout.item_start, pager, false);
				page.setImageResource(PAGES[position]);
				// Only the last page gets a click listener; earlier pages can only be swiped.
				if (position == PAGES.length - 1) {
					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							getFragmentManager().popBackStack();
						}
					});
				}
				// The pager neither adds nor removes page views itself. The view added here is
				// also the key returned, which is why isViewFromObject compares them directly and
				// destroyItem removes that same view.
				pager.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup pager, int position, Object object) {
				pager.removeView((View) object);
			}
		});
		return viewPager;
	}
}
