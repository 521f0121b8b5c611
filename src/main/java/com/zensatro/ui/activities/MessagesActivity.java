/*
 * Shows an inbox list and a single-message detail view inside an AnimatedViewFlipper; displayed
 * child index 0 is treated as the list, and showNext/showPrevious move between the two. Messages
 * are fetched through MessagingService with the activity itself as the WsCallBack, so setResponse
 * fills the list, the empty-state text and the footer counts. Opening a message by tap, swipe
 * front click or a "MessageID" intent extra stores it in the shared message field. Reply, delete,
 * location, appointment and audio handlers all read that field afterwards. One MediaPlayer is
 * reused across audio messages and released in onDestroy.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.MessagingService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Location;
import com.zensatro.model.Message;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.components.AnimatedViewFlipper;
import com.zensatro.ui.views.MessageListView;
import com.zensatro.ui.views.MessageView;
import com.zensatro.util.StringsUtils;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;

import java.io.IOException;

public class MessagesActivity extends AbstractMenuActivity implements AdapterView.OnItemClickListener, WsCallBack {

	/**
	 * True while a message named by a push-notification extra is being fetched; onResume skips the
	 * list refetch while it is set, and only a successful fetch clears it.
	 */
	private boolean showMessage = false;

	EditText searchField;
	/**
	 * Currently selected message, set by showMessageDetail(int), the goTo* handlers and the push
	 * fetch; every detail action handler reads it, so it must be set before those run.
	 */
	Message message;
	MessageView messageDetailView;
	AnimatedViewFlipper viewFlipper;
	MessageListView messageListView;
	/**
	 * Whether audioClick last started playback; reset to false whenever a new audio message is
	 * bound, so the first click starts playing.
	 */
	boolean playing;
	MediaPlayer mediaPlayer;
	ImageButton composeButton;

	/**
	 * The swipe hint animation runs only on the first non-empty list load; the delayed runnable
	 * clears this flag.
	 */
	private boolean showAnimate = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messages);
		initMenu();
		showHeaderImage();
		
		//Setting tab title
		setTabTitle((TextView)findViewById(R.id.txtTitle), "messages");

		//Inizializing controllers
		viewFlipper = (AnimatedViewFlipper)findViewById(R.id.message_flipper);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		messageListView = (MessageListView) findViewById(R.id.message_list_view);
		messageListView.setOnItemClickListener(this);
		messageListView.setUnreadMessagesBadge((TextView)findViewById(R.id.badgeMenuMessages));
		// swipeAmount counts open rows, and swipingItem drops only when it returns to zero:
		// opening two rows gives 2, closing one leaves 1 and swipingItem stays true.
		messageListView.setSwipeListViewListener(new BaseSwipeListViewListener(){
			@Override
			public void onOpened(int position, boolean toRight) {
				swipingItem = true;
				swipeAmount += 1;
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				swipeAmount -= 1;
				if(swipeAmount == 0) swipingItem = false;
			}	

			@Override
			public void onClickFrontView(int position) {												
				showMessageDetail(position);
			}

			@Override
			public void onClickBackView(int position) {
				messageListView.closeAnimate(position);
			}
		});

		messageDetailView = (MessageView) findViewById(R.id.message_detail_view);

		// Setting bottom bar title
		((TextView) findViewById(R.id.txtTitleBottomBar)).setText(R.string.messages_inbox);

		// Inflated without a parent and added to the action bar; showListBar shows it and
		// showMessageBar hides it.
		composeButton = (ImageButton)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.compose_button, null);
		addActionButton(composeButton);

		// showMessageFromPushNotification removes the extra, so the hasExtra check in the onResume
		// that follows does not fetch the same message twice.
		if(getIntent().hasExtra("MessageID")){
			showMessageFromPushNotification();			
		}
		
		searchField = (EditText)findViewById(R.id.search_field);
		searchField.addTextChangedListener(textWatcher);
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
			    // Enter only hides the keyboard, because textWatcher already filters on every
			    // keystroke; IME actions that arrive with a null event return false and fall
			    // through to default handling.
			    if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			    	InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        handled = true;
			    }
			    return handled;
			}
			
		});
		
		setFooterAndSearchBarColor();
	}

	/**
	 * Each colour is applied only when a theme exists and its colour string is non-empty,
	 * otherwise the layout's own background stays; doAfterRefresh calls this again so a refreshed
	 * theme takes effect.
	 */
	private void setFooterAndSearchBarColor() {
		if (ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().darker_primary_color)) {
			mLayout.findViewById(R.id.layout_footer_bar).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedDarkerColor());
		}
		
		if (ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().ligher_primary_color)) {
			mLayout.findViewById(R.id.layoutSearch).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedLigherColor());
		}
	}

	/**
	 * The extra is removed before the request so later resumes do not repeat it. On success the
	 * detail view opens with a done button and no footer; on failure the list bar returns and the
	 * inbox is requested instead, while showMessage stays true.
	 */
	private void showMessageFromPushNotification() {
		showMessage = true;
		String messageId = getIntent().getStringExtra("MessageID");
		getIntent().removeExtra("MessageID");
		
		showSpinner(MessagesActivity.this);
		MessagingService.requestMessageById(new WsCallBack(){
			@Override
			public void setResponse(ResponseModel response) {
				hideSpinner(MessagesActivity.this);
				if(response.isValid()) {
					message = (Message)response.getResult();
					showMessage = false;
					showMessageDetail();
					showDoneButton();
					hideFooterBar();
				}else {
					showListBar();
					showSpinner(MessagesActivity.this);
					MessagingService.requestMessages(MessagesActivity.this, MessagesActivity.this);
				}
				
			}
			
		}, messageId, this);
		
	}

	/**
	 * The row's tag holds its list position as an Integer; goToReply and goToDelete read it the
	 * same way.
	 */
	public void goToAppointment(View view) {
		message = messageListView.getMessage((Integer)view.getTag());
		appointmentClick(view);
	}

	/**
	 * With alternative scheduling the appointments screen opens; otherwise
	 * CreateAppointmentActivity starts, carrying the message customer's bundle as extras when a
	 * customer is present.
	 */
	public void appointmentClick(View view) {
		
		if (ZensaTroClient.getInstance().useAlternativeScheduling()) {
			showAppointments(null);
		}
		else
		{
			Intent intent = new Intent(this, CreateAppointmentActivity.class);
	
			//Creating intent extras
			Account customer = message.getCustomer();
			if(customer != null) {
				Bundle bundle = customer.asBundle();
				intent.putExtras(bundle);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	/**
	 * Pause followed by seekTo(1) acts as a stop that rewinds to the start. onCompletion calls
	 * this with playing still true, so the end of a track takes this branch and resets the button.
	 */
	public void audioClick(View view) {
		if (playing) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(1);
			messageDetailView.stopPlaying();
			playing = false;
		} else {
			mediaPlayer.start();
			messageDetailView.startPlaying();
			playing = true;
		}
	}

	public void createMessage(View view) {
		Intent intent = new Intent(this, EditMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps; only the positive button reaches
	 * reallyDelete.
	 */
	public void delete(View view) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(MessagesActivity.this);
		builder1.setMessage(R.string.messages_alert_delete_message_message)
		.setCancelable(false)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				reallyDelete();
			}
		})
		.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});


		builder1.show();



	}

	public void imageClick(View view) {
		messageDetailView.hideImage();
	}

	public void locationClick(View view) {
		Location location = message.getLocation();
		// The map is centred at 0,0 and queried for the coordinates so the viewer places a marker
		// there; latitude 45.1 and longitude 9.2 give "geo:0,0?q=45.1,9.2".
		Uri uri = Uri.parse("geo:0,0?q="+location.getLatitude()+","+location.getLongitude());
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		showMessageDetail(position);
	}

	private void showMessageDetail(int position){

		message = messageListView.getMessage(position);
		showMessageDetail();

	}

	/**
	 * Binds message to the detail view, prepares its audio, marks it read, flips to the detail
	 * child and finally clears the search text, which through textWatcher also clears the list
	 * filter.
	 */
	private void showMessageDetail() {
		
		findViewById(R.id.layoutSearch).setVisibility(View.GONE);
		messageDetailView.setMessage(message);
		if (message.hasAudio()) {
			// An existing player is reset to the idle state, because setDataSource is accepted
			// only there.
			if(mediaPlayer == null){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}else {
				mediaPlayer.reset();
			}

			String url = message.getAudio();

			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.message_unable_to_play, Toast.LENGTH_SHORT).show();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.message_unable_to_play, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.message_unable_to_play, Toast.LENGTH_SHORT).show();
			}

			// Play stays disabled until onPrepared fires; if setDataSource threw above, it is
			// never re-enabled for this message.
			messageDetailView.setPlayingEnabled(false);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					messageDetailView.setPlayingEnabled(true);
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					messageDetailView.setPlayingEnabled(false);
					Toast.makeText(MessagesActivity.this, R.string.message_unable_to_play, Toast.LENGTH_SHORT).show();
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioClick(null);
				}
			});

			playing = false;
		}

		showMessageBar();
		// The read transition happens only once per message, and then the badge, the row's
		// envelope icon and the footer counts are refreshed together.
		if(!message.getRead()) {
			message.setRead(true, this);
			messageListView.updateUnreadMessagesBadge();
			if (message.getView() != null) {
				message.getView().setImageResource(R.drawable.mail_open);
			}
			
			updateFooterBar();
		}
		viewFlipper.showNext();

		searchField.setText("");
	}

	@Override
	public void onBackPressed() {
		// Back from the detail view returns to the list and refetches when the list was never
		// filled, for example after opening straight from a push message; from the list it
		// finishes the activity.
		if(viewFlipper.getCurrentView() == messageDetailView){
			viewFlipper.showPrevious();
			showListBar();
			if(!messageListView.isMessagesSetted())
			{
				showSpinner(MessagesActivity.this);
				MessagingService.requestMessages(this, this);
			}
		}
		else finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A push extra takes priority; otherwise the inbox is refetched whenever the list is
		// showing and no push fetch is pending, so returning from compose or reply refreshes it.
		if(getIntent().hasExtra("MessageID")){
			showMessageFromPushNotification();			
		}else if(viewFlipper.getDisplayedChild() == 0 && !showMessage){
			showListBar();
			showSpinner(MessagesActivity.this);
			MessagingService.requestMessages(this, this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The player exists only after an audio message was opened, hence the null check before
		// releasing it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	public void photoClick(View view) {
		messageDetailView.displayImage();
	}

	/**
	 * Deletes the current message; on success it leaves the detail view if shown, restores the
	 * list bar and refetches the inbox, while a null or invalid response only shows the error
	 * toast.
	 */
	private void reallyDelete() {
		showSpinner(MessagesActivity.this);
		MessagingService.requestDeleteMessage(new WsCallBack() {

			@Override
			public void setResponse(ResponseModel response) {
				hideSpinner(MessagesActivity.this);
				if(response != null && response.isValid())
				{
					if(viewFlipper.getCurrentView() == messageDetailView){
						viewFlipper.showPrevious();
					}
					showListBar();
					MessagingService.requestMessages(MessagesActivity.this, MessagesActivity.this);
					Toast.makeText(MessagesActivity.this, R.string.messages_delete_success, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(MessagesActivity.this, R.string.messages_delete_error, Toast.LENGTH_LONG).show();
				}
			}
		}, message, this);
	}

	/**
	 * Pre-fills the subject, and the customer only for vendor accounts. A non-null view means the
	 * detail button was used, so the flipper steps back to the list; goToReply passes null because
	 * the list is already showing.
	 */
	public void reply(View view) {
		Intent intent = new Intent(this, EditMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("Subject", message.getSubject());
		
		if (ZensaTroClient.getInstance().isVendor() && message.getCustomer() != null) {
			intent.putExtra("customer", message.getCustomer()); 
		}
		startActivity(intent);
		if(view != null) viewFlipper.showPrevious();
	}

	public void goToReply(View view) {
		message = messageListView.getMessage((Integer)view.getTag());
		reply(null);
	}

	/**
	 * delete only shows the dialog and returns, so the swiped rows close while the confirmation is
	 * still open.
	 */
	public void goToDelete(View view) {
		int position = (Integer) view.getTag();
		message = messageListView.getMessage(position);
		delete(null);
		messageListView.closeOpenedItems();
	}

	private void showListBar(){					
		composeButton.setVisibility(View.VISIBLE);
		showMenuButton();
		findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
	}

	private void showMessageBar(){

		composeButton.setVisibility(View.GONE);
		showBackButton();
	}

	@Override
	public void setResponse(ResponseModel response) {
		hideSpinner(MessagesActivity.this);
		if (response.isValid()) {
			Message[] messageList = (Message[])response.getResult();
			
			if (messageList == null || messageList.length == 0 ){
				TextView messageText = (TextView) findViewById(R.id.txtNoMessages);
				messageText.setText(R.string.messages_no_message);
				messageText.setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.txtNoMessages).setVisibility(View.GONE);
			}
			
			messageListView.setMessages(messageList);
			
			if (messageList != null && messageList.length > 0 && showAnimate) {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						messageListView.simulateAnimate(0);
						showAnimate = false;
					}
				}; 
				// new Handler() binds to the current thread's looper, here the UI thread, so the
				// hint runs there 500 ms later.
				new Handler().postDelayed(r, 500);
			}
			updateFooterBar();
		}
	}

	/**
	 * Fills the footer string with unread then total, for example 3 unread of 10 rows gives the
	 * arguments (3, 10); the null check covers layouts without this text view.
	 */
	private void updateFooterBar() {
		TextView textView = (TextView)findViewById(R.id.txtStatusBottomBar);
		if(textView != null) {
			int total = messageListView.getCount();
			int unread = messageListView.getUnreadMessages();
			textView.setText(getString(R.string.messages_footer_info_inbox, unread, total));
		}
	}
	

	private void hideFooterBar() {
		findViewById(R.id.layout_footer_bar).setVisibility(View.GONE);
	}

	/**
	 * Every keystroke passes the whole current text to the list filter.
	 */
	private TextWatcher textWatcher = new TextWatcher(){
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	    messageListView.setFilter(s);
	        }
	        
	       @Override
	       public void afterTextChanged(Editable s) {}
	};

	@Override
	public void doAfterRefresh(Object object) {
		setFooterAndSearchBarColor();
		if (object != null) {
			try {
				messageListView.setMessages((Message[]) object);
			}
			catch (ClassCastException e) {
				
			}
		}
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}
}
