/*
 * Displays a business's contact details, opening hours, social links and a map, and lets the user
 * call, text, open social pages or save the business to the device contacts. The contact views are
 * filled from the business held by the ZensaTroClient singleton. setValues does the whole pass and
 * runs from onCreate, after a refresh and on return from the edit screen, so each step it calls
 * first resets what it draws. Geocoding for the map runs on a background thread and fills a
 * WebView when done. Signed-in vendors also get an edit action that opens the editing screen and
 * redraws on return.
 */
package com.zensatro.ui.activities;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Business;
import com.zensatro.model.BusinessLocation;
import com.zensatro.model.Weekday;
import com.zensatro.util.StringsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContactActivity extends AbstractMenuActivity {

    /**
     * Request code for the editing screen; onActivityResult matches it to know the business may
     * have changed and must be redrawn.
     */
    private final int EDIT_BUSINESS = 2001;

    /**
     * Builds the screen in order: the layout comes first because every later step looks views up
     * by id, then the menu, header, title, data and, for signed-in vendors, the edit button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initMenu();
        showHeaderImage();
        setTitle(R.string.dictionary_icon_contact);
        setValues();
        addEditButton();
    }

    /**
     * Re-checks the edit button each time the screen returns to the foreground, so a change in
     * sign-in or vendor state since onCreate shows up; addEditButton clears existing action
     * buttons first, so onCreate followed by onResume still leaves a single button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addEditButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the data related to the business.
     */
    private void setValues () {
        // Each contact row is shown only when its value is non-empty and otherwise hidden with
        // GONE so it takes no space; each label gets its colon appended in code, so a label string
        // X is shown as X:.
        Business business = ZensaTroClient.getInstance().getBusiness();

        String value = business.getWebsite();

        TextView txtValue = (TextView)findViewById(R.id.txt_website);

        if (value.length() > 0) {
            ((TextView)findViewById(R.id.txt_website_label)).setText(getString(R.string.footer_website) + ":");
            findViewById(R.id.layoutWebsite).setVisibility(View.VISIBLE);
            txtValue.setText(value);
        } else {
            findViewById(R.id.layoutWebsite).setVisibility(View.GONE);
        }

        txtValue = (TextView)findViewById(R.id.txt_address);

        // The address row depends on the business's showAddress flag, not on whether the address
        // text is empty.
        if (business.showAddress()) {
            ((TextView)findViewById(R.id.txt_address_label)).setText(getString(R.string.footer_address) + ":");
            findViewById(R.id.layoutAddress).setVisibility(View.VISIBLE);
            value = business.getFormattedAddress();
            txtValue.setText(value);
        } else {
            findViewById(R.id.layoutAddress).setVisibility(View.GONE);
        }

        value = business.getPhone();
        txtValue = (TextView)findViewById(R.id.txt_phone);

        if (value.length() > 0) {
            ((TextView)findViewById(R.id.txt_phone_label)).setText(getString(R.string.footer_phone) + ":");
            txtValue.setText(value);
            findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
        }

        value = business.getFax();
        txtValue = (TextView)findViewById(R.id.txt_fax);

        if (value.length() > 0) {
            txtValue.setText(value);
            ((TextView)findViewById(R.id.txt_fax_label)).setText(getString(R.string.footer_fax) + ":");
            findViewById(R.id.layoutFax).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutFax).setVisibility(View.GONE);
        }

        value = business.getMobile();
        txtValue = (TextView)findViewById(R.id.txt_mobile);

        if (value.length() > 0) {
            txtValue.setText(value);
            ((TextView)findViewById(R.id.txt_mobile_label)).setText(getString(R.string.footer_sms)+":");
            findViewById(R.id.layoutMobile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutMobile).setVisibility(View.GONE);
        }

        // The social buttons appear only when the matching username is non-empty; the URLs they
        // open are read separately when the button is tapped.
        boolean showTwitter;
        showTwitter = business.getTwitterUsername().length() > 0;

        View twitterButton = findViewById(R.id.twitter_button);

        if (!showTwitter) {
            twitterButton.setVisibility(View.GONE);
        } else {
            twitterButton.setVisibility(View.VISIBLE);
        }

        boolean showFacebook;
        showFacebook = business.getFacebookUsername().length() > 0;

        View facebookButton = findViewById(R.id.facebook_button);

        if (!showFacebook) {
            facebookButton.setVisibility(View.GONE);
        } else {
            facebookButton.setVisibility(View.VISIBLE);
        }

        BusinessLocation[] locations = ZensaTroClient.getInstance().getLocations();
        // Uses the client-level showAddress rather than the business one, and needs at least one
        // location, so a null or empty array hides the button.
        if (locations != null && locations.length > 0 && ZensaTroClient.getInstance().showAddress()) {
            findViewById(R.id.btnShowAllLocations).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnShowAllLocations).setVisibility(View.GONE);
        }

        showContactHours();

        showMap();

        TextView tvVersion = (TextView)findViewById(R.id.tvVersion);

        // If the package lookup fails, the version text is left as the layout defines it and the
        // trace is printed.
        try {
            tvVersion.setText("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the hours list from scratch: clearing the container first keeps repeated calls from
     * stacking duplicate rows, then one inflated row per Weekday is appended in array order.
     */
    private void showContactHours() {
        Business business = ZensaTroClient.getInstance().getBusiness();

        LinearLayout hoursLayout = (LinearLayout) findViewById(R.id.contact_hours_layout);
        hoursLayout.removeAllViews();

        Weekday[] hours = business.getHours();

        LinearLayout businessHoursLayout = null;
        LayoutInflater inflater = LayoutInflater.from(this);

        // Weekday.timeFormat is a static formatter shared by every Weekday, so its zone must be
        // set to the business time zone before any getFormattedHours call below; otherwise hours
        // would be formatted in whatever zone it last held.
        Weekday.timeFormat.setTimeZone(TimeZone.getTimeZone(ZensaTroClient.getInstance().getBusiness().time_zone));

        for (Weekday h : hours) {
            Log.d("business_hour", h.toString());

            // Inflated with no parent, so the row is attached to the screen only by the addView
            // call below.
            businessHoursLayout = (LinearLayout)inflater.inflate(R.layout.layout_hours, null);

            TextView tvDay, tvHours;
            tvDay = (TextView)businessHoursLayout.findViewById(R.id.hours_day);
            tvDay.setText(h.getWeekday());

            tvHours = (TextView)businessHoursLayout.findViewById(R.id.hours_time);
            tvHours.setText(h.getFormattedHours());

            hoursLayout.addView(businessHoursLayout);
        }

        hoursLayout.invalidate();
    }

    /*
     * Twitter button tapped.
     */
    public void followOnTwitter(View view) {
        //check if we have access to network.
        if (!Application.getInstance().isOnline()){
            // Without a connection the user gets a toast and nothing is opened.
            Toast.makeText(this, R.string.loading_screen_no_connection_message, Toast.LENGTH_LONG).show();
        } else {
            // get business information.
            Business business = ZensaTroClient.getInstance().getBusiness();

            Uri uriUrl = parseUri(business.getTwitterURL());
            // The browser or app intent is started only when parseUri returns a non-null Uri.
            if (uriUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(intent);
            }
        }
    }


    /*
     * Facebook button tapped.
     */
    public void likeOnFacebook(View view) {
        //check if we have access to network.
        if (!Application.getInstance().isOnline()){
            // Same offline check and toast as the Twitter handler.
            Toast.makeText(this, R.string.loading_screen_no_connection_message, Toast.LENGTH_LONG).show();
        } else {
            // get business information.
            Business business = ZensaTroClient.getInstance().getBusiness();

            Uri uriUrl = parseUri(business.getFacebookURL());
            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
        }
    }

    /*
    * Shows the business location on a map, or hides the map when the address is not shown.
    */
    public void showMap() {
        // When the address is shown, geocodes it in the background and loads a map page centred on
        // the result; otherwise the map view is hidden.
        final Business business = ZensaTroClient.getInstance().getBusiness();

        if (business.showAddress()) {
            // the geocoder looks the address up over the network: off the UI thread
            new AsyncTask<Void, Void, Address>() {
                // Written on the worker thread and read in onPostExecute; AsyncTask runs
                // onPostExecute after doInBackground has returned, so the value set there is seen
                // on the UI thread.
                private boolean failed = false;

                @Override
                protected Address doInBackground(Void... params) {
                    Address address = null;

                    try {
                        Geocoder geocoder = new Geocoder(ContactActivity.this, Locale.getDefault());
                        // Asks for at most one match for the full formatted address, and only if
                        // that gives nothing retries with the address without its state, which can
                        // match where the full one does not.
                        List<Address> addresses = geocoder.getFromLocationName(business.getFormattedAddress(), 1);
                        if (addresses == null || addresses.isEmpty()) {
                            addresses = geocoder.getFromLocationName(business.getAddressWithoutState(), 1);
                        }

                        if (addresses != null && !addresses.isEmpty()) {
                            address = addresses.get(0);
                        }

                    } catch (IOException e) {
                        // A network or service failure leaves address null and is reported to the
                        // user in onPostExecute.
                        failed = true;
                    }
                    return address;
                }

                @Override
                protected void onPostExecute(Address address) {
                    // The error toast does not stop the rest of the method, so the map is still
                    // loaded.
                    if (failed) {
                        Toast.makeText(ContactActivity.this, R.string.user_error_occurred, Toast.LENGTH_LONG).show();
                    }
                    // When no address was found, the coordinates stay at 0 and 0 and the map page
                    // is given that point.
                    double latitude = 0;
                    double longitude = 0;

                    if (address != null) {
                        latitude = address.getLatitude();
                        longitude = address.getLongitude();
                    }

                    WebView webview = (WebView)findViewById(R.id.webViewMap);
                    webview.setVisibility(View.VISIBLE);
                    webview.getSettings().setJavaScriptEnabled(true);

                    // The bundled map HTML holds the placeholders LATITUDE and LONGITUDE; each is
                    // replaced by its number as text, e.g. a latitude of 40.5 becomes "40.5".
                    // replaceAll takes a regex, but these placeholders are plain letters, so they
                    // match literally.
                    String html = StringsUtils.readMapHTML(ContactActivity.this);
                    html = html.replaceAll("LATITUDE", "" + latitude);
                    html = html.replaceAll("LONGITUDE", "" + longitude);

                    // With a null base URL the page is loaded straight from the string, in UTF-8.
                    webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            findViewById(R.id.webViewMap).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a messaging app addressed to the business mobile number, using ACTION_SENDTO with an
     * sms: URI.
     */
    public void onMessageClick(View view) {
        Business business = ZensaTroClient.getInstance().getBusiness();

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + business.getMobile()));
        startActivity(intent);
    }

    /**
     * Dials whatever number the tapped TextView shows, so any text view wired to this handler
     * works; ACTION_DIAL only fills in the dialer and does not place the call.
     */
    public void onPhoneClick(View view) {
        TextView tv = (TextView)view;
        String number = tv.getText().toString();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(intent);
    }

    /**
     * Called after the shared data has been refreshed; redraws every value and re-evaluates the
     * edit button.
     */
    @Override
    public void doAfterRefresh(Object response) {
        // Update the displayed business data.
        setValues();

        addEditButton();
    }

    /**
     * Add the edit button only for vendors.
     */
    private void addEditButton() {
        // Needs both a signed-in user and the vendor role; otherwise the action buttons are left
        // untouched. Removing all action buttons before adding one keeps repeated calls from
        // onCreate, onResume and refresh at a single edit button.
        if (ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().isVendor()) {
            ImageButton button = (ImageButton) this.getLayoutInflater().inflate(R.layout.edit_business_button,null);

            removeAllActionButtons();
            addActionButton(button);
        }
    }

    @Override
    public Object[] getRefreshParams() {
        return null;
    }


    /**
     * Saves the business as a new device contact with one applyBatch call. The first operation
     * inserts a raw contact with no account type or name; every later row refers back to it by its
     * index in the list, so the provider fills in the new raw contact id when the batch runs.
     * Name, organization and note rows are always added; the rest depend on the data. For example,
     * a business with a phone and a website, no mobile, no fax and the address hidden produces six
     * operations.
     */
    public void saveContact(View view) {
        Business business = ZensaTroClient.getInstance().getBusiness();
        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

        // The list is still empty here, so this is 0; the back-references below rely on the raw
        // contact insert staying first.
        int rawContactInsertIndex = cpo.size();
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build()
        );

        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                business.getName()
                        )
                        .build()
        );

        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                business.getName()
                        )
                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                ContactsContract.CommonDataKinds.Organization.TYPE_WORK
                        )
                        .build()
        );

        // Each optional number or URL is added only when non-null and non-empty, typed as work
        // phone, mobile, work fax or work website.
        String value = business.getPhone();
        // Work phone
        if (value != null && value.length() > 0){
            cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    value)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build()
            );
        }

        // Mobile phone
        value = business.getMobile();
        if (value != null && value.length() > 0){
            cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    value)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build()
            );
        }

        // Fax
        value = business.getFax();
        if (value != null && value.length() > 0){
            cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    value)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
                            .build()
            );
        }

        // Web URL
        value = business.getWebsite();
        if (value != null && value.length() > 0) {
            cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Website.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                            )
                            .withValue(
                                    ContactsContract.CommonDataKinds.Website.URL,
                                    value
                            )
                            .withValue(
                                    ContactsContract.CommonDataKinds.Website.TYPE,
                                    ContactsContract.CommonDataKinds.Website.TYPE_WORK
                            )
                            .build()
            );
        }


        // Address
        if (business.showAddress()) {
            // Gated by the same showAddress flag as the screen; stores both the formatted address
            // and its separate street, city, region, postcode and country parts.
            cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                    business.getFormattedAddress())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                    business.getStreet())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                    business.getCity())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                    business.getState())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                    business.getZip())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                    business.getCountry())
                            .build()
            );
        }

        // The business description is saved as the contact's note.
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                                business.getDescription()
                        )
                        .build()
        );

        // Apply the batch to the contacts provider.
        Uri newContactUri = null;
        ContentProviderResult[] res;
        try {
            res = getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpo);

            // res[0] is the result of the raw contact insert, so its Uri decides success; either
            // exception leaves the Uri null, which leads to the error toast.
            if (res != null && res[0] != null){
                newContactUri = res[0].uri;
            }
        } catch (RemoteException e) {
            newContactUri = null;
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            newContactUri = null;
            e.printStackTrace();
        }

        // This log line runs whether the batch succeeded or not.
        Log.d(this.getClass().getName(), "Contact added to system contacts.");

        if (newContactUri != null) {
            Toast.makeText(this, R.string.contact_add_contact_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.contact_add_contact_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the list of all locations, the screen behind the button that setValues shows only when
     * locations exist.
     */
    public void showOtherLocations(View view) {
        Intent i = new Intent(this, LocationsActivity.class);
        startActivity(i);
    }

    /**
     * Opens the editor without a transition animation and under EDIT_BUSINESS, so its result comes
     * back to onActivityResult.
     */
    public void editBusiness(View view) {
        Intent intent = new Intent(this, EditBusinessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, EDIT_BUSINESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws on any result code from the editor, a cancel included; other request codes are
        // passed to the base class.
        if (requestCode == EDIT_BUSINESS) {
            // Update the view.
            setValues();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
