/*
 * Shows a server-hosted web form in a WebView, but only once the shared client reports it is
 * authenticated; otherwise it starts a login first. onCreate, doAfterRefresh and doAfterLogin all
 * lead to showWebform, which reads the Webform from the "webform" intent extra, sets up the
 * WebView, builds an authorized URL on a background thread and loads it on the UI thread. A
 * spinner shown before loading is hidden when the page finishes or reports an error.
 * onActivityResult passes a file chooser result to a pending upload callback.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.AbstractWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Webform;
import com.zensatro.util.StringsUtils;

public class WebFormActivity  extends AbstractMenuActivity{

    /**
     * The webform to be shown. 
     */
    private Webform webformModel;
    private WebView webformView;
    
    /**
     * Request code that onActivityResult matches to tell a file chooser result apart from other
     * results.
     */
    public static final int FILECHOOSER_RESULTCODE   = 1;
    /**
     * Pending upload callback. When set, it receives one result in onActivityResult and is then
     * cleared, so the same callback is not answered twice.
     */
    private ValueCallback<Uri> mUploadMessage;
 
    /**
     * @see com.zensatro.ui.activities.AbstractActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webform);
        initMenu();
        showHeaderImage();
        // Without authentication the form is not loaded here; doAfterLogin calls showWebform once
        // login completes.
        if(ZensaTroClient.getInstance().isAuthenticated()){
            showWebform();	            
        } else {
            login(null);
        }
    }

    /**
     * Sets up the web view and loads the webform passed in the intent.
     */
    private void showWebform() {
      	// Without this extra, webformModel keeps its previous value (null on first run), so the
      	// view is still configured but no URL is loaded.
      	if(getIntent().hasExtra("webform")){
            webformModel = (Webform)getIntent().getSerializableExtra("webform");
            setTitle(webformModel.getName());
        }
        webformView = (WebView) findViewById(R.id.webViewWebForm);
        WebSettings webSettings = webformView.getSettings();
        // A new client is installed on every showWebform call, replacing any earlier one.
        webformView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner(WebFormActivity.this);
                super.onPageFinished(view,url);	
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
                hideSpinner(WebFormActivity.this);
                view.stopLoading();
                // Connection-type failures (timeout, I/O, host lookup, connect) open
                // NoInternetActivity; any other code shows the WebView's description as a long
                // toast.
                switch (errorCode) {
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_CONNECT:
                    Intent i = new Intent(WebFormActivity.this, NoInternetActivity.class);
                    startActivity(i);
                    break;
                default:
                    Toast.makeText(WebFormActivity.this, description, Toast.LENGTH_LONG).show();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
                }
            }
        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        if(webformModel!=null && ZensaTroClient.getInstance().isAuthenticated()){
            webformModel = (Webform)getIntent().getSerializableExtra("webform");
            // An empty form URL loads nothing and never shows the spinner, so no hide is needed.
            if(!StringsUtils.isEmpty(webformModel.getUrl())){
                showSpinner(this);
                // The authorized URL is built off the UI thread, for example scheme + server + the
                // form's relative path. loadUrl must run on the UI thread, so the result is posted
                // back through runOnUiThread.
                new Thread(
                    new Runnable(){
                        public void run(){
                            final String url = 
                                AbstractWsAsyncCall.getAuthorizedUrl(
                                    WsConfig.URL_SCHEME+
                                    WsConfig.SERVER+
                                    webformModel.getUrl()
                                );
                        
                            runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        webformView.loadUrl(url);
                                    }
                                }
                            );
                        }
                    }
                ).start();
            }
        }
    }

    /**
     * @see com.zensatro.ui.activities.AbstractActivity#getRefreshParams()
     */
    @Override
    public Object[] getRefreshParams() {
        // This screen needs no refresh parameters.
        return null;
    }

    /**
     * @see com.zensatro.ui.activities.AbstractActivity#doAfterRefresh(java.lang.Object)
     */
    @Override
    public void doAfterRefresh(Object object) {
        // Repeats the onCreate check, so a refresh after the session is lost goes to login instead
        // of reloading the form.
        if(ZensaTroClient.getInstance().isAuthenticated()){	            
            showWebform();
        } else {
            login(null);
        }
    }

    /**
     * @see com.zensatro.ui.activities.AbstractActivity#doAfterLogin()
     */
    @Override
    public void doAfterLogin() {
        showWebform();
    }

    /**
     * @see com.zensatro.ui.activities.AbstractActivity#onResume()
     */
    @Override
    public void onResume(){
        super.onResume();
    }
    
    /**
     * @see com.zensatro.ui.activities.AbstractActivity#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * @see com.zensatro.ui.activities.AbstractActivity#onStop()
     */
    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent intent
    ) {
        if(requestCode==FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }

            // Cancelling the chooser, or getting no result intent, gives null, so the callback is
            // still answered and does not stay waiting.
            Uri result = 
                (
                    intent == null ||
                    resultCode != RESULT_OK
                ) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else{
            // Request codes other than the file chooser's are passed to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
