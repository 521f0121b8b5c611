package com.zensatro.controller.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zensatro.Application;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.MessagingService;
import com.zensatro.model.Message;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the logged in user's messages and keeps the count of the unread ones in the {@link Application}.
 *
 */
public class GetUnreadMessagesServices {
	private static final long PERIOD = 30 * 1000;

	private Timer timer;

	/**
	 * Start polling, unless it already runs.
	 */
	public synchronized void start(final Context context) {
		if (timer == null) {
			timer = new Timer("ZensaTro.GetUnreadMessagesServices", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll(context);
				}
			}, 0, PERIOD);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void poll(final Context context) {
		final Application application = Application.getInstance();
		if (application.isApplicationBroughtToBackground()) {
			application.setBackground(true);
			stop();
		} else if (ZensaTroClient.getInstance().isAuthenticated()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					MessagingService.requestMessages(new WsCallBack() {
						public void setResponse(ResponseModel response) {
							if (response.isValid() && response.getResult() != null) {
								int unread = 0;
								for (Message message : (Message[]) response.getResult()) {
									if (!message.getRead()) {
										unread++;
									}
								}
								application.setUnReadMessages(unread);
							}
						}
					}, context);
				}
			});
		}
	}
}
