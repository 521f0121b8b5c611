/*
 * Hosts the info pages screen in one container, R.id.info_pages_layout, where the page list and a
 * single page view take turns under the INFO_PAGES tag. Without an info_page_id extra, onCreate
 * places the list right away. With the extra, it asks InfoPagesService for that page, and
 * setResponse shows it in a web view fragment or falls back to the list. Fragment swaps go through
 * attemptTransaction. From onSaveInstanceState until onResume, that method parks the swap instead
 * of committing it. Back press leaves the activity from the list and returns to the list from a
 * page, and file chooser results are passed to a stored ValueCallback.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InfoPagesService;
import com.zensatro.model.InfoPage;
import com.zensatro.model.ResponseModel;

public class InfoPagesActivity extends AbstractMenuActivity implements WsCallBack {
	private InfoPagesListActivity mInfoPageList;
	private boolean mHoldTransactions;
	/**
	 * Holds at most one deferred transaction; a second held transaction overwrites the first, so
	 * only the latest screen is committed on resume.
	 */
	private FragmentTransaction mPendingTransaction;
	private static String INFO_PAGES = "INFO_PAGES";
	private ValueCallback<Uri> mUploadMessage;
	
	private void attemptTransaction(FragmentTransaction fragmentTransaction) {
		// Committing after onSaveInstanceState would throw IllegalStateException, so while held
		// the transaction waits for onResume.
		if(mHoldTransactions) {
			mPendingTransaction = fragmentTransaction;
		} else {
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public void goBack(View v) {
        showInfoPagesList();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The list and the page view share the INFO_PAGES tag, so the fragment found under it
		// tells which screen is showing.
		Fragment fragment = fragmentManager.findFragmentByTag(INFO_PAGES);
		if(fragment != null && fragment instanceof InfoPagesListActivity) {
			// Return from the list to menu
			finish();
		} else {
			showInfoPagesList();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_pages);
		initMenu();
		showHeaderImage();
		TextView textView;
		textView = (TextView)findViewById(R.id.txtTitle);
		setTabTitle(textView, "info_pages");
		mHoldTransactions = false;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Intent intent = getIntent();
        // Without the extra, the list is placed at once; with it, the container stays empty until
        // setResponse delivers the page.
        if(intent.hasExtra("info_page_id") == false) {
	        Fragment fragment = fragmentManager.findFragmentByTag(INFO_PAGES);
	        if(mPendingTransaction != null) {
	        	mPendingTransaction.commit();
	        	mPendingTransaction = null;
	        } else if(mInfoPageList != null && fragment instanceof InfoPagesListActivity) {
	        	mInfoPageList = (InfoPagesListActivity) fragment;
	        } else {
	        	mInfoPageList = new InfoPagesListActivity();
	        }
	    	// Committed directly rather than through attemptTransaction, because the hold flag was
	    	// cleared just above.
	    	fragmentTransaction.replace(R.id.info_pages_layout, mInfoPageList, INFO_PAGES);
	    	fragmentTransaction.commit();
        } else {
        	// The default of -1 is used only when the extra does not hold an int.
        	int infoPageId = intent.getIntExtra("info_page_id", -1);
        	InfoPagesService.requestInfoPage(InfoPagesActivity.this, infoPageId, this);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keep the saved state non-empty
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);

        // From here until onResume, transactions passed to attemptTransaction are parked instead
        // of committed.
        mHoldTransactions = true;

        super.onSaveInstanceState(outState);
    }
	
    protected void showInfoPagesList() {
       	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(INFO_PAGES);
        InfoPagesListActivity infoPagesListFragment;
        // An existing list fragment is reused; otherwise a new one is created and placed under the
        // same tag.
        if(fragment != null && fragment instanceof InfoPagesListActivity) {
        	infoPagesListFragment = (InfoPagesListActivity)fragment;
        } else {
        	infoPagesListFragment = new InfoPagesListActivity();
        	}
		fragmentTransaction.replace(R.id.info_pages_layout, infoPagesListFragment, INFO_PAGES);
        attemptTransaction(fragmentTransaction);
        showMenuButton();
        TextView textView = (TextView)findViewById(R.id.txtTitle);
		setTabTitle(textView, "info_pages");
	}
    
    protected void showInfoPageWebView(InfoPage infoPage) {
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// A fresh fragment is made for each page and takes the INFO_PAGES tag, so back press and
		// refresh then see a page view.
		InfoPagesWebviewActivity infoPageWebviewFragment = new InfoPagesWebviewActivity();
		infoPageWebviewFragment.setInfoPage(infoPage);
		fragmentTransaction.replace(R.id.info_pages_layout, infoPageWebviewFragment, INFO_PAGES);
        attemptTransaction(fragmentTransaction);
        setTitle(infoPage.getName());
        showBackButton();
	}
    
    @Override
	public void doAfterRefresh(Object object) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(INFO_PAGES);
		// Refresh on a page view leads back to the list; on the list it asks the list to reload.
		if(fragment != null && fragment instanceof InfoPagesWebviewActivity) {
			// Return from the page to the list
			showInfoPagesList();
		} else if(fragment != null && fragment instanceof InfoPagesListActivity) {
			InfoPagesListActivity listActivity = (InfoPagesListActivity)fragment;
			listActivity.refresh();
		}
	}
	
	@Override
	public Object[] getRefreshParams() {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Releases the hold set in onSaveInstanceState and commits the transaction parked
		// meanwhile.
		mHoldTransactions = false;
		if(mPendingTransaction != null) {
			mPendingTransaction.commit();
			mPendingTransaction = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void setResponse(ResponseModel response) {
		if(response.isValid())
		{
			InfoPage infoPage = (InfoPage)response.getResult();
			showInfoPageWebView(infoPage);
			showMenuButton();
			Intent intent = getIntent();
			// Removing the extra means that later code checking this intent no longer finds a page
			// id to fetch.
			intent.removeExtra("info_page_id");
			return;
		}
		// On failure the user sees a generic message and falls back to the list.
		Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
		showInfoPagesList();
	}
	
	public void setUploadMessage(ValueCallback<Uri> uploadMessage)
	{
		mUploadMessage = uploadMessage;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == WebFormActivity.FILECHOOSER_RESULTCODE)
		{
			// The callback is answered once and then cleared; request codes other than the file
			// chooser go to the superclass.
			if(mUploadMessage != null)
			{
				// A null Uri is sent when no intent came back or the result was not RESULT_OK, for
				// example when the chooser was cancelled.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, intent);		
	}
}
