package com.melnono.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountsTest extends AppTest {

	@Test
	public void startWithoutLoginOpensLogin() {
		Robolectric.buildActivity(Home.class).setup();
		assertTrue(next(Login.class) instanceof Login);
	}
}
