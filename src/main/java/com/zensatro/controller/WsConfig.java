/*
 * Holds the web-service URLs and key names, all as constants built once when the class is first
 * loaded. The scheme and server host come from string resources of the running Application
 * instance. That instance must therefore be available before any field here is first read. Every
 * endpoint is a fixed prefix plus a path template whose upper-case tokens (ID, CUSTOMER, YEAR and
 * so on) match the key-name constants further down. Callers substitute real values for those
 * tokens before sending a request.
 */
package com.zensatro.controller;

import com.zensatro.Application;
import com.zensatro.R;

/**
 * Global web service configuration: server addresses, endpoint templates and key names.
 *
 */
public class WsConfig {
    public static final String API = "/api/v2/";
    /**
     * Static fields initialise in declaration order, so URL_SCHEME and SERVER must stay above
     * every field that concatenates them.
     */
    public static final String URL_SCHEME = Application.getInstance().getStaticResources().getString(R.string.SERVER_SECURE_SCHEME);
    
    // production
    public static final String SERVER = Application.getInstance().getStaticResources().getString(R.string.SERVER_PRODUCTION);
    /**
     * Root of the site; pages outside the API, such as FORGOT_PASSWORD_WEB_URL, are built from
     * this rather than from ENDPOINT.
     */
    public static final String SERVER_URL = URL_SCHEME + SERVER + "/";
    /**
     * Every API template below starts with this prefix, which is the server root followed by the
     * API path.
     */
    public static final String ENDPOINT = URL_SCHEME + SERVER + "/api/v2/";
    
    // Authentication
    public static final String OAUTH_URL = "oauth/token"; 
    public static final String AUTHENTICATE = ENDPOINT + "authenticate.json"; 
    public static final String FORGOT_PASSWORD = ENDPOINT + "users/passwords"; 
    public static final String SEND_MESSAGE = ENDPOINT + "messages.json";
    public static final String CREATE_ACCOUNT = ENDPOINT + "customers.json"; 
    /**
     * The token ID here is the business id; for example, putting 12 in place of ID gives ENDPOINT
     * + "businesses/12/appointments.json".
     */
    public static final String CREATE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments.json"; 
    public static final String REQUEST_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/request.json"; 
    public static final String APPLICATION = ENDPOINT + "applications/ID.json"; 
    public static final String UPDATE_MESSAGES = ENDPOINT + "messages/ID/update_read.json"; 
    
    
    
    // Messages
    public static final String CUSTOMER_MESSAGES = ENDPOINT + "businesses/ID/customers/CUSTOMER/messages.json"; 
    /**
     * MESSAGE_ID ends with the substring "ID", so a plain text replace of ID done first would also
     * rewrite this token; substitute MESSAGE_ID before ID.
     */
    public static final String MESSAGE_BY_ID = ENDPOINT + "businesses/ID/messages/MESSAGE_ID.json";
    public static final String BUSINESS_MESSAGES = ENDPOINT + "businesses/ID/messages.json";
    
    // Appointments
    public static final String CUSTOMER_APPOINTMENTS = ENDPOINT + "businesses/ID/customers/CUSTOMER/appointments.json";
    /**
     * Two extra tokens: YEAR 2024 and MONTH 3 with ID 12 give ENDPOINT +
     * "businesses/12/appointments/month/2024/3.json".
     */
    public static final String BUSINESS_APPOINTMENTS_MONTH = ENDPOINT + "businesses/ID/appointments/month/YEAR/MONTH.json";
    /**
     * APPOINTMENT_ID contains "ID" as well, so it must be replaced before the business ID.
     */
    public static final String APPOINTMENT_BY_ID = ENDPOINT + "businesses/ID/appointments/APPOINTMENT_ID.json";
    
    // services
    public static final String SERVICES = ENDPOINT + "businesses/ID/services.json";
    /**
     * The SERVICE and DATE_STRING tokens sit in the query string, not the path.
     */
    public static final String AVAILABLE_TIMES = ENDPOINT + "businesses/ID/appointments/available_times.json?service_id=SERVICE&date=DATE_STRING";
    
    // Invoices
    public static final String BUSINESS_INVOICES = ENDPOINT + "businesses/ID/invoices.json";
    public static final String CUSTOMER_INVOICES = ENDPOINT + "businesses/ID/customers/CUSTOMER/invoices.json";
    /**
     * INVOICE_ID contains "ID" as well, so it must be replaced before the business ID.
     */
    public static final String INVOICE_BY_ID = ENDPOINT + "businesses/ID/invoices/INVOICE_ID.json";
    
