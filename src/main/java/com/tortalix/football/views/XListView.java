/*
 * A ListView with a pull-down header and a load-more footer, both driven from onTouchEvent. A move
 * at the top grows the header's height, and a move at the end pushes up the footer's bottom
 * margin. On release, a header pulled past its content's height starts a refresh, and a footer
 * margin over 50 starts a load. The hints and spinners follow the refreshing and loading flags.
 * These flags stay set until the owner calls stopRefresh or stopLoadMore, so repeated pulls or
 * taps call the listener once per cycle.
 */
package com.tortalix.football.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.R;

/**
 * 下拉刷新、上拉加载更多的列表: 头部下拉超过其完整高度后松开即刷新, 点击或在末尾上拉底部即加载更多.
 */
public class XListView extends ListView implements View.OnClickListener {
	/**
	 * Finger travel is divided by this: a 100-pixel move changes the height or margin by 55.
	 */
	private static final float OFFSET_RATIO = 1.8f; // 拉动阻尼
	/**
	 * Compared with the footer's bottom margin, in pixels.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过此距离松开即加载

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;
	/**
	 * -1 means no gesture is in progress, and the first move after it counts as zero travel.
	 */
	private float mLastY = -1;

	private final View mHeaderView;
	private final View mHeaderContent;
	private final View mHeaderArrow;
	private final View mHeaderProgress;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	private boolean mRefreshing;

	private final View mFooterContent;
	private final View mFooterProgress;
	private final TextView mFooterHint;
	private boolean mPullLoadEnable;
	private boolean mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// ListView measures a row of height 0 as wrap_content: the header's height is set inside a holder row
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		LinearLayout headerHolder = new LinearLayout(context);
		// Height 0 starts the header collapsed; setHeaderHeight changes this same layout param as
		// the finger moves.
		headerHolder.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Added as not selectable, so tapping it is not an item click; it still takes adapter
		// position 0.
		addHeaderView(headerHolder, null, false);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(this);
		addFooterView(footerView, null, false);
		// Load more starts disabled, with the footer content gone, until the owner enables it.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	/**
	 * Does nothing unless a refresh is running. The flag is cleared first, so the hint shows the
	 * arrow again and the reset collapses the header to 0.
	 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHint(R.string.xlistview_header_hint_normal);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// Only the hint needs resetting here, because every release already sets the footer
			// margin back to 0.
			setFooterHint(R.string.xlistview_footer_hint_normal);
		}
	}

	@Override
	public void onClick(View view) {
		startLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only while the first row shows and no refresh runs;
			// once open, it also shrinks on upward moves. setSelection(0) keeps the rows from
			// scrolling at the same time.
			if (getFirstVisiblePosition() == 0 && !mRefreshing && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
				setSelection(0);
			} else if (mPullLoadEnable && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				// An upward pull gives a negative delta, so subtracting it grows the margin: a
				// 100-pixel pull up adds 55.
				setFooterMargin(getFooterMargin() - (int) (deltaY / OFFSET_RATIO));
			}
			break;
		// Up, cancel and any other action end the gesture.
		default:
			mLastY = -1;
			// The flag is set before the reset below, so the header settles at its content's full
			// height instead of collapsing.
			if (!mRefreshing && getHeaderHeight() > mHeaderContent.getLayoutParams().height) {
				mRefreshing = true;
				setHeaderHint(R.string.xlistview_header_hint_loading);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			resetHeaderHeight();
			// A margin of 51 or more loads; either way the margin then returns to 0.
			if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			setFooterMargin(0);
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Ignored while load more is disabled or a load is running, so a second tap during a load
		// does nothing.
		if (mPullLoadEnable && !mPullLoading) {
			mPullLoading = true;
			setFooterHint(R.string.xlistview_header_hint_loading);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
		// Clamped at 0, so pushing up past the closed state never gives a negative height.
		params.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(params);
		if (!mRefreshing) {
			// While no refresh runs, the hint changes to ready once the header passes its
			// content's height.
			setHeaderHint(params.height > mHeaderContent.getLayoutParams().height
					? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
	}

	// 松开后回弹: 刷新中停在完整高度, 否则收起
	private void resetHeaderHeight() {
		setHeaderHeight(mRefreshing ? mHeaderContent.getLayoutParams().height : 0);
	}

	private void setHeaderHint(int resId) {
		mHeaderHint.setText(resId);
		mHeaderArrow.setVisibility(mRefreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.INVISIBLE);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		// Clamped at 0, so a downward move cannot push the margin negative.
		params.bottomMargin = Math.max(margin, 0);
		mFooterContent.setLayoutParams(params);
		if (!mPullLoading && mPullLoadEnable) {
			setFooterHint(params.bottomMargin > PULL_LOAD_MORE_DELTA
					? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		}
	}

	private void setFooterHint(int resId) {
		mFooterHint.setText(resId);
		mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.INVISIBLE);
	}
}
