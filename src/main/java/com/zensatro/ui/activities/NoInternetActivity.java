/*
 * Shown when the app has no connection, it offers a retry. tryAgain disables the button, shows a
 * spinner and asks BusinessService to refresh the currently selected page by its class and refresh
 * params, with this activity as callback. Without a selected page it starts LaunchActivity
 * instead. A failed refresh re-enables the button, and a completed one forwards the result to the
 * selected page and finishes this screen.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.UpdatableInterface;
import com.zensatro.controller.services.BusinessService;

public class NoInternetActivity extends AbstractActivity implements UpdatableInterface{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_internet);

	}
	
	public void tryAgain(View view){
		findViewById(R.id.btnTryAgain).setEnabled(false);
		showSpinner(this);
		if (Application.getInstance().getPageSelected() != null) {
			BusinessService.requestUpdateApplication(this, Application.getInstance().getPageSelected().getClass(), Application.getInstance().getPageSelected().getRefreshParams(), this);	
		}else {
			Intent i = new Intent(this, LaunchActivity.class);
			startActivity(i);			
		}

	}

	/**
	 * Back presses are consumed with no action, so this screen stays until a refresh completes and
	 * finishes it.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onRefreshFailed() {
		findViewById(R.id.btnTryAgain).setEnabled(true);
		hideSpinner(this);
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}

	@Override
	public void onRefreshCompleted(Object object) {
		if (Application.getInstance().getPageSelected() != null) {
			Application.getInstance().getPageSelected().onRefreshCompleted(object);			
		}
		finish();
	}

	@Override
	public void doAfterRefresh(Object object) {

	}
}
