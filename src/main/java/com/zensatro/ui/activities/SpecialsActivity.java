/*
 * Shows a list of specials loaded from SpecialsService and flips to a detail view when one is
 * tapped, sending users who are not logged in to login first. The selected item is kept in the
 * special field, which showDetail, doAfterLogin and the scan flow all read. Logged-in vendors get
 * a scan button that launches an external QR scanner. Its reply comes back through
 * onActivityResult, is validated as a coupon and, if the coupon and its special check out, opens
 * that special's detail. Back presses handled in finish step from popup to detail to list before
 * the activity closes, and dialog text reaches onPrepareDialog through bundles.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.SpecialsService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Coupon;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Special;
import com.zensatro.ui.components.AnimatedViewFlipper;
import com.zensatro.ui.views.SpecialView;
import com.zensatro.ui.views.SpecialsListView;
import com.zensatro.util.StringsUtils;

import java.text.MessageFormat;

/**
 * Controller/Activity implementation for displaying specials.
 * 
 */
public class SpecialsActivity  extends AbstractMenuActivity implements AdapterView.OnItemClickListener,
        WsCallBack {

	/**
	 * Request code that marks the scanner's reply in onActivityResult; other codes go to the
	 * superclass.
	 */
	private static final int INTENT_QR_SCAN_REQUEST_CODE = 0;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED = 100;
	private static final int DIALOG_ERROR_QR_CODE_READ = 101;
	private static final int DIALOG_ERROR_INVALID_OFFER = 102;
	private static final int DIALOG_QR_SCANNING_RESULT = 103;

	private static final int DIALOG_ERROR_MESSAGE_BARCODE_SCANNER_NOT_INSTALLED = R.string.deals_install_scanner_message;

	/**
	 * Model for this activity.
	 */
	Special special;

	/**
	 * View dedicated to show the Specials list.
	 */
	SpecialsListView specialListView;

	/**
	 * View dedicated to show information about the {@link Special}.
	 */
	SpecialView specialDetailView;

	/**
	 * View flipper to animate the transitions between views.
	 */
	AnimatedViewFlipper viewFlipper;
	
	/**
	 * Coupon returned by the last validation request; validateCouponCode resets it to null before
	 * each request so an earlier scan's coupon is not reused.
	 */
	private Coupon coupon = null;

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_specials);
		initMenu();
		showHeaderImage();
		setTabTitle((TextView) findViewById(R.id.txtTitle), "deals");
		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.special_flipper);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		specialListView = (SpecialsListView) findViewById(R.id.special_list_view);
		specialListView.setOnItemClickListener(this);
		specialDetailView = (SpecialView) findViewById(R.id.special_detail_view);
		setTabTitle((TextView) findViewById(R.id.txtTitleBottomBar), "deals");
		// The scan button stays hidden unless the user is both logged in and a vendor; finish
		// applies the same check when returning to the list.
		if(ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().isVendor()) {
		    findViewById(R.id.btnScanQrCode).setVisibility(View.VISIBLE);
		}
		// The spinner shown here is hidden in setResponse when the specials request answers.
		showSpinner(this);
        SpecialsService.requestBusinessSpecials(this, this);
        setFooterColor();
	}

	private void setFooterColor() {
        // Recolors the footer only when the theme exists and has a non-empty darker primary color;
        // otherwise the layout's own color stays. It is called again after each refresh.
        if (ZensaTroClient.getInstance().getApplicationDescription().getTheme()!=null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().darker_primary_color)){
            mLayout.findViewById(R.id.layout_footer_bar).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedDarkerColor());;
        }
      }
	   
	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#getRefreshParams()
	 */
	@Override
	public Object[] getRefreshParams() {
		// No extra parameters are needed for a refresh.
		return null;
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#doAfterRefresh(java.lang.Object)
	 */
	@Override
	public void doAfterRefresh(Object object) {
		// A refresh result that is null or not a Special array leaves the list unchanged; the
		// footer color is reapplied either way.
		if(object != null){
			try {
				specialListView.setSpecials((Special[]) object);
			} catch (ClassCastException e) {
			}
		}
		setFooterColor();
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget .AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The tapped special is stored in both branches, so after a successful login doAfterLogin
		// can open its detail.
		if (ZensaTroClient.getInstance().isAuthenticated()) {
			special = specialListView.getSpecial(position);			
			showDetail();

		} else {
			special = specialListView.getSpecial(position);
			login(null);
		}

	}
	
	/**
	 * Shows the detail of a special
	 */
	private void showDetail(){
		specialDetailView.setSpecial(special);
		// The footer and scan button are hidden while the detail is shown; finish restores them.
		findViewById(R.id.layout_footer_bar).setVisibility(View.GONE);
		findViewById(R.id.btnScanQrCode).setVisibility(View.GONE);
		setTabTitle((TextView) findViewById(R.id.txtTitle), getString(R.string.deals_details));
		viewFlipper.showNext();
		showBackButton();
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#finish()
	 */
	@Override
	public void finish() {
		// Back acts in steps: on the detail view an open popup is closed first. The next back
		// returns to the list and restores the title, menu button, footer and vendor scan button,
		// and only from the list does the activity really finish.
		if (viewFlipper.getCurrentView() == specialDetailView) {
			if (specialDetailView.popupIsShowing()) {
				specialDetailView.hidePopup();
			} else {				
				setTabTitle((TextView) findViewById(R.id.txtTitle), "deals");
				viewFlipper.showPrevious();
				showMenuButton();
				findViewById(R.id.layout_footer_bar).setVisibility(View.VISIBLE);
				if(ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().isVendor()) {
				    findViewById(R.id.btnScanQrCode).setVisibility(View.VISIBLE);
				}
			}
		} else {

			super.finish();

		}
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Displays the available options to redeem a special.
	 * 
	 * @param view
	 *            <b>redeem</b> button pressed.
	 */
	public void redeem(View view) {
		// The redeem popup opens only for logged-in users; otherwise the press does nothing.
		if(ZensaTroClient.getInstance().isAuthenticated()){
			specialDetailView.showPopup();
		}
	}

	/**
	 * @see com.zensatro.ui.activities.AbstractActivity#doAfterLogin()
	 */
	@Override
	public void doAfterLogin() {
		if (special != null) {
			showDetail();// This flag is not cleared.
		}
	}
	
	/**
	 * @see com.zensatro.controller.WsCallBack#setResponse(com.zensatro.model.ResponseModel)
	 */
	@Override
	public void setResponse(ResponseModel response) {
		// Hides the spinner shown in onCreate whether or not the response is valid.
		hideSpinner(this);
		if(response.isValid()){
			//Will always be an special array.
			specialListView.setSpecials((Special[])response.getResult());
			TextView textView = (TextView) findViewById(R.id.txtStatusBottomBar);
			if(textView!=null){
				StringBuffer sb = new StringBuffer(getString(R.string.invoices_total)+":");
				// The footer counts active specials as total minus expired; with 10 specials of
				// which 3 are expired it shows the invoices_total label and a colon, then 7, the
				// active label, the of label and 10.
				int total = specialListView.getCount(); 
				int expired = specialListView.getExpired();
				sb.append(" ");
				sb.append(total - expired+" ");
				sb.append(getString(R.string.deals_footer_info_active));
				sb.append(" ");
				sb.append(getString(R.string.deals_footer_info_of));
				sb.append(" ");
				sb.append(total);
				textView.setText(sb.toString());
			}
		}
	}
	
	private boolean isBarcodeScannerInstalled() {
        boolean retval = false;

        PackageManager packageManager = getPackageManager();
        try {
            // Asks the package manager for the scanner app's info; a NameNotFoundException means
            // it is absent, and false is returned.
            packageManager.getApplicationInfo("com.google.zxing.client.android", 0);
            retval = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return retval;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case INTENT_QR_SCAN_REQUEST_CODE:
            String resultMessage = null;

            // OK results are checked for format: anything other than QR_CODE, say EAN_13, produces
            // an invalid-code message with the scanned contents. A QR code goes on to coupon
            // validation, which shows its own dialog later. A cancel shows nothing, and any other
            // result code shows a generic scanning error.
            if(resultCode== RESULT_OK){
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                boolean skip = false;

                if(format.equalsIgnoreCase("QR_CODE")==false){
                    resultMessage = MessageFormat.format(getString(R.string.deals_invalid_qr_code), contents);
                    skip=true;
                }

                if(!skip){
                    validateCouponCode(contents);
                }
            } else if(resultCode == RESULT_CANCELED){
            } else{
                resultMessage = getString(R.string.deals_qr_scanning_error)+"  ["+getString(R.string.result_failed_why)+"]";
            }

            // The message travels in the bundle under "result-message", the key onPrepareDialog
            // reads.
            if(resultMessage!=null){
                Bundle params = new Bundle();
                params.putString("result-message", resultMessage);
                showDialog(DIALOG_QR_SCANNING_RESULT, params );
            }

            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
        }
    }

	public void onClickScanQrCodeButton(View view) {
        // Check if Barcode scanner app is installed and offer to install it if it isn't
        if( isBarcodeScannerInstalled() == false ){
            showDialog( DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED );
        } else{
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            // NO_HISTORY keeps the scanner off the back stack and QR_CODE_MODE limits it to QR
            // codes; the reply arrives in onActivityResult under INTENT_QR_SCAN_REQUEST_CODE.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, INTENT_QR_SCAN_REQUEST_CODE);
        }
    }
	
	 /**
    * Creates the scanner warning and scan result dialogs.
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch(id) {
        case DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED:
            retval = 
                new AlertDialog.Builder(this)
                    .setTitle(R.string.common_warning)
                    .setMessage(DIALOG_ERROR_MESSAGE_BARCODE_SCANNER_NOT_INSTALLED)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.deals_install_scanner,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                DialogInterface dialog, int whichButton
                            ) {
                                // Opens the store's search for the scanner package so the user can
                                // install it; cancel just closes the dialog.
                                Uri markedUri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,markedUri);
                                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(marketIntent);
                            }
                        }
                    ).setNegativeButton(R.string.common_cancel, null).create();

            break;
        case DIALOG_ERROR_QR_CODE_READ:
            // The activity creates each managed dialog once and reuses it, so onPrepareDialog
            // overwrites the message set here with the bundle text before each show.
            retval = new AlertDialog.Builder(this)
                .setTitle(R.string.common_warning)
                .setMessage("asdf")
                .setCancelable(false)
                .setNegativeButton(R.string.common_ok, null)
                .create();
            break;
        case DIALOG_QR_SCANNING_RESULT:
            retval = new AlertDialog.Builder(this)
                .setTitle(R.string.deals_scanning_complete)
                .setMessage("asdf")
                .setCancelable(true)
                .setNegativeButton(R.string.common_ok, null)
                .create();
            break;
        }

        return retval;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle params) {
        // Runs before every showDialog; the error dialog reads "error-message" and the result
        // dialog reads "result-message".
        switch(id) {
        case DIALOG_ERROR_QR_CODE_READ:
            String errorMessage = params.getString("error-message");
            ((AlertDialog)dialog).setMessage(errorMessage);
            break;
        case DIALOG_QR_SCANNING_RESULT:
            String resultMessage = params.getString("result-message");
            ((AlertDialog)dialog).setMessage(resultMessage);
            break;
        }

        return;
    }
    
    private void validateCouponCode(String content){
        // Two chained requests follow: the first validates the scanned text as a coupon, and the
        // second fetches the special the coupon names.
        coupon = null;
        SpecialsService.requestValidateCoupon(new WsCallBack() {
			@Override
			public void setResponse(ResponseModel response) {
				if(response.isValid()){
					coupon = (Coupon)response.getResult();
				}
				// An invalid response or a missing coupon shows the server's error, falling back
				// to a generic scan error when that text is empty or contains "html".
				if( coupon == null ){
                    String resultMessage = response.getErrorMessage();
                    //request return html
                    if(StringsUtils.isEmpty(resultMessage) || resultMessage.contains("html")){
                        resultMessage = getString(R.string.deals_scanned_error_message);
                    }
                    Bundle params = new Bundle();
                    params.putString("result-message", resultMessage);
                    showDialog(DIALOG_QR_SCANNING_RESULT, params );
                } else{	//Receives the coupon ID and now validate the offer
                	// Copied into a final local so the inner callback keeps this coupon even if a
                	// new scan resets the field.
                	final Coupon scanned = coupon;
                	SpecialsService.requestGetSpecial(new WsCallBack() {

								
							@Override
							public void setResponse(ResponseModel response) {
								Special specialResponse = (Special)response.getResult();
								String specialName = null;
								if(specialResponse!=null){
									specialName = specialResponse.getName();
								} 
	                               
								// Opens the special's detail only when the coupon reports success
								// and the special was found. Otherwise the error names the
								// special, or the coupon's special id when the lookup returned
								// nothing, followed by the coupon's error.
								if(scanned.isSuccess() && specialResponse != null){
									special = specialResponse;
									showDetail();
								} else {
									String resultMessage;
									if(specialName!=null){
										resultMessage = getString(R.string.deals_qr_processing_error)+" ["+specialName+"]: "+scanned.getError();
									} else {
										resultMessage = getString(R.string.deals_qr_processing_error)+" ["+scanned.getSpecial_id()+"]: "+scanned.getError();
									}
									Bundle params = new Bundle();
									params.putString("result-message", resultMessage);
						            showDialog(DIALOG_QR_SCANNING_RESULT, params );
								}
							}
						},coupon.getSpecial_id(),SpecialsActivity.this);
                }
				
			}
		}, content,this);
    }
}
