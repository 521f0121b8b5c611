/*
 * Sends the account web-service requests for login, sign-up, profile edit and password reset, and
 * persists the outcome of a login. The request methods each build a BasicNameValuePair form, start
 * a POST or PUT task with execute() and return it. doAfterAuthenticate takes a ResponseModel whose
 * result must be an Account, as requested by requestAuthenticate and requestAccount. It stores
 * that Account in the ZensaTroClient singleton, writes login state to the application's
 * SharedPreferences and starts GCM registration when no id exists. requestAuthenticate and
 * requestAccount read the business id from ZensaTroClient, so its application description must
 * already be set.
 */
package com.zensatro.controller.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.controller.tasks.PutWsAsyncCall;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ContactInfo;
import com.zensatro.model.Notifications;
import com.zensatro.model.ResponseModel;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Contains methods for interacting with Authentication and Authorization server calls and processing
 *
 */
@SuppressWarnings("unchecked")
public class AuthenticationService {
    /**
     * Logs in with an email and password scoped to the current business. The endpoint is the fixed
     * WsConfig.AUTHENTICATE, with no placeholder to fill.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAuthenticate(WsCallBack consumer, String username, String password, 
                        Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
        nameValuePairs.add(new BasicNameValuePair("email", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        
        PostWsAsyncCall authenticateTask = new PostWsAsyncCall(WsConfig.AUTHENTICATE, consumer, true, nameValuePairs, Account.class, context);
        authenticateTask.execute();
        
        return authenticateTask;
    }
    
    /**
     * Registers a customer with nine form fields; the ArrayList capacity of 4 is only a starting
     * size and grows as needed. The notification_email argument is sent under the key
     * customer[notification_mail], and Boolean.toString sends each flag as "true" or "false".
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAccount(WsCallBack consumer, String email, String first_name, 
            String last_name, String phone, String password, String confirmation, boolean notification_push,  boolean notification_email, Context context) {
        
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
        nameValuePairs.add(new BasicNameValuePair("customer[email]", email));
        nameValuePairs.add(new BasicNameValuePair("customer[first_name]", first_name));
        nameValuePairs.add(new BasicNameValuePair("customer[last_name]", last_name));
        nameValuePairs.add(new BasicNameValuePair("customer[phone]", phone));
        nameValuePairs.add(new BasicNameValuePair("customer[password]", password));
        nameValuePairs.add(new BasicNameValuePair("customer[password_confirmation]", confirmation));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_push]",
                Boolean.toString(notification_push)));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_mail]",
                Boolean.toString(notification_email)));
        
        PostWsAsyncCall createAccountTask = new PostWsAsyncCall(WsConfig.CREATE_ACCOUNT, consumer, true, nameValuePairs, Account.class, context);
        createAccountTask.execute();
        
        return createAccountTask;
    }
    
    /**
     * Updates the logged-in customer's contact details and notification flags, and both
     * contactInfo and notifications must be non-null. Here WsConfig.ID is filled with the user id,
     * not the business id, and no business id is sent.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestEditAccount(WsCallBack consumer, 
            ContactInfo contactInfo, Notifications notifications, Context context) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);
        nameValuePairs.add(new BasicNameValuePair("customer[first_name]", contactInfo.getFirstName()));
        nameValuePairs.add(new BasicNameValuePair("customer[last_name]", contactInfo.getLastName()));
        nameValuePairs.add(new BasicNameValuePair("customer[address]", contactInfo.getAddress()));
        nameValuePairs.add(new BasicNameValuePair("customer[city]", contactInfo.getCity()));
        nameValuePairs.add(new BasicNameValuePair("customer[state]", contactInfo.getState()));
        nameValuePairs.add(new BasicNameValuePair("customer[zip]", contactInfo.getZip()));
        nameValuePairs.add(new BasicNameValuePair("customer[phone]", contactInfo.getPhone()));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_push]",
                new Boolean(notifications.notification_push).toString()));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_mail]",
                new Boolean(notifications.notification_mail).toString()));
        
        String endpoint = WsConfig.EDIT_CONTACT.replace(WsConfig.ID, "" + ZensaTroClient.getInstance().getUser_id());
        
        PutWsAsyncCall editAccountTask = new PutWsAsyncCall(endpoint, consumer, true, nameValuePairs, Account.class, context);
        editAccountTask.execute();
        
        return editAccountTask;
    }
    
    /**
     * response.getResult() is cast to Account, so the response must come from a call made with
     * Account.class. On failure a fresh empty Account is returned rather than null, so callers
     * must check response validity, not the return value, to tell whether login worked.
     */
    public static Account doAfterAuthenticate(ResponseModel response, String username, String password, String className) {
        SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences().edit();
        Account account = new Account();
        if (response.isValid()) {
            account = (Account) response.getResult();
            ZensaTroClient.getInstance().setAccount(account);
            
            Log.d(className, "User authenticated " + username);
            // Saves the flag, credentials, user id and vendor flag. commit() writes synchronously,
            // before GCM registration begins.
            editor.putBoolean(WsConfig.AUTHENTICATED, true);
            editor.putString(WsConfig.USERNAME, username);
            editor.putString(WsConfig.PASSWORD, password);
            editor.putInt(WsConfig.USER_ID, account.getUser().getId());
            editor.putBoolean(WsConfig.VENDOR, account.isVendor());
            editor.commit();

            final String regId = GCMRegistrar.getRegistrationId(Application.getInstance());
            // GCM registration starts only when getRegistrationId returns an empty string, so a
            // login with an id already stored does not register again.
            if (regId.equals("")) {
                GCMRegistrar.register(Application.getInstance(), Application.getInstance().getStaticResources().getString(R.string.GCM_SENDER_ID));
            }
            
        } else {
            Log.d(className, "authenticate failed for " + username);
            // Resets every stored login value to its logged-out default: false, empty strings,
            // user id -1 and no vendor flag. As a result, a failed login also clears an earlier
            // successful one.
            editor.putBoolean(WsConfig.AUTHENTICATED, false);
            editor.putString(WsConfig.USERNAME, "");
            editor.putString(WsConfig.PASSWORD, "");
            editor.putInt(WsConfig.USER_ID, -1);
            editor.putBoolean(WsConfig.VENDOR, false);
            editor.commit();
        }
        
        return account;
    }

    public static AsyncTask<Object, Integer, ResponseModel> doForgotPassword(WsCallBack consumer, String email, Context context) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        
        // Sends only the email and passes null as the result class, unlike the other calls here,
        // which pass Account.class.
        PostWsAsyncCall forgotPasswordTask = new PostWsAsyncCall(WsConfig.FORGOT_PASSWORD, consumer, true, nameValuePairs, null, context);
        forgotPasswordTask.execute();
        
        return forgotPasswordTask;
    }
}
