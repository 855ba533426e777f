/*
 * Shows a fixed troubleshooting list of three entries and opens a FaultDialog for the one tapped.
 * loadGuideItems fills guideItems once, from onCreateView, while the list is empty. GuideAdapter
 * draws each entry's icon and title. onListItemClick maps the tapped title resource to its cause
 * and remedy resources, which go to the dialog as int arguments.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.LoggingFragment;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends LoggingFragment implements View.OnClickListener
{
	/**
	 * Outlives view re-creation; the isEmpty check in onCreateView stops the three entries being
	 * added twice.
	 */
	private List<SettingMenuFragment.MenuItem2> guideItems = new ArrayList<SettingMenuFragment.MenuItem2>();

	@Override
	protected String getLogTag()
	{
		return "FragmentGuide";
	}

	private void showFaultDialog(int detail, int cause, int remedy)
	{
		FaultDialog fragment = new FaultDialog();

		Bundle args = new Bundle();
		// Resource ids, not strings, are passed in the arguments.
		args.putInt("key.fault", detail);
		args.putInt("key.cause", cause);
		args.putInt("key.remedy", remedy);
		fragment.setArguments(args);

		fragment.show(getFragmentManager(), "DialogFault");
	}

	private void loadGuideItems()
	{
		// All entries share one icon; only the title resource differs.
		guideItems.add(new SettingMenuFragment.MenuItem2(R.drawable.guide_select_ic, R.string.guide_detail_1));
		guideItems.add(new SettingMenuFragment.MenuItem2(R.drawable.guide_select_ic, R.string.guide_detail_2));
		guideItems.add(new SettingMenuFragment.MenuItem2(R.drawable.guide_select_ic, R.string.guide_detail_3));
	}

	private class GuideAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public GuideAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return guideItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return guideItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Reuses convertView. Icon and text are set on every call, so a recycled row shows its
			// current entry.
			if (view == null)
				view = inflater.inflate(R.layout.list_item_guide, null);
			ImageView icon = (ImageView) view.findViewById(R.id.micon);
			TextView text = (TextView) view.findViewById(R.id.mtext);
			icon.setImageResource(guideItems.get(position).iconRes);
			text.setText(guideItems.get(position).titleRes);
			return view;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new GuideAdapter(getActivity()));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (guideItems.isEmpty())
			loadGuideItems();

		View v = inflater.inflate(R.layout.fragment_guide, container, false);

		v.findViewById(R.id.back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.troubleshoot_guide);

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Matches on the title resource rather than the position, so the mapping still holds if
		// the entries are reordered. A title not listed here opens nothing.
		int text = guideItems.get(position).titleRes;
		if (text == R.string.guide_detail_1)
		{
			showFaultDialog(R.string.guide_detail_1, R.string.guide_cause_1, R.string.guide_remedy_1);
		} else if (text == R.string.guide_detail_2)
		{
			showFaultDialog(R.string.guide_detail_2, R.string.guide_cause_2, R.string.guide_remedy_2);
		} else if (text == R.string.guide_detail_3)
		{
			showFaultDialog(R.string.guide_detail_3, R.string.guide_cause_3, R.string.guide_remedy_3);
		}
	}
}
