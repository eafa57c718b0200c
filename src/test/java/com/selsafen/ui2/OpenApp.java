/*
 * Host(null) means close stops only the SIP engine and media, leaving the outside server running.
 * The port defaults of 5060 and 8080 are the same as in OperatorServer's main.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the app in its host here, from StartActivity, against the operator server replacement
 * started on this machine (-Dsip.port, -Dapi.port), and saves what shows to target/start.png.
 * With -Duser and -Dpassword (and -Dopcode) it logs in and saves the dialer to target/dialer.png.
 * Not part of the test run: the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenApp {

	@Test
	public void open() throws Exception {
		Host host = new Host(null);
		host.pointAt(Integer.getInteger("sip.port", 5060), Integer.getInteger("api.port", 8080));
		String user = System.getProperty("user");
		if (user == null) {
			save(host.start(), "target/start.png");
		} else {
			MainActivity main = host.login(System.getProperty("opcode", "1234"), user, System.getProperty("password", ""));
			// Waits for any status text rather than Ready, so a failed registration is captured
			// too. If no text ever appears, until throws after 10 s.
			host.until(() -> main.statusText.getText().length() > 0);
			save(main, "target/dialer.png");
		}
		host.close();
	}

	static void save(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Ends running drawable state animations, so the picture shows each drawable in its final
		// state.
		root.jumpDrawablesToCurrentState();
		// The NATIVE graphics mode on the class is what makes drawing into this bitmap produce
		// real pixels. A decor view that was never laid out has zero width, which createBitmap
		// rejects.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
