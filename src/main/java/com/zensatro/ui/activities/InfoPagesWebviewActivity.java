/*
 * Shows one info page in a WebView inside the shared info pages layout, hiding that layout's list.
 * The page URL is built from the WsConfig scheme and server plus the page path. For authenticated
 * client users it is passed through AbstractWsAsyncCall.getAuthorizedUrl on a worker thread and
 * then loaded on the UI thread. The spinner shown before loading is hidden when the page finishes
 * or fails. Links to the configured server stay in the view, other links open externally, and
 * connection failures send the user back to the list in the host InfoPagesActivity.
 */
package com.zensatro.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.AbstractWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.InfoPage;
import com.zensatro.util.StringsUtils;

public class InfoPagesWebviewActivity extends Fragment {
	private InfoPage infoPage;	
	private String infoPageURL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared layout holds both a list and a WebView, so this fragment hides the list and
		// shows the web view.
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.info_pages_layout, container, false);
		ListView listView = (ListView)view.findViewById(R.id.info_pages_list);
		listView.setVisibility(View.GONE);
		final WebView webView = (WebView)view.findViewById(R.id.info_pages_webview);
		webView.setVisibility(View.VISIBLE);
		WebSettings webSettings = webView.getSettings();
		
		webView.setWebViewClient(new WebViewClient() {
		
		     @Override
		    public void onPageFinished(WebView view, String url) {
		    	 AbstractActivity.hideSpinner(InfoPagesWebviewActivity.this.getActivity());
		         super.onPageFinished(view, url);
		    }
		     
		     @Override
		     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	 AbstractActivity.hideSpinner(InfoPagesWebviewActivity.this.getActivity());
		    	 view.stopLoading();
		    	 if(InfoPagesWebviewActivity.this.getActivity() == null) {
		    		 // The user has already left the page
		    		 return;
		    	 }
		    	 // Connection-level failures return to the list without a message; other errors
		    	 // show the WebView's description in a long toast.
		    	 if(errorCode == WebViewClient.ERROR_HOST_LOOKUP 
		    			 || errorCode == WebViewClient.ERROR_CONNECT
		    			 || errorCode == WebViewClient.ERROR_IO
		    			 || errorCode == WebViewClient.ERROR_TIMEOUT) {
		    		 InfoPagesWebviewActivity.this.goBack(null);
		    	 } else {
		    		 Toast.makeText(InfoPagesWebviewActivity.this.getActivity(), description, Toast.LENGTH_LONG).show();
			         super.onReceivedError(view, errorCode, description, failingUrl);
		    	 }
		     }
		     
		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	 Uri uri = Uri.parse(url);
		    	 // Links without a host (e.g. mailto:) are opened outside
		    	 if(WsConfig.SERVER.equalsIgnoreCase(uri.getHost())) {
		    		 return false;
		    	 }
		    	// Any other host, or a link with no host, opens in an outside app through
		    	// ACTION_VIEW and is not loaded here.
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		 		startActivity(browserIntent);
		 		return true;
		     }
		});
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
				
		// Nothing is loaded when no page was set or its url is empty, and in that case the spinner
		// is never shown.
		if(infoPage != null && StringsUtils.isEmpty(infoPage.getUrl()) == false) {
			final Activity activity = getActivity();
			AbstractActivity.showSpinner(activity);
			// The URL is worked out on a worker thread and loadUrl is posted back through
			// runOnUiThread, because WebView must be used from the UI thread.
			new Thread(new Runnable() {

			    @Override
			    public void run() {
			    	// The authorized URL is used only when the user is both authenticated and a
			    	// client; an authenticated non-client or an anonymous user gets the plain URL.
			    	boolean isClient = ZensaTroClient.getInstance().isAuthenticated();
					if(isClient) {
						isClient = ZensaTroClient.getInstance().isClient();
					}
			    	if(isClient) {
			    		infoPageURL = AbstractWsAsyncCall.getAuthorizedUrl(WsConfig.URL_SCHEME + WsConfig.SERVER + infoPage.getUrl());
			    	} else {
			    		infoPageURL = WsConfig.URL_SCHEME + WsConfig.SERVER + infoPage.getUrl();
			    	}
			        activity.runOnUiThread(new Runnable() {

			            @Override
			            public void run() {
			            	webView.loadUrl(infoPageURL);
			            }
			        });
			    }
			}).start();			
		}	
		return view;
	}
	
	/**
	 * Casts the host to InfoPagesActivity, so this fragment must only be hosted there.
	 */
	public void goBack(View v) {
		((InfoPagesActivity)getActivity()).showInfoPagesList();
	}

	/**
	 * Must be called before the view is created, since onCreateView reads infoPage only once.
	 */
	public void setInfoPage(InfoPage infopage) {
		infoPage = infopage; 
	}
}
