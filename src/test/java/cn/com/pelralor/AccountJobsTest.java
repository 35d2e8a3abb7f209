package cn.com.pelralor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A1–A8: launch, sign-in and community. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/** A1: on a fresh install the launcher routes to the intro pages. */
	@Test
	public void launchWithoutOpenidOpensIntro() throws Exception {
		Activity splash = TestHost.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		TestHost.run(200);
		Activity next = TestHost.next(splash);
		assertEquals(LoginActivity.class, next.getClass());
	}
}
