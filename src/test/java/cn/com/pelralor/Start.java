package cn.com.pelralor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start (README): Android's part played by Robolectric. Launches the launcher activity against the
 * running stub server, follows the screens it opens, and leaves target/start.png and target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		TestHost.bindService();
		Activity a = TestHost.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		for (int i = 0; i < 30; i++) {
			TestHost.run(200);
			Activity n = TestHost.next(a);
			a = n != null ? n : a;
		}
		TestHost.screenshot(a, new File("target/start.png"));
		String texts = a.getClass().getSimpleName() + "\n" + TestHost.texts(a);
		Files.write(new File("target/start.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
		System.out.println(texts);
	}
}
