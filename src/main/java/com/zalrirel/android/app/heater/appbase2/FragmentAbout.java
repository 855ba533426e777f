/*
 * Shows a static about screen with its title set to the about string and a back button.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseFragment2;

public class FragmentAbout extends BaseFragment2 implements View.OnClickListener {

	public static final String TAG = "FragmentAbout";

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back) {
			// Pops the fragment manager's back stack, so it returns to the previous screen only if
			// this fragment was shown through a back-stack transaction.
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		view.findViewById(R.id.back).setOnClickListener(this);
		((TextView)view.findViewById(R.id.title)).setText(R.string.about);
		return view;
	}
}
