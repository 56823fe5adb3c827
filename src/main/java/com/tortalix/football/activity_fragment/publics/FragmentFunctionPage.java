/*
 * Runs a four-page tab screen: a ViewPager whose adapter holds one instance each of
 * FragmentHomePage, FragmentNiuRenBang, FragmentDuiHuan and FragmentMy, plus four bar buttons. A
 * button click looks up its page's index by fragment class and scrolls the pager there. The page
 * change that follows disables the selected page's button, enables the other three and calls
 * fragmentWillShow on that page. The click and page callbacks find the pager through mRootView, so
 * they rely on onCreateView having run first.
 */
package com.tortalix.football.activity_fragment.publics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.bang.FragmentNiuRenBang;
import com.tortalix.football.activity_fragment.cai.FragmentHomePage;
import com.tortalix.football.activity_fragment.huan.FragmentDuiHuan;
import com.tortalix.football.activity_fragment.my.FragmentMy;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.kernel.KernelManager;
import com.tortalix.football.listener.IFragmentListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentFunctionPage extends BaseFragment implements OnClickListener, OnPageChangeListener {

	private View mRootView;

	public static FragmentFunctionPage create() {
		return new FragmentFunctionPage();
	}

	/**
	 * Builds its page list once, in the constructor; the order there fixes each page's index,
	 * which getFragmentIndex and onPageSelected both read back.
	 */
	class FunctionPageAdapter extends FragmentPagerAdapter {

		private List<Fragment> mFragmentList = new ArrayList<>();

		/**
		 * Not calling super.destroyItem keeps a page attached when it leaves the pager's offscreen
		 * range, so the four instances from the constructor stay in place.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {// 只记录日志，不销毁页面
			Log.e(this.getClass() + ".destroyItem()", "object:" + object);
		}

		public FunctionPageAdapter(FragmentManager fm) {
			super(fm);
			// Order sets the indices: FragmentHomePage 0, FragmentNiuRenBang 1, FragmentDuiHuan 2,
			// FragmentMy 3.
			mFragmentList.add(FragmentHomePage.create());
			mFragmentList.add(FragmentNiuRenBang.create());
			mFragmentList.add(FragmentDuiHuan.create());
			mFragmentList.add(FragmentMy.create());
		}

		/**
		 * Returns the stored instance rather than a new fragment, so callers can use getItem to
		 * reach the live page at a position.
		 */
		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_function, container, false);
		ViewPager viewPager = (ViewPager) mRootView.findViewById(R.id.ID_VIEWPAGER);
		// Pages are added through this fragment's own FragmentManager, not a child manager.
		viewPager.setAdapter(new FunctionPageAdapter(getFragmentManager()));
		viewPager.setOnPageChangeListener(this);

		// Page 0 is shown first, and ViewPager does not call onPageSelected for the initial page,
		// so bar 1 is disabled here by hand to match.
		mRootView.findViewById(R.id.ID_BTN_BAR_1).setEnabled(false);
		mRootView.findViewById(R.id.ID_BTN_BAR_1).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_BTN_BAR_2).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_BTN_BAR_3).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_BTN_BAR_4).setOnClickListener(this);

		// On first start, FragmentStart is layered over R.id.container and put on the back stack,
		// so back removes it again.
		if (KernelManager._GetObject().isFirstStart()) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.container, FragmentStart.create()).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
		}

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		ViewPager viewPager = (ViewPager) mRootView.findViewById(R.id.ID_VIEWPAGER);
		// Stays -1 for any view id not in the switch, and the pager is then left where it is.
		int index = -1;
		switch (v.getId()) {
		case R.id.ID_BTN_BAR_1:
			index = getFragmentIndex(FragmentHomePage.class);
			break;
		case R.id.ID_BTN_BAR_2:
			index = getFragmentIndex(FragmentNiuRenBang.class);
			break;
		case R.id.ID_BTN_BAR_3:
			index = getFragmentIndex(FragmentDuiHuan.class);
			break;
		case R.id.ID_BTN_BAR_4:
			index = getFragmentIndex(FragmentMy.class);
			break;
		}
		// Example: BAR_3 gives getFragmentIndex(FragmentDuiHuan.class) = 2, so setCurrentItem(2,
		// true) animates to page 2, and that in turn calls onPageSelected(2).
		if (index >= 0) {
			viewPager.setCurrentItem(index, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		View rootView = getView();
		Button btnBar1 = (Button) rootView.findViewById(R.id.ID_BTN_BAR_1);
		Button btnBar2 = (Button) rootView.findViewById(R.id.ID_BTN_BAR_2);
		Button btnBar3 = (Button) rootView.findViewById(R.id.ID_BTN_BAR_3);
		Button btnBar4 = (Button) rootView.findViewById(R.id.ID_BTN_BAR_4);

		ViewPager viewPager = (ViewPager) mRootView.findViewById(R.id.ID_VIEWPAGER);
		FunctionPageAdapter adapter = (FunctionPageAdapter) viewPager.getAdapter();
		// Every page must implement IFragmentListener, or this cast throws.
		IFragmentListener fragment = (IFragmentListener) adapter.getItem(position);
		// Exactly one button, the selected page's, ends up disabled; e.g. position 3 yields
		// FragmentMy, so bar 4 is disabled and bars 1 to 3 enabled.
		if (fragment instanceof FragmentHomePage) {
			btnBar1.setEnabled(false);
			btnBar2.setEnabled(true);
			btnBar3.setEnabled(true);
			btnBar4.setEnabled(true);
		} else if (fragment instanceof FragmentMy) {
			btnBar1.setEnabled(true);
			btnBar2.setEnabled(true);
			btnBar3.setEnabled(true);
			btnBar4.setEnabled(false);
		} else if (fragment instanceof FragmentNiuRenBang) {
			btnBar1.setEnabled(true);
			btnBar2.setEnabled(false);
			btnBar3.setEnabled(true);
			btnBar4.setEnabled(true);
		} else if (fragment instanceof FragmentDuiHuan) {
			btnBar1.setEnabled(true);
			btnBar2.setEnabled(true);
			btnBar3.setEnabled(false);
			btnBar4.setEnabled(true);
		}

		// Runs after the buttons are updated, on every selection whether it came from a swipe or a
		// bar click.
		fragment.fragmentWillShow();
	}

	/**
	 * Scans the adapter's pages in order and returns the first position whose fragment is an
	 * instance of the class (subclasses match too), or -1 if none does; FragmentNiuRenBang.class
	 * gives 1.
	 */
	private int getFragmentIndex(Class<?> fragmentClass) {
		ViewPager viewPager = (ViewPager) mRootView.findViewById(R.id.ID_VIEWPAGER);
		FunctionPageAdapter adapter = (FunctionPageAdapter) viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Fragment item = adapter.getItem(i);
			if (fragmentClass.isInstance(item))
				return i;
		}
		return -1;
	}
}