    // Specials
    public static final String BUSINESS_SPECIALS = ENDPOINT + "businesses/ID/specials/active.json";
    public static final String SCAN_SPECIAL = ENDPOINT + "businesses/ID/specials/CODE/scan.json";
    public static final String CURRENT_SPECIAL = ENDPOINT + "businesses/ID/specials/current.json"; 
    public static final String INDIVIDUAL_SPECIAL = ENDPOINT + "businesses/ID/specials/{special-id}.json"; 
    /**
     * Returns a PNG image rather than JSON. It takes the SPECIAL token and a CUSTOMER value in the
     * query string.
     */
    public static final String QR_CODE = ENDPOINT + "businesses/ID/specials/SPECIAL/qrcode.png?customer_id=CUSTOMER"; 
    public static final String BUSINESS_CUSTOMERS = ENDPOINT + "businesses/ID/customers.json";
    
    // Photos
    public static final String PHOTOS = ENDPOINT + "businesses/ID/image_gallery_photos.json";
    /**
     * A download path with no .json suffix, with IMAGE as the photo token.
     */
    public static final String PHOTO_URL = ENDPOINT + "businesses/ID/image_gallery_photos/IMAGE/download";
    public static final String INFO_PAGES = ENDPOINT + "businesses/ID/info_pages.json";
    /**
     * The token string that INFO_PAGE uses for the page id.
     */
    public static final String INFO_PAGE_ID = "INFO_PAGE";
    public static final String INFO_PAGE = ENDPOINT + "/businesses/ID/info_pages/INFO_PAGE.json";
    
    
    // Paypal
    public static final String PAYPAL_START = ENDPOINT + "businesses/ID/invoices/INVOICE/start_express_checkout.json"; 
    public static final String PAYPAL_COMPLETE = ENDPOINT + "businesses/ID/invoices/INVOICE/complete_express_checkout.json";
    
    // Edit
    public static final String EDIT_BUSINESS = ENDPOINT + "businesses/ID.json";
    /**
     * Same URL as APPLICATION.
     */
    public static final String EDIT_APPLICATION = ENDPOINT + "applications/ID.json";
    public static final String EDIT_CONTACT = ENDPOINT + "customers/ID.json"; 
    public static final String EDIT_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/APPOINTMENT.json"; 
    public static final String EDIT_HOURS = ENDPOINT + "businesses/ID/update-hours.json";
    
    // Delete
    public static final String DELETE_MESSAGE = ENDPOINT + "messages/ID.json"; 
    /**
     * Same URL as EDIT_APPOINTMENT.
     */
    public static final String DELETE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/APPOINTMENT.json";
    
    // Key names
    public static final String DATE_STRING = "DATE_STRING";
    /**
     * The lower-case names in this group occur in no template here.
     */
    public static final String LAST_UPDATED = "lastUpdated";
    /**
     * Replacing by plain text matches "ID" inside MESSAGE_ID, APPOINTMENT_ID and INVOICE_ID too.
     * Case-sensitive matching leaves "service_id" and "customer_id" untouched.
     */
    public static final String ID = "ID";
    public static final String AUTHENTICATED = "authenticated"; 
    public static final String USER_ID = "user_id"; 
    public static final String VENDOR = "vendor"; 
    public static final String USERNAME = "username"; 
    public static final String PASSWORD = "password"; 
    public static final String CUSTOMER = "CUSTOMER"; 
    public static final String YEAR = "YEAR"; 
    public static final String MONTH = "MONTH"; 
    public static final String INVOICE = "INVOICE"; 
    public static final String SPECIAL = "SPECIAL"; 
    public static final String SERVICE = "SERVICE"; 
    public static final String APPOINTMENT = "APPOINTMENT";
    /**
     * Built on SERVER_URL, so it points outside the API path.
     */
    public static final String FORGOT_PASSWORD_WEB_URL = SERVER_URL + "customers/password/new";
    
    // POS 
    public static final String GET_MENU_NAMES = ENDPOINT + "businesses/ID/dictionary.json";
    public static final String GET_CATALOG = ENDPOINT + "businesses/ID/services/catalog.json";
    /**
     * No .json suffix, unlike most other endpoints.
     */
    public static final String SEND_ORDER = ENDPOINT + "/businesses/ID/cart/buy";
}
