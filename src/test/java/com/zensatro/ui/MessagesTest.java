/*
 * Robolectric tests drive the messages screens against the JSON lists that `server` keeps: the
 * inbox list with its search, the detail pane in a flipper, the composer and the account picker.
 * Data is seeded with addMessage before logIn and before a screen is shown, because the inbox
 * loads its rows when it opens. The helpers build on one another: inbox waits for laid-out rows,
 * row finds one by subject among them, and rowButton swipes that row open before pressing a button
 * behind it. The customer account JANE sees two seeded messages and OWNER sees all four, so the
 * server starts with four; the list-size checks count from that.
 */
package com.zensatro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.CreateAppointmentActivity;
import com.zensatro.ui.activities.EditMessageActivity;
import com.zensatro.ui.activities.MessagesActivity;
import com.zensatro.ui.activities.SelectAccountActivity;
import com.zensatro.ui.components.AnimatedViewFlipper;
import com.zensatro.ui.views.MessageListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Messages: the inbox, its detail, deleting, composing and replying, booking from a message, the unread badge. */
@Config(qualifiers = "h1000dp") // every row of the inbox on the screen
public class MessagesTest extends AppTestCase {

	/** Show the inbox and wait for its rows. */
	static MessagesActivity inbox(int count) {
		MessagesActivity inbox = show(MessagesActivity.class);
		MessageListView list = inbox.findViewById(R.id.message_list_view);
		// Both counts are awaited: getCount is the adapter's size, getChildCount the rows actually
		// laid out, and row only searches the laid-out children.
		await(() -> list.getCount() == count && list.getChildCount() == count);
		return inbox;
	}

