/*
 * Builds and posts a multipart form that sends a chat message, with optional location, photo,
 * video and audio attachments, between the current customer and the configured business. call()
 * picks the direction from the recipient field: a non-negative id or Integer.MIN_VALUE goes
 * through sendMessageToCustomer, anything else through sendMessageToBusiness. Both read sender and
 * receiver ids from the ZensaTroClient singleton and pass them to sendMessage, which assembles the
 * form. upload then performs the blocking HTTP POST and turns the reply into a ResponseModel.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Location;
import com.zensatro.model.Message;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Video;
import com.zensatro.ui.activities.NoInternetActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

public class SendMessageTask extends AbstractWsAsyncCall {
	private Message message;
	/**
	 * -1 means no customer recipient, so the task sends to the business; Integer.MIN_VALUE means
	 * every customer.
	 */
	private int recipient = -1;

	/**
	 * Default constructor to use to send a message to a business
	 * 
	 * @param consumer
	 * @param message
	 */
	public SendMessageTask(WsCallBack consumer, Message message, Context context) {
		super("", consumer, true, context);
		this.message = message;
	}

	/**
	 * Optional constructor for sending a VENDOR message to a CUSTOMER
	 * 
	 * @param consumer
	 * @param message
	 * @param recipient
	 *            : ID of the CUSTOMER
	 */
	public SendMessageTask(WsCallBack consumer, Message message, int recipient, Context context) {
		super("", consumer, true, context);
		this.message = message;
		this.recipient = recipient;
	}

	@Override
	protected ResponseModel call() {
		ResponseModel result = null;
		// Example: recipient 42 or Integer.MIN_VALUE takes the customer branch; recipient -1
		// (first constructor) or any other negative value sends to the business.
		if (recipient > -1 || recipient == Integer.MIN_VALUE)
			{Log.d("s","Customer"); result = sendMessageToCustomer(message, recipient);}
		else
		{Log.d("s","Business");result = sendMessageToBusiness(message);}
		return result;
	}

	/**
	 * used by a user for sending a message to a business
	 * 
	 * @param message
	 * @return
	 */
	public ResponseModel sendMessageToBusiness(Message message) {
		// The sender is the logged-in user id and the receiver is the business from the
		// application description, so the singleton must already hold both.
		int customerId = ZensaTroClient.getInstance().getUser_id();
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();

		return sendMessage(message, customerId, businessId);
	}

	/**
	 * used by a business for sending a message to a user
	 * 
	 * @param message
	 * @param toCustomerId
	 *            ID of the customer, all customers=Integer.MIN_VALUE
	 * @return
	 */
	private ResponseModel sendMessageToCustomer(Message message, int toCustomerId) {
		ResponseModel response = null;

		// Only non-client accounts send to customers; for a client this returns null and call()
		// passes that null on.
		if (!ZensaTroClient.getInstance().isClient()) {
			int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
			response = sendMessage(message, businessId, toCustomerId);
		}

		return response;
	}

	/**
	 * Generic method for sending a message, format are<br>
	 * <b>FROM:</b> business/customer - ID<br>
	 * <b>TO:</b> business/customer - ID<br>
	 * 
	 * @param message
	 * @param from
	 * @param to
	 * @return
	 */
	private ResponseModel sendMessage(Message message, int from, int to) {

		final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
		final MediaType MEDIA_TYPE_MP4 = MediaType.parse("video/mp4");

		ResponseModel response = null;

		try {
			MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("message[subject]", message.getSubject())
					.addFormDataPart("message[body]", message.getBody());


			// The from/to field names follow the account role from isVendor(), not the constructor
			// used, so the same ids are labelled by who is logged in.
			if (ZensaTroClient.getInstance().isVendor()) // if you are a
			// business send to user
			{
				requestBody.addFormDataPart("message[from_business_id]", from + "");
				// Integer.MIN_VALUE is sent as a to_all_customers flag instead of a customer id.
				if (to == Integer.MIN_VALUE) {
					requestBody.addFormDataPart("message[to_all_customers]", "true");

				} else {
					requestBody.addFormDataPart("message[to_customer_id]", to + "");
				}

			} else // otherwise user send to business
			{
				requestBody.addFormDataPart("message[from_customer_id]", from + "");
				requestBody.addFormDataPart("message[to_business_id]", to + "");
			}

			if (message.hasLocation()) {

				Location location = message.getLocation();
				// Coordinates are sent as strings built by concatenation.
				requestBody.addFormDataPart("message[latitude]", location.getLatitude() + "");
				requestBody.addFormDataPart("message[longitude]", location.getLongitude() + "");
			}
			if (message.hasPhoto()) {
				String photo = message.getPhoto();
				File file = new File(photo);
				// The part gets the fixed filename "file" and the image/png type whatever the
				// file's real format.
				requestBody.addFormDataPart("message[photo]", "file", RequestBody.create(MEDIA_TYPE_PNG, file));

			}

			if (message.hasPhotos()) {
				String[] photos = message.getPhotos();
				for (String photo : photos) {
					// The loop stops at the first null or empty path, and later entries are not
					// attached; for {"a.png", "", "b.png"} only a.png is sent.
					if (photo == null || photo.length() < 1) {
						break;
					}
					File file = new File(photo);
					requestBody.addFormDataPart("photo_attachments[]", "file", RequestBody.create(MEDIA_TYPE_PNG, file));
				}
			}

			if (message.hasVideos()) {
				Video[] videos = message.getVideos();
				for (Video video : videos) {
					String videoUrl = video.getVideoCompleteUrl();
					// As with photos, the first empty URL ends the loop; every video is sent as
					// video/mp4.
					if (videoUrl == null || videoUrl.length() < 1) {
						break;
					}
					File file = new File(videoUrl);

					// Retrieve mime type
					String mimeType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
					requestBody.addFormDataPart("video_attachments[]", "file", RequestBody.create(MEDIA_TYPE_MP4, file));
				}
			}

			if (message.hasAudio()) {
				String audio = message.getAudio();
				File file = new File(audio);
				// The audio file is also labelled video/mp4.
				requestBody.addFormDataPart("message[audio_message]", "file", RequestBody.create(MEDIA_TYPE_MP4, file));

			}
			String url = WsConfig.SEND_MESSAGE;
			url = getAuthorizedUrl(url);
			// Message.class tells upload what type a 2xx JSON body is parsed into.
			response = upload(url, requestBody.build(), Message.class);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while building or sending becomes an error response holding the
			// exception text, so this path never returns null.
			response = new ResponseModel();
			response.setError(e.toString());
		}

		Log.d(getClass().getName(), "sendMessage response : " + response);
		return response;
	}

	private ResponseModel upload(String endpoint, RequestBody build, Class<?> clazz) {

		Request.Builder httpPost = new Request.Builder().url(endpoint);
		httpPost.addHeader("Accept", "application/json");
		// Shared headers from the base class are added after the Accept header.
		addHeaders(httpPost);

		OkHttpClient.Builder client = new OkHttpClient.Builder();
		ResponseModel response = new ResponseModel();

		try {

			httpPost.post(build);
			// The authenticator is installed only for authenticated users; OkHttp calls it on a
			// 401 challenge to retry with Basic credentials from the singleton.
			if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
				client.authenticator(new Authenticator() {
					@Override
					public Request authenticate(Route route, okhttp3.Response response) throws IOException {
						String credential = Credentials.basic(ZensaTroClient.getInstance().getEmail(), ZensaTroClient.getInstance().getPassword());
						// If the rejected request already carried these same credentials,
						// returning null stops OkHttp from retrying in a loop.
						if (credential.equals(response.request().header("Authorization"))) {
							return null; // refused with these credentials already: give up
						}
						return response.request().newBuilder().header("Authorization", credential).build();
					}
				});
			}
			okhttp3.Response httpResponse = client.build().newCall(httpPost.build()).execute();

			int statusCode = httpResponse.code();
			Log.d("argh", "Response " + statusCode);
			// The status is stored before the body is read, so callers see it even when the body
			// is missing.
			response.setStatusCode(statusCode);
			if (httpResponse.body() != null) {
				if (statusCode < 200 || statusCode > 299) {
					Log.w(this.getClass().getName(), statusCode + " returned for " + endpoint);

				}
				// A 2xx body is parsed with Gson into clazz; other bodies are kept as raw error
				// text.
				if (statusCode >= 200 && statusCode < 299) {
					Gson gson = new Gson();
					Object value = gson.fromJson(httpResponse.body().string(), clazz);
					response.setResult(value);
				} else {
					response.setError(httpResponse.body().string());
				}
			}

		} catch (JsonParseException e) {
			response.setError(e.getMessage());
		} catch (IOException e) {
			Log.e(getClass().getName(), e.toString());
			// On a network failure the task opens NoInternetActivity from its context, and the
			// returned model carries neither a result nor an error text.
			Intent i = new Intent(context, NoInternetActivity.class);
			context.startActivity(i);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
			Intent i = new Intent(context, NoInternetActivity.class);
			context.startActivity(i);
		}
		return response;
	}
}
