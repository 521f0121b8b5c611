package com.zensatro.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.Account;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;

import org.junit.Test;

public class WebServicesTest extends AppTestCase {

	@Test
	public void startUpLoadsTheDescriptionImagesAndLabels() {
		final boolean[] launched = new boolean[1];
		com.zensatro.controller.services.BusinessService.requestInitializeApplication(new LaunchConsumer() {
			public void launchComplete() {
				launched[0] = true;
			}
		}, Application.getInstance());
		await(() -> launched[0]);

		ZensaTroClient client = ZensaTroClient.getInstance();
		assertEquals("The Lighthouse", client.getBusinessName());
		assertTrue(client.hasAppointments() && client.getApplicationDescription().hasShoppingCart());
		assertNotNull(client.getSplashImage());
		assertNotNull(client.getHeaderImage());
		assertNotNull(client.getBusinessImage());
		assertEquals("Our Menu", client.getTabsLabels().get("services"));
	}

	@Test
	public void logInStoresTheAccountAndAWrongPasswordClearsIt() {
		logIn(JANE, JANE_PASSWORD);
		Account account = ZensaTroClient.getInstance().getAuthentication();
		assertTrue(account.isValid() && account.isClient());
		assertTrue(ZensaTroClient.getInstance().isAuthenticated());
		assertEquals(1, ZensaTroClient.getInstance().getUser_id());
		assertFalse(ZensaTroClient.getInstance().isVendor());

		final ResponseModel[] answer = new ResponseModel[1];
		AuthenticationService.requestAuthenticate(new WsCallBack() {
			public void setResponse(ResponseModel response) {
				AuthenticationService.doAfterAuthenticate(response, JANE, "wrong", "test");
				answer[0] = response;
			}
		}, JANE, "wrong", Application.getInstance());
		await(() -> answer[0] != null);
		assertEquals(401, answer[0].getStatusCode());
		assertFalse(ZensaTroClient.getInstance().isAuthenticated());
		assertEquals(-1, ZensaTroClient.getInstance().getUser_id());
	}
}
