/*
 * Hosts a row of radio-button tabs above a container and swaps the container's fragment to the
 * dashboard, available, assigned, delivered or missed screen as the checked tab changes, updating
 * the action-bar title to match. onCreateView inflates the layout and calls bindViews. bindViews
 * wires the action-bar buttons, shows or hides the notification badge from stored preferences,
 * loads the dashboard and, for drivers lacking accept_load, hides the available tab. Other code
 * switches tabs through setCurrentTab once the view exists.
 */
package com.mitaza.mbloads.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Preference;

public class TabFragment extends BaseFragment
{
	private RadioGroup rgTab;
	private TextView tvTitle, tvNotificationCount;

	/*
	While driver logged-in, if accept_load permission is denied, then hide Available tab
	 */
	private void hideTabViewPermissionwise(View view)
	{
		MbLoads application = (MbLoads) getActivity().getApplication();

		// Both conditions must hold: a non-driver keeps the tab even without the permission.
		if (!application.getUserPermissions().contains("accept_load") && application.isDriver())
		{
			((RadioButton) view.findViewById(R.id.fragment_tab_available)).setVisibility(View.GONE);
			// The group's weight sum becomes 4, so the tabs still visible are measured against 4
			// once this one is gone.
			rgTab.setWeightSum(4);
		}
	}

	/*
	Replaces the fragment container according to tab selected
	 */
	private void setFragment(int id)
	{
		// Uses the activity's fragment manager, so the container id is looked up in the activity's
		// view hierarchy.
		FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

		if (id == R.id.fragment_tab_dashboard)
		{
			// Each selection builds a fresh fragment instance, so returning to a tab reloads it
			// rather than reusing the earlier one.
			transaction.replace(R.id.fragment_tab_container, new DashboardFragment());
			tvTitle.setText(getString(R.string.tab_title_dashboard));
		}
		else if (id == R.id.fragment_tab_available)
		{
			transaction.replace(R.id.fragment_tab_container, new AvailableFragment());
			tvTitle.setText(getString(R.string.tab_title_available));
		}
		else if (id == R.id.fragment_tab_assigned)
		{
			transaction.replace(R.id.fragment_tab_container, new AssignedFragment());
			tvTitle.setText(getString(R.string.tab_title_assigned));
		}
		else if (id == R.id.fragment_tab_delivered)
		{
			transaction.replace(R.id.fragment_tab_container, new DeliveredFragment());
			tvTitle.setText(getString(R.string.tab_title_delivered));
		}
		else if (id == R.id.fragment_tab_missed)
		{
			transaction.replace(R.id.fragment_tab_container, new MissedFragment());
			tvTitle.setText(getString(R.string.tab_title_missed));
		}
		// An id that matches no branch still commits an empty transaction, leaving both the
		// container and the title unchanged.
		transaction.commit();
	}

	/*
	Binds all the views
	 */
	@Override
	protected void bindViews(View view)
	{
		rgTab = (RadioGroup) view.findViewById(R.id.fragment_tab_rg_tabs);

		// actionbar elements
		ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
		ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);

		tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
		tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

		Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();

		// The count is stored as a string: exactly "0" hides the badge, and any other value, such
		// as "3", is shown as text.
		if (preference.getNotificationCount().equalsIgnoreCase("0"))
		{
			tvNotificationCount.setVisibility(View.GONE);
		}
		else
		{

			tvNotificationCount.setVisibility(View.VISIBLE);
			tvNotificationCount.setText(preference.getNotificationCount() + "");
		}

		setBadgeViews(tvNotify, tvNotificationCount);

		// click listeners
		ibMessage.setOnClickListener(this);
		ibNotification.setOnClickListener(this);
		ibToggle.setOnClickListener(this);
		rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				setFragment(checkedId);
			}
		});

		// Runs after rgTab and the listener are set, so the dashboard loads on open even though no
		// radio button is checked here.
		setFragment(R.id.fragment_tab_dashboard);
		hideTabViewPermissionwise(view);
	}

	public void notifyMessage()
	{
		updateMessageBadge();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_tab, container, false);
		bindViews(view);
		return view;
	}

	/*
	Tab that should be shown
	 */
	public void setCurrentTab(int tabid)
	{
		// getView() is non-null only after onCreateView, so this must not be called earlier.
		RadioButton tab = (RadioButton) getView().findViewById(tabid);
		if (tab != null)
		{
			tab.setChecked(true);
		}
		// Also called directly, because checking an already checked button fires no change event,
		// so the listener alone would not reload the tab.
		setFragment(tabid);
	}
}
