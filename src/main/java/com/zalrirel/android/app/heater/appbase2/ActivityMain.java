/*
 * Runs the heater app's main screen: a welcome fragment first, then, on its timeout, the main
 * fragment, plus a setup wizard layered over it until SetupHelper records setup as complete. The
 * setupDone flag and the inherited initialized flag together gate when the
 * HeaterActivityController component manager is resumed, so it starts only once setup has
 * finished, and it is paused on every stop.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.BaseMainActivity;
import com.zalrirel.android.app.base.app.ComponentManager;
import com.zalrirel.android.app.heater.appbase.HeaterActivityController;
import com.zalrirel.android.app.heater.service.HeaterService;

public class ActivityMain extends BaseMainActivity implements WizardFragment.WizardCallback {

	/**
	 * False while the wizard is pending; onStart resumes only when this and initialized are both
	 * true.
	 */
	private boolean setupDone;

	@Override
	protected ComponentManager createComponentManager(android.support.v7.app.AppCompatActivity activity) {
		return new HeaterActivityController(activity);
	}

	@Override
	protected boolean shouldShowWelcome() {
		return true;
	}

	@Override
	protected void showWelcome() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_main_container, new WelcomeFragment(), "FragmentWelcome").commit();
	}

	@Override
	public void onWelcomeTimeout() {
		initialized = true;
		setupViews();

		if (SetupHelper.isComplete(this)) {
			setupDone = true;
			checkBluetooth();
			getComponentManager().resume();
		} else {
			// Skips the Bluetooth check and resume here; onWizardFinished does both once setup
			// ends.
			showWizard();
		}
	}

	@Override
	protected void setupViews() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_main_container, new MainFragment(), "FragmentMain").commit();
	}

	@Override
	protected Class getServiceClass() {
		return HeaterService.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (initialized && setupDone) {
			getComponentManager().resume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		getComponentManager().pause();
	}

	public void showWizard() {
		// Uses add, not replace, so MainFragment stays in the container beneath the wizard.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.activity_main_container, new WizardFragment(), "FragmentWizard")
				.commit();
	}

	@Override
	public void onWizardFinished() {
		setupDone = true;
		SetupHelper.markComplete(this);

		// Looks up by the tag used in showWizard; that tag must stay in sync.
		getSupportFragmentManager().beginTransaction()
				.remove(getSupportFragmentManager().findFragmentByTag("FragmentWizard")).commit();

		checkBluetooth();
		getComponentManager().resume();
	}
}
