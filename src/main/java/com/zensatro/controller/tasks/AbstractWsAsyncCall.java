package com.zensatro.controller.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.model.OAuthToken;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.ui.activities.NoInternetActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the web service calls: runs {@link #call()} in the background and hands the
 * {@link ResponseModel} to the consumer on the main thread.
 *
 */
public abstract class AbstractWsAsyncCall extends AsyncTask<Object, Integer, ResponseModel> {
	private static final String TAG = "ZensaTro.AbstractWsAsyncCall";
	private static final OkHttpClient CLIENT = new OkHttpClient();

	protected String url;
	protected WsCallBack consumer;
	/** Append the OAuth token to the url. */
	protected boolean authorize;
	protected Context context;

	public AbstractWsAsyncCall(String url, WsCallBack consumer, boolean authorize, Context context) {
		this.url = url;
		this.consumer = consumer;
		this.authorize = authorize;
		this.context = context;
	}

	/**
	 * The request, run in the background.
	 *
	 * @return the response, or null when there is none.
	 */
	protected abstract ResponseModel call();

	@Override
	protected ResponseModel doInBackground(Object... params) {
		ResponseModel response = call();
		return response != null ? response : new ResponseModel();
	}

	@Override
	protected void onPostExecute(ResponseModel response) {
		if (consumer != null) {
			consumer.setResponse(response);
		}
	}

	/**
	 * Append an OAuth access token to the url, asking the server for one when none is kept.
	 *
	 * @param url address of the API
	 * @return the address with the token, or unchanged when the server gives none.
	 */
	public static String getAuthorizedUrl(String url) {
		Application application = Application.getInstance();
		OAuthToken token = application.getToken();
		if (token == null || token.isExpired()) {
			token = requestToken();
			if (token == null) {
				return url;
			}
			application.saveToken(token);
		}
		return url + (url.contains("?") ? "&" : "?") + "access_token=" + token.getAccess_token();
	}

	private static OAuthToken requestToken() {
		FormBody.Builder body = new FormBody.Builder()
				.add("client_id", Application.getInstance().getString(R.string.OAUTH_CLIENT_ID))
				.add("client_secret", Application.getInstance().getString(R.string.OAUTH_CLIENT_SECRET));
		if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
			body.add("grant_type", "password").add("username", ZensaTroClient.getInstance().getEmail())
					.add("password", ZensaTroClient.getInstance().getPassword());
		} else {
			body.add("grant_type", "client_credentials");
		}
		try {
			okhttp3.Response response = CLIENT.newCall(new Request.Builder().url(WsConfig.SERVER_URL + WsConfig.OAUTH_URL)
					.post(body.build()).build()).execute();
			String json = response.body().string();
			return response.isSuccessful() ? new Gson().fromJson(json, OAuthToken.class) : null;
		} catch (IOException e) {
			Log.e(TAG, "no OAuth token: " + e);
			return null;
		}
	}

	/**
	 * Identify the logged in user to the server.
	 */
	protected void addHeaders(Request.Builder request) {
		if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
			request.header("Authorization", Credentials.basic(ZensaTroClient.getInstance().getEmail(),
					ZensaTroClient.getInstance().getPassword()));
		}
	}

	/**
	 * GET an url that is already authorized.
	 */
	protected ResponseModel doGet(String url, Class<?> clazz) {
		return send(new Request.Builder().url(url).get(), clazz);
	}

	/**
	 * Send the parameters as a form to {@link #url}.
	 */
	protected ResponseModel doRequest(String method, List<BasicNameValuePair> params, Class<?> clazz) {
		FormBody.Builder body = new FormBody.Builder();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				body.add(param.getName(), param.getValue() == null ? "" : param.getValue());
			}
		}
		RequestBody requestBody = "DELETE".equals(method) ? null : body.build();
		return send(new Request.Builder().url(authorize ? getAuthorizedUrl(url) : url).method(method, requestBody), clazz);
	}

	private ResponseModel send(Request.Builder request, Class<?> clazz) {
		request.addHeader("Accept", "application/json");
		addHeaders(request);
		ResponseModel response = new ResponseModel();
		try {
			okhttp3.Response httpResponse = CLIENT.newCall(request.build()).execute();
			String body = httpResponse.body().string();
			response.setStatusCode(httpResponse.code());
			if (!httpResponse.isSuccessful()) {
				Log.w(TAG, httpResponse.code() + " returned for " + httpResponse.request().url());
				response.setError(body);
			} else if (clazz != null) {
				response.setResult(new Gson().fromJson(body, clazz));
			}
		} catch (JsonParseException e) {
			response.setError(e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			Intent intent = new Intent(context, NoInternetActivity.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
		return response;
	}
}