	/**
	 * Looks only among laid-out children and compares the subject text in textLeft1; a missing
	 * subject fails the test with an AssertionError naming it.
	 */
	static View row(Activity inbox, String subject) {
		ListView list = inbox.findViewById(R.id.message_list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (subject.equals(text(list.getChildAt(i), R.id.textLeft1))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + subject);
	}

	/** Swipe the row open and press one of its buttons. */
	static void rowButton(MessagesActivity inbox, String subject, int button) {
		MessageListView list = inbox.findViewById(R.id.message_list_view);
		View row = row(inbox, subject);
		// openAnimate takes an adapter position, so the row view is turned back into its position
		// first.
		list.openAnimate(list.getPositionForView(row));
		// An invisible front layer proves the swipe opened and the buttons behind it can be
		// clicked.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.front).getVisibility());
		click(row.findViewById(button));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Same lookup as the View overload, started from the activity's window.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Send from the composer and wait until it closes. */
	static void send(EditMessageActivity edit) {
		click(edit.findViewById(R.id.send_message_button));
		// The composer finishes only after a successful send, so waiting for isFinishing also
		// waits for the request.
		await(edit::isFinishing);
		// Checked after the wait, because the toast is shown once the send has gone through.
		assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
	}

	/** A message from the business to Jane, unread, at the stand-in. */
	static void addMessage(String subject, String audio) {
		// Built in the shape of the server's message records; it is appended last, so
		// last("messages") returns it straight away.
		JsonObject m = new JsonObject();
		m.addProperty("business_id", 1);
		m.addProperty("customer_id", 1);
		m.addProperty("from", "business");
		m.addProperty("subject", subject);
		m.addProperty("body", subject + "!");
		m.addProperty("read", false);
		// The regex strips fractional seconds, so a time such as 10:15:30.123456Z is stored as
		// 10:15:30Z.
		m.addProperty("created_at", Instant.now().toString().replaceAll("\\.\\d+", ""));
		// Gson stores a null audio as JSON null, which is how the tests add messages that have no
		// audio.
		m.addProperty("audio", audio);
		server.add("messages", m);
	}

	static JsonObject last(String list) {
		// Reads the final element of a server list, where a new record lands; the list must not be
		// empty.
		return server.list(list).get(server.list(list).size() - 1).getAsJsonObject();
	}

	@Test
	public void readMessages() {
		// The audio URL points at the test server and is also the key for the media info
		// registered below.
		String audio = server.baseUrl() + "/media/9";
		addMessage("Voice note", audio);
		// ShadowMediaPlayer can prepare only data sources it knows: this one lasts 5000 ms and
		// prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of each player the app creates, so the test can read its state after
		// the play clicks.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		logIn(JANE, JANE_PASSWORD);

		// Three rows: the customer's two seeded messages plus the voice note added above.
		MessagesActivity inbox = inbox(3);
		MessageListView list = inbox.findViewById(R.id.message_list_view);
		// Two unread: the seeded "Your loyalty card" and the new voice note; "Saturday opening?"
		// is already read.
		assertEquals("2 unread of 3", text(inbox, R.id.txtStatusBottomBar));
		assertEquals("2", text(inbox, R.id.badgeMenuMessages));
		// Unread and read rows get different front backgrounds, 0xFFF4F4F4 against 0xFFFFFFFF.
		assertEquals(0xFFF4F4F4, ((ColorDrawable) row(inbox, "Your loyalty card").findViewById(R.id.front).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) row(inbox, "Saturday opening?").findViewById(R.id.front).getBackground()).getColor());
		// "KIOSK" is not in the subject, so the filter also reaches other text of the message; it
		// ignores case, as the lower-case "saturday" below also shows.
		type(inbox, R.id.search_field, "KIOSK");
		await(() -> list.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("Your loyalty card", text(list.getChildAt(0), R.id.textLeft1));
		type(inbox, R.id.search_field, "saturday");
		await(() -> list.getCount() == 1 && text(list.getChildAt(0), R.id.textLeft1).startsWith("Saturday"));
		// An empty query brings back all three rows.
		type(inbox, R.id.search_field, "");
		await(() -> list.getCount() == 3 && list.getChildCount() == 3);

		click(row(inbox, "Your loyalty card").findViewById(R.id.front));
		View detail = inbox.findViewById(R.id.message_detail_view);
		// Tapping a row's front layer switches the flipper to the detail pane.
		assertSame(detail, ((AnimatedViewFlipper) inbox.findViewById(R.id.message_flipper)).getCurrentView());
		assertEquals("Your loyalty card", text(detail, R.id.txtSubject));
		assertEquals("The Lighthouse", text(detail, R.id.sender));
		assertEquals(View.GONE, inbox.findViewById(R.id.layoutSearch).getVisibility());
		// Opening the message marks message 2 read on the server; the counts are checked only
		// after that, when they fall from 2 to 1.
		await(() -> server.find("messages", 2).get("read").getAsBoolean());
		assertEquals("1 unread of 3", text(inbox, R.id.txtStatusBottomBar));
		assertEquals("1", text(inbox, R.id.badgeMenuMessages));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.location).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.audio).getVisibility());
		// The photo downloads in the background, so the test waits until a bitmap has been set.
		await(() -> ((ImageView) detail.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		click(detail.findViewById(R.id.photo));
		// Tapping the photo shows the zoom overlay, and tapping the zoomed image hides it again.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.image_overlay).getVisibility());
		click(detail.findViewById(R.id.image_zoom));
		assertEquals(View.GONE, detail.findViewById(R.id.image_overlay).getVisibility());
		click(detail.findViewById(R.id.location));
		// The location button starts a geo: intent whose query holds the message's coordinates.
		assertEquals("geo:0,0?q=29.2694,-94.7888", shadowOf(inbox).getNextStartedActivity().getDataString());

		// Back leaves the detail and shows the list with its search bar again.
		inbox.onBackPressed();
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.layoutSearch).getVisibility());
		// performClick returns true only when a click listener handled it.
		assertTrue(row(inbox, "Voice note").findViewById(R.id.front).performClick());
		View play = detail.findViewById(R.id.audio);
		assertEquals(View.VISIBLE, play.getVisibility());
		// The play button stays disabled until the player has prepared the audio.
		assertFalse("play is off while the audio prepares", play.isEnabled());
		await(play::isEnabled);
		click(play);
		// Each click toggles the same player, the first one created, between started and paused.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		click(play);
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
	}

	@Test
	public void photoOfAnEarlierMessageArrivesLate() {
		addMessage("New look", null);
		// Gives the just-added message a photo on the test server, so two messages now have photos
		// to download.
		last("messages").addProperty("photo", server.baseUrl() + "/images/new-look.png");
		logIn(JANE, JANE_PASSWORD);
		MessagesActivity inbox = inbox(3);
		// the downloads wait until the test runs them
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are queued in held instead of run, so the test decides when each download
		// finishes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		click(row(inbox, "Your loyalty card").findViewById(R.id.front));
		// Everything queued so far belongs to the loyalty card's detail.
		int loyaltyCard = held.size();
		inbox.onBackPressed();
		click(row(inbox, "New look").findViewById(R.id.front));
		ImageView photo = inbox.findViewById(R.id.message_detail_view).findViewById(R.id.photo);
		held.subList(0, loyaltyCard).forEach(Runnable::run);
		// Idling the main looper delivers the finished download's result to the UI.
		shadowOf(Looper.getMainLooper()).idle();
		// The detail view is shared, so a download started for an earlier message must not land on
		// the one shown now.
		assertFalse("the loyalty card's photo stays out of the new message", photo.getDrawable() instanceof BitmapDrawable);
		// Running the remaining tasks finishes the new message's own photo, which then appears.
		held.subList(loyaltyCard, held.size()).forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void deleteAMessage() {
		logIn(JANE, JANE_PASSWORD);
		// The customer sees two messages; message 1 is "Saturday opening?" and message 2 is "Your
		// loyalty card".
		MessagesActivity inbox = inbox(2);
		rowButton(inbox, "Saturday opening?", R.id.btnDelete);
		assertEquals("Delete this message?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Answering no leaves message 1 on the server.
		answerDialog(false);
		assertNotNull(server.find("messages", 1));
		rowButton(inbox, "Saturday opening?", R.id.btnDelete);
		answerDialog(true);
		MessageListView list = inbox.findViewById(R.id.message_list_view);
		// After yes, the row goes away once the delete request has returned.
		await(() -> list.getCount() == 1 && list.getChildCount() == 1);
		assertNull(server.find("messages", 1));
		assertEquals("The message has been deleted", ShadowToast.getTextOfLatestToast());

		// the detail's delete, of a message the business has removed meanwhile
		click(row(inbox, "Your loyalty card").findViewById(R.id.front));
		// The record is removed straight from the server list, so the app's delete request for
		// message 2 then fails.
		server.list("messages").remove(server.find("messages", 2));
		click(inbox.findViewById(R.id.message_detail_view).findViewById(R.id.btnDelete));
		answerDialog(true);
		// Awaited because the failure toast follows a network round trip.
		await(() -> "The message could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void composeAndSend() {
		logIn(JANE, JANE_PASSWORD);
		MessagesActivity inbox = inbox(2);
		// The first action button on the inbox opens an empty composer.
		click(((ViewGroup) inbox.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		// follow launches the activity that the inbox started and returns it.
		EditMessageActivity edit = follow(inbox, EditMessageActivity.class);
		type(edit, R.id.message_subject_field, "Sunday?");
		type(edit, R.id.message_content_field, "Open on Sunday too?");
		send(edit);
		JsonObject sent = last("messages");
		assertEquals("Sunday?", sent.get("subject").getAsString());
		// A customer's message is stored as from the customer, under the customer's own id 1.
		assertEquals("customer", sent.get("from").getAsString());
		assertEquals(1, sent.get("customer_id").getAsInt());

		// a reply from the detail
		click(row(inbox, "Your loyalty card").findViewById(R.id.front));
		click(inbox.findViewById(R.id.message_detail_view).findViewById(R.id.btnReply));
		edit = follow(inbox, EditMessageActivity.class);
		// A reply starts with the subject of the message being answered.
		assertEquals("Your loyalty card", text(edit, R.id.message_subject_field));
		type(edit, R.id.message_content_field, "Thank you!");
		send(edit);
		assertEquals("Your loyalty card", last("messages").get("subject").getAsString());
		// 6 = the 4 seeded messages + the new message + the reply.
		assertEquals(6, server.list("messages").size());
	}

	@Test
	public void vendorSendsToACustomerOrEveryone() {
		logIn(OWNER, OWNER_PASSWORD);
		// The owner sees every seeded message, four rows.
		MessagesActivity inbox = inbox(4);
		// For the owner, textLeft3 shows the customer that a message belongs to.
		assertEquals("Sam Rivera", text(row(inbox, "Thanks!"), R.id.textLeft3));
		rowButton(inbox, "Thanks!", R.id.btnReply);
		EditMessageActivity edit = follow(inbox, EditMessageActivity.class);
		assertEquals("Sam Rivera", text(edit, R.id.customer_field));
		type(edit, R.id.message_content_field, "See you soon");
		send(edit);
		JsonObject sent = last("messages");
		assertEquals("business", sent.get("from").getAsString());
		// The reply goes to the customer of the message answered, id 2, with its subject and from
		// the business.
		assertEquals(2, sent.get("customer_id").getAsInt());
		assertEquals("Thanks!", sent.get("subject").getAsString());

		click(((ViewGroup) inbox.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		edit = follow(inbox, EditMessageActivity.class);
		click(edit.findViewById(R.id.customer_field));
		// The intent is peeked before follow consumes it, because the picker's result must be
		// delivered against that request.
		Intent pick = shadowOf(edit).peekNextStartedActivity();
		SelectAccountActivity select = follow(edit, SelectAccountActivity.class);
		ListView accounts = select.findViewById(android.R.id.list);
		// Three rows: "All Customers" first, then one row for each of the two customers.
		await(() -> accounts.getChildCount() == 3);
		assertEquals("All Customers", text(accounts.getChildAt(0), R.id.accountName).trim());
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		// Robolectric does not route results on its own, so the picker's result code and intent
		// are handed to the composer here.
		shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("All Customers", text(edit, R.id.customer_field).trim());
		type(edit, R.id.message_subject_field, "Closed Monday");
		type(edit, R.id.message_content_field, "We are closed on Monday.");
		send(edit);
		// 7 = 4 seeded + 1 reply + 2 broadcast copies, one for each customer.
		assertEquals(7, server.list("messages").size());
		for (int customer = 1; customer <= 2; customer++) {
			// The copies sit at indices 5 and 6, in customer id order 1 then 2.
			JsonObject m = server.list("messages").get(4 + customer).getAsJsonObject();
			assertEquals("Closed Monday", m.get("subject").getAsString());
			assertEquals(customer, m.get("customer_id").getAsInt());
		}
	}

	@Test
	public void composeChecksSubjectBodyAndRecipient() {
		logIn(OWNER, OWNER_PASSWORD);
		EditMessageActivity edit = show(EditMessageActivity.class);
		// The checks run in order: subject, then message, then recipient, each reported on its own
		// send.
		click(edit.findViewById(R.id.send_message_button));
		assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.message_subject_field, "Hours");
		click(edit.findViewById(R.id.send_message_button));
		assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.message_content_field, "New hours");
		click(edit.findViewById(R.id.send_message_button));
		assertEquals("Please choose a recipient", ShadowToast.getTextOfLatestToast());
		// A rejected send leaves the button enabled and the composer open, and adds nothing to the
		// server.
		assertTrue(edit.findViewById(R.id.send_message_button).isEnabled());
		assertFalse(edit.isFinishing());
		assertEquals(4, server.list("messages").size());
	}

	@Test
	public void scheduleAnAppointmentFromAMessage() {
		logIn(OWNER, OWNER_PASSWORD);
		MessagesActivity inbox = inbox(4);
		// The swipe button books for the customer of the message: id 1 and the customer's email.
		rowButton(inbox, "Saturday opening?", R.id.btnMakeAppointment);
		Intent booking = shadowOf(inbox).getNextStartedActivity();
		assertEquals(CreateAppointmentActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals(1, booking.getIntExtra("user_id", 0));
		assertEquals(JANE, booking.getStringExtra("user_email"));

		click(row(inbox, "Thanks!").findViewById(R.id.front));
		// The detail pane's appointment button books for that message's customer, id 2 for
		// "Thanks!".
		click(inbox.findViewById(R.id.message_detail_view).findViewById(R.id.appointment_button));
		booking = shadowOf(inbox).getNextStartedActivity();
		assertEquals(CreateAppointmentActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals(2, booking.getIntExtra("user_id", 0));
	}

	@Test
	public void unreadBadge() {
		logIn(JANE, JANE_PASSWORD);
		ContactActivity contact = show(ContactActivity.class);
		TextView badge = contact.findViewById(R.id.badgeMenuMessages);
		// The badge starts hidden on the contact screen.
		assertEquals(View.GONE, badge.getVisibility());
		addMessage("News", null);
		// Restarting the unread poll makes it fetch now and see the message just added.
		Application.getInstance().getGetUnreadService().stop();
		Application.getInstance().getGetUnreadService().start(Application.getInstance());
		// Two unread: the seeded unread message plus "News".
		await(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		ContactActivity next = show(ContactActivity.class);
		// A screen opened afterwards draws its menu button from notif_menu3.
		assertEquals(R.drawable.notif_menu3, shadowOf(((ImageView) next.findViewById(R.id.btnMenu)).getDrawable()).getCreatedFromResId());
	}
}
