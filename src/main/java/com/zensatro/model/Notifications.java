package com.zensatro.model;

import java.io.Serializable;

/**
 * Notification choices of a customer.
 *
 */
public class Notifications implements Serializable {
	public boolean notification_push;
	public boolean notification_mail;
}
