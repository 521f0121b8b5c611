package com.zensatro.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void appStartOpensTheContactPage() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(() -> ZensaTroClient.hasBeenInitialized() && launch.isFinishing());
		ContactActivity contact = follow(launch, ContactActivity.class);
		assertEquals("Contact", ((TextView) contact.findViewById(R.id.txtTitle)).getText().toString());
	}
}
