/*
 * Runs a password-change screen for one heater. onCreateView wires the back and save buttons and
 * the three password fields. onClick checks the new password locally, shows a non-cancelable
 * progress dialog and calls heater.changePassword. onEvent turns the device's reply codes into
 * field errors, toasts or dialogs. The progress, OK and OK/Cancel dialogs are each held in a field
 * that is null when none is shown, so each show method creates at most one at a time and each hide
 * or dismiss method clears the field again.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.base.app.OkCancelDialog;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.heater.appbase.HeaterBaseFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.util.AndroidUtils;

public class ChangePasswordFragment extends HeaterBaseFragment implements View.OnClickListener
{
	/**
	 * Null whenever no progress dialog is showing; showProgress and hideProgress keep this in step
	 * with what is on screen.
	 */
	private ProgressDialog progressDialog;
	private OkDialog okDialog;
	private OkCancelDialog okCancelDialog;
	
	@Override
	protected String getLogTag()
	{
		return "FragmentChangePassword";
	}

	@Override
	protected void closeFragment()
	{
		// The progress dialog is built on the activity rather than on this fragment's view, so it
		// is dismissed here before the fragment goes away.
		hideProgress();
		super.closeFragment();
	}

	private void showOkDialog(int content)
	{
		// A second call while the dialog is up does nothing, so a later message does not replace
		// the one already shown until the user taps OK.
		if (okDialog == null)
		{
			okDialog = new OkDialog();
			
			Bundle args = new Bundle();
			// The title is the device's name; the content resource id is turned into text here.
			args.putString("key.title", device.getName());
			args.putString("key.content", getString(content));
			okDialog.setArguments(args);
			okDialog.setListener(new OkDialog.OkListener()
			{
				@Override
				public void onOk()
				{
					// Dismissing through this method also clears okDialog, so the next error can
					// open a new dialog.
					dismissOkDialog();
				}
			});
			
			okDialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
		}
	}
	
	private void showFieldError(EditText errorField, CharSequence error)
	{
		// Focus is moved first so the error popup appears on the field the user must fix.
		errorField.requestFocus();
		errorField.setError(error);
	}
	
	private void showProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			// The user cannot cancel it, so it stays until hideProgress runs from a reply event,
			// cancelProgress or closeFragment.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getText(R.string.updating));
			progressDialog.show();
		}
	}

	private void hideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the reference lets the next showProgress create a fresh dialog.
			progressDialog = null;
		}
	}

	@Override
	protected void cancelProgress()
	{
		hideProgress();
	}

	private void dismissOkDialog()
	{
		if (okDialog != null)
		{
			okDialog.dismiss();
			okDialog = null;
		}
	}
	
	private void showReduceSecurityDialog()
	{
		// Same one-at-a-time guard as showOkDialog.
		if (okCancelDialog == null)
		{
			okCancelDialog = new OkCancelDialog();
			
			Bundle arguments = new Bundle();
			arguments.putCharSequence("key.title", device.getName());
			arguments.putCharSequence("key.content", 
					getString(R.string.device_compatibility_issue_reduce_security_level));
			
			okCancelDialog.setArguments(arguments);
			okCancelDialog.setListener(new OkCancelDialog.OkCancelListener()
			{
				@Override
				public void onOk()
				{
					//需要将设备的安全级别降低
					DeviceSecurity.setSecurityReduced(getContext(), true);
					// Both buttons close the dialog, and only OK changes the stored setting; the
					// password change is not sent again from here.
					dismissOkCancelDialog();
				}
				
				@Override
				public void onCancel()
				{
					dismissOkCancelDialog();
				}
			});
			okCancelDialog.show(getActivity().getSupportFragmentManager(), "DialogOkCancel");
		}
	}

	private void dismissOkCancelDialog()
	{
		if (okCancelDialog != null)
		{
			okCancelDialog.dismiss();
			okCancelDialog = null;
		}
	}
	
	@Override
	public void onEvent(EngineHost engine, int event, Object data)
	{
		// React to any bluetooth state changes of this device.
		if (heater == engine)
		{
			// Only events from this fragment's own heater get here, compared by reference.
			switch (event)
			{
			case 10000:
				// Event 10000 with the heater in state 5 closes the screen, which also drops any
				// progress dialog.
				if (heater.getState() == 5)
					closeFragment();
				break;
			case 10001:
				// For event 10001 the data is an Integer result code. Codes 20107 and 20108 put an
				// error on the old or new password field, 20105 and 20106 show a toast, and 20112
				// and 20113 open a dialog. Any other code leaves the progress dialog showing.
				switch ((Integer) data)
				{
				case 20107:
					hideProgress();
					showFieldError((EditText) getView().findViewById(R.id.old_password), 
							getString(R.string.password_wrong));
					break;
				case 20108:
					hideProgress();
					showFieldError((EditText) getView().findViewById(R.id.new_password), 
							getString(R.string.password_wrong));
					break;
				case 20105:
					hideProgress();
					AndroidUtils.showToast(getContext(), R.string.password_change_error, Toast.LENGTH_LONG);
					break;
				case 20106:
					hideProgress();
					AndroidUtils.showToast(getContext(), R.string.password_change_error_partial, Toast.LENGTH_LONG);
					break;
				case 20112:
					hideProgress();
					showOkDialog(R.string.device_compatibility_issue_when_change_password);
					break;
				case 20113:
					hideProgress();
					showReduceSecurityDialog();
					break;
				default:
					break;
				}
				break;
			// Event 10102 ends the request with a short success toast; the fragment stays open.
			case 10102:
				hideProgress();
				AndroidUtils.showToast(getContext(), R.string.password_change_success);
				break;
			}
		}
	}

	@Override
	public void onDeviceAdded(EngineHost engine)
	{
	}

	@Override
	public void onDeviceRemoved(EngineHost engine)
	{
		// Closes only when the removed engine is this fragment's device.
		if (engine == device)
			closeFragment();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			hideKeyboard();
			closeFragment();
			break;
		case R.id.action:
			// The limits come from the same integer resources that fill the new-password hint in
			// onCreateView.
			int lengthMin = getActivity().getResources().getInteger(R.integer.password_min_length);
			int lengthMax = getActivity().getResources().getInteger(R.integer.password_max_length);

			EditText oldPasswordField = (EditText) getActivity().findViewById(R.id.old_password);
			EditText newPasswordField = (EditText) getActivity().findViewById(R.id.new_password);
			EditText retypePasswordField = (EditText) getActivity().findViewById(R.id.retype_new_password);

			// Checks run in order and stop at the first failure: mismatch, then too short, then
			// too long, each reported on the new-password field. Example: with limits of 4 and 8,
			// a matching new password of 3 characters gives too-short and one of 9 gives too-long.
			// The old password is not checked locally.
			if (!newPasswordField.getText().toString().equals(retypePasswordField.getText().toString()))
				showFieldError(newPasswordField, getActivity().getText(R.string.password_mismatch));
			else if (newPasswordField.getText().toString().length() < lengthMin)
				showFieldError(newPasswordField, getActivity().getText(R.string.password_too_short));
			else if (newPasswordField.getText().toString().length() > lengthMax)
				showFieldError(newPasswordField, getActivity().getText(R.string.password_too_long));
			else
			{
				hideKeyboard();
				// The progress dialog goes up before the request, so the reply handlers in onEvent
				// have one to hide.
				showProgress();
				heater.changePassword(
						oldPasswordField.getText().toString(), 
						newPasswordField.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_change_password, container, false);

		v.findViewById(R.id.back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.password);

		TextView actionButton = (TextView) v.findViewById(R.id.action);
		actionButton.setText(R.string.save);
		actionButton.setOnClickListener(this);

		((TextView) v.findViewById(R.id.new_password_label)).setText(getActivity().getResources()
				.getString(
						R.string.password_new_hint,
						getActivity().getResources().getInteger(R.integer.password_min_length),
						getActivity().getResources().getInteger(R.integer.password_max_length)));

		EditText oldPasswordField = (EditText) v.findViewById(R.id.old_password);
		oldPasswordField.addTextChangedListener(new PasswordTextWatcher(oldPasswordField));

		EditText passwordField = (EditText) v.findViewById(R.id.new_password);
		passwordField.addTextChangedListener(new PasswordTextWatcher(passwordField));

		EditText retypePasswordField = (EditText) v.findViewById(R.id.retype_new_password);
		retypePasswordField.addTextChangedListener(new PasswordTextWatcher(passwordField));

		return v;
	}
}
