/*
 * Routes a PreferenceActivity's content views and lifecycle steps through one AppCompatDelegate,
 * so a settings screen can carry the support action bar. Subclasses call setContentView and
 * getSupportActionBar as usual, and each call reaches the same delegate, which onCreate prepares
 * before the framework's own onCreate runs.
 */
package com.calrodor.android.cyclealarm;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that carries an AppCompat action bar: its content and lifecycle go
 * through an AppCompatDelegate.
 */
public abstract class AppCompatBaseActivity extends PreferenceActivity {

	private AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory has to be installed before any view is inflated, so it comes before
		// both the delegate's and the superclass's onCreate.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	/**
	 * Made on the first call and reused after that, so every lifecycle step and content view
	 * reaches the same delegate; the null argument gives it no AppCompatCallback.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
