/*
 * Concrete launch activity built on EntryActivityBase using the AndroidAnnotations runtime and
 * ORMLite. onCreate obtains the database helper and the UserPreset DAO before the base routing
 * runs, and onDestroy releases that helper. The setContentView overloads notify registered view
 * listeners after each layout change, and runAction is moved onto the main thread.
 */
package com.quarinia.audio;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.model.UserPreset;

public final class EntryActivity_
		extends com.quarinia.audio.EntryActivityBase implements org.androidannotations.api.view.HasViews
{

	private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This activity's notifier is current only for the length of onCreate, and the previous
		// one is restored afterwards; initDao runs before super.onCreate so userPresetDao is
		// already set when the base routing runs.
		org.androidannotations.api.view.OnViewChangedNotifier onCreateUnregistrar = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
		initDao(savedInstanceState);
		super.onCreate(savedInstanceState);
		org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onCreateUnregistrar);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		return findViewById(id);
	}

	private DatabaseHelper databaseHelper;

	private void initDao(Bundle savedInstanceState)
	{
		databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			userPresetDao = databaseHelper.getDao(UserPreset.class);
		} catch (java.sql.SQLException e) {
			Log.e("EntryActivity_", "Could not create DAO userPresetDao", e);
		}
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		injector.notifyViewChanged(this);
	}

	@Override
	void runAction(final org.androidannotations.api.builder.ActivityIntentBuilder<?> action)
	{
		// Starting the target and finishing are handed to UiThreadExecutor with zero delay, so
		// they run on the main thread even when runAction is called from another thread.
		org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				EntryActivity_.super.runAction(action);
			}
		}
				, 0L);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the getHelper call in initDao; ORMLite counts helper users, so leaving this
		// out would keep the helper held after the activity is gone.
		OpenHelperManager.releaseHelper();
		databaseHelper = null;
	}

}
