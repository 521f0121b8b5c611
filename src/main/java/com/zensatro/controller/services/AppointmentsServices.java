/*
 * Builds and starts the appointment web-service requests for the current business. Each static
 * method fills placeholders in a WsConfig endpoint template, calls execute() on a new GET, POST,
 * PUT or DELETE task and returns that running task. The filled values are the business id plus,
 * where needed, a customer, appointment, service, month, year or date value. Form fields go in as
 * BasicNameValuePair lists with bracketed field names. Every method reads the business id from
 * ZensaTroClient.getInstance().getApplicationDescription(), so that description must be set before
 * any call. The class keeps no state of its own.
 */
package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.DeleteWsAsyncCall;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.controller.tasks.PutWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Contains methods for interacting with the Appointments sever calls
 *
 */
@SuppressWarnings("unchecked")
public class AppointmentsServices {
    /**
     * Posts an appointment request for a customer and adds optional fields only when present. The
     * date is added only when dateString is non-null and type is "specific", details only when
     * non-empty, and services only when the list is non-empty. Because type.equals runs after the
     * dateString null check, a null type with a non-null dateString throws NullPointerException.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAppointment(WsCallBack consumer, int customerId, String type, String dateString, List<Service> services, String details, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        
        // String.replace substitutes every occurrence of the placeholder, so a template that
        // repeats it gets the business id in each place.
        String endpoint = WsConfig.REQUEST_APPOINTMENT.replace(WsConfig.ID, "" + businessId);
        
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("appointment_request[customer_id]", "" + customerId));
        nameValuePairs.add(new BasicNameValuePair("appointment_request[type]", type));
        if(dateString != null && type.equals("specific")) {
            nameValuePairs.add(new BasicNameValuePair("appointment_request[date]", dateString));
        }
        if(details != null && details.length() > 0) {
            nameValuePairs.add(new BasicNameValuePair("appointment_request[service_details]", details));
        }
        
        if(services != null && services.size() > 0) {
            // Joins the service ids with commas and no trailing separator. Ids 3, 7 and 9 become
            // "3,7,9", and a single service 5 becomes "5". The hasNext check after each append is
            // what keeps the last comma off.
            StringBuffer serviceIds = new StringBuffer();
            Iterator<Service> iterator = services.iterator();
            while(iterator.hasNext()) {
                Service service = iterator.next();
                serviceIds.append(service.getId());
                if(iterator.hasNext()) {
                    serviceIds.append(",");
                }
            }
            String serviceIdString = serviceIds.toString();
            nameValuePairs.add(new BasicNameValuePair("appointment_request[services]", serviceIdString));
        }
        
        PostWsAsyncCall requestAppointmentTask = new PostWsAsyncCall(endpoint, consumer, true, nameValuePairs, ResponseModel.class, context);
        requestAppointmentTask.execute();
        
        return requestAppointmentTask;
    }
    
    /**
     * Fills the customer placeholder with the logged-in user id from ZensaTroClient and the ID
     * placeholder with the business id, then requests an Appointment[] result.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestCustomerAppointments(WsCallBack consumer, Context context) {
        int clientId = ZensaTroClient.getInstance().getUser_id();
        String endpoint = WsConfig.CUSTOMER_APPOINTMENTS.replace(WsConfig.CUSTOMER, "" + clientId);
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        endpoint = endpoint.replace(WsConfig.ID, "" + businessId);
        
        GetWsAsyncCall appointmentTask = new GetWsAsyncCall(endpoint, consumer, true, Appointment[].class, context);
        appointmentTask.execute();
        
        return appointmentTask;
    }
    
    /**
     * Month and year go into the URL as plain decimals with no padding or range check. For
     * example, month 3 of 2014 yields "3" and "2014", and whether months count from 0 or 1 is left
     * to the caller.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestVendorAppointments(WsCallBack consumer, int year, int month, Context context) {
        
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        String endpoint = WsConfig.BUSINESS_APPOINTMENTS_MONTH.replace(WsConfig.ID, "" + businessId);
        endpoint = endpoint.replace(WsConfig.MONTH, "" + month);
        endpoint = endpoint.replace(WsConfig.YEAR, "" + year);
        
        GetWsAsyncCall appointmentTask = new GetWsAsyncCall(endpoint, consumer, true, Appointment[].class, context);
        appointmentTask.execute();
        
        return appointmentTask;
    }
    
    /**
     * The appointmentId String is inserted as given, and a null value makes String.replace throw
     * NullPointerException. The placeholder replaced is WsConfig.APPOINTMENT followed by "_ID",
     * unlike the edit and delete calls, which replace WsConfig.APPOINTMENT alone.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAppointmentById(WsCallBack consumer, String appointmentId, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        String endpoint = WsConfig.APPOINTMENT_BY_ID.replace(WsConfig.APPOINTMENT + "_ID", appointmentId);
        endpoint = endpoint.replace(WsConfig.ID, "" + businessId);
        
        GetWsAsyncCall appointmentTask = new GetWsAsyncCall(endpoint, consumer, true, Appointment.class, context);
        appointmentTask.execute();
        
        return appointmentTask;
    }
    
    /**
     * Overload that books for the logged-in user by passing ZensaTroClient's user id as
     * customerId.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestCreateAppointment(WsCallBack consumer, 
                        String timeString, int serviceId, Context context) {
        return requestCreateAppointment(consumer, timeString, serviceId, ZensaTroClient.getInstance().getUser_id(), context);
    }
    
    /**
     * Posts service, customer and date to the CREATE_APPOINTMENT endpoint, and timeString is sent
     * unchanged, so it must already be in the form the server accepts.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestCreateAppointment(WsCallBack consumer, 
            String timeString, int serviceId, int customerId, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        
        String endpoint = WsConfig.CREATE_APPOINTMENT.replace(WsConfig.ID, "" + businessId);
        
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
        nameValuePairs.add(new BasicNameValuePair("appointment[customer_id]", "" + customerId));
        nameValuePairs.add(new BasicNameValuePair("appointment[date]", timeString));
        
        PostWsAsyncCall appointmentTask = new PostWsAsyncCall(endpoint, consumer, true, nameValuePairs, Appointment.class, context);
        appointmentTask.execute();
        return appointmentTask;
    }
    
    /**
     * Same defaulting as requestCreateAppointment: the customer is the logged-in user.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestEditAppointment(WsCallBack consumer, int appointmentId,
            String timeString, int serviceId, Context context) {
        return requestEditAppointment(consumer, appointmentId, timeString, serviceId, ZensaTroClient.getInstance().getUser_id(), context);
    }
    
    /**
     * Sends the same three appointment fields as creation, but with a PUT task. The appointment id
     * is substituted into EDIT_APPOINTMENT first and the business id second.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestEditAppointment(WsCallBack consumer, int appointmentId,
            String timeString, int serviceId, int customerId, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        
        String endpoint = WsConfig.EDIT_APPOINTMENT.replace(WsConfig.APPOINTMENT, "" + appointmentId);
        endpoint = endpoint.replace(WsConfig.ID, "" + businessId);
        
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
        nameValuePairs.add(new BasicNameValuePair("appointment[customer_id]", "" + customerId));
        nameValuePairs.add(new BasicNameValuePair("appointment[date]", timeString));
        
        PutWsAsyncCall appointmentTask = new PutWsAsyncCall(endpoint, consumer, true, nameValuePairs, Appointment.class, context);
        appointmentTask.execute();
        
        return appointmentTask;
    }
    
    /**
     * Only the appointment's id is used, and a null appointment throws NullPointerException before
     * any task is created. DeleteWsAsyncCall is given no result class, unlike the other tasks
     * here.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestDeleteAppointment(WsCallBack consumer,
            Appointment appointment, Context context) {
        
        String endpoint = WsConfig.DELETE_APPOINTMENT.replace(WsConfig.APPOINTMENT, "" + appointment.getId());
        endpoint = endpoint.replace(WsConfig.ID, "" + ZensaTroClient.getInstance().getApplicationDescription().getBusinessId());
        
        DeleteWsAsyncCall appointmentTask = new DeleteWsAsyncCall(endpoint, consumer, true, context);
        appointmentTask.execute();
        return appointmentTask;
    }
    
    /**
     * Requests the available times of one service on one date as a String[] result. dateString
     * must be non-null, since String.replace rejects a null replacement.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAvailableTimes (WsCallBack consumer, 
            int serviceId, String dateString, Context context) {
        String endpoint = WsConfig.AVAILABLE_TIMES.replace(WsConfig.SERVICE, "" + serviceId);
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        endpoint = endpoint.replace(WsConfig.ID, "" + businessId).replace(WsConfig.DATE_STRING, dateString);
        
        GetWsAsyncCall availableTimeTask = new GetWsAsyncCall(endpoint, consumer, true, String[].class, context);
        availableTimeTask.execute();
        return availableTimeTask;
    }
}
