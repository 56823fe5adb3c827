/*
 * Base fragment that dismisses the soft keyboard whenever it starts or stops. It also gives its
 * root view a click handler that does nothing and, if its layout shows an ID_BTN_LEFT button,
 * makes that button pop the fragment back stack.
 */
package com.tortalix.football.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.tortalix.football.R;

public class BaseFragment extends Fragment {
	@Override
	public void onStart() {
		super.onStart();

		// Needs an attached activity and a non-null root view, so subclasses must return a view
		// from onCreateView.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//在这里屏蔽子view的点击事件
				//这样可以保证弹出的遮罩下面的view不会响应点击
			}
		});

		Button btnBack = (Button) getView().findViewById(R.id.ID_BTN_LEFT);

		// Visibility is checked only here, so a button made visible after onStart gets no back
		// handler.
		if (btnBack != null && btnBack.getVisibility() == View.VISIBLE) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getFragmentManager().popBackStack();
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

}
