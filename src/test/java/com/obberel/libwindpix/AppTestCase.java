/*
 * Base for the Robolectric tests. Before each test it nulls the library's static singletons and
 * caches by reflection, clears ObberelUnity.NotifQueue, enables the shadow Bluetooth adapter and
 * starts a PushServer that knows KEY under sender project-1; after each test it stops that server.
 * The helpers build on each other in order: Launch binds BeaconService and sets up ProxyActivity,
 * Started then starts Unity against the local server, and Registered then registers the device and
 * waits for its peer. The other helpers drain the main looper, poll with a timeout, read Unity
 * messages from the log and run queued IntentServices by hand.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.beacon.BeaconService;
import com.obberel.libwindpix.gcm.Gcm;
import com.obberel.libwindpix.gcm.RegistrationIntentService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * Runs the library as the program joins it: a fresh start of its statics, the push server
 * replacement, and Android's part (binding BeaconService, running started services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String KEY = "app-key-1";
	protected static final String REGION = "e2c56db5dffb48d2b060d0f5a71096e0";

	protected Application app;
	protected PushServer Server;
	/**
	 * Controller of the last launch, kept so tests can pause, stop, restart or send new intents;
	 * it is null until Launch runs.
	 */
	ActivityController<ProxyActivity> Launch;

	@Before
	public void SetUpApp() throws Exception {
		// Statics outlive a test in one JVM, so each named field is nulled; a renamed field makes
		// getDeclaredField throw and fails every test.
		Reset(Obberel.class, "instance", "activity", "context", "delegate");
		Obberel.AppIsForeground = false;
		Reset(ServerProtocol.class, "Instance");
		Reset(ObberelUnity.class, "_instance", "Unityactivity");
		ObberelUnity.NotifQueue.clear();
		Reset(Gcm.class, "registerId", "gcm", "projectId", "preferences", "Listener");
		UnityPlayer.currentActivity = null;
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Server = new PushServer(0);
		Server.AddApp(KEY, "project-1");
	}

	@After
	public void StopServer() {
		Server.Stop();
	}

	/**
	 * Writes null with a null target, so each name must be a static, non-primitive field of c.
	 */
	static void Reset(Class<?> c, String... Fields) throws Exception {
		for (String Name : Fields) {
			Field F = c.getDeclaredField(Name);
			F.setAccessible(true);
			F.set(null, null);
		}
	}

	/** Launches ProxyActivity as the launcher does, with BeaconService bound. */
	ProxyActivity Launch(Intent intent) {
		BeaconService Beacons = Robolectric.buildService(BeaconService.class).create().get();
		// Maps the BeaconService component to this instance's binder, so the activity's
		// bindService connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), Beacons.onBind(null));
		Launch = Robolectric.buildActivity(ProxyActivity.class, intent).setup();
		Idle();
		return Launch.get();
	}

	/** Launches, then starts from Unity with the replacement server. */
	protected ProxyActivity Started() {
		ProxyActivity act = Launch(null);
		ObberelUnity.getInstance().StartWithServer(Server.URL(), KEY);
		return act;
	}

	/** Starts, registers the device and waits until the server holds its peer; gives the token. */
	String Registered() throws Exception {
		Started();
		ObberelUnity.getInstance().RegisterDevice();
		WaitFor(() -> Saved().GetString("projectId") != null);
		RunStarted(RegistrationIntentService.class);
		final String Token = Saved().GetString("token");
		WaitFor(() -> Server.Peers.containsKey(Token));
		return Token;
	}

	protected Settings Saved() {
		return new Settings(app, "com.obberel");
	}

	static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void WaitFor(Callable<Boolean> Done) throws Exception {
		// Fails after 10 seconds; each poll first drains the main looper so posted callbacks can
		// make Done true, then sleeps 20 ms so worker threads can run.
		long End = System.currentTimeMillis() + 10000;
		while (!Done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < End);
			Idle();
			Thread.sleep(20);
		}
	}

	/** Lets the device-data window pass, in real time and on the main looper. */
	protected static void PassSendWindow() throws InterruptedException {
		// Sleeps in real time, then advances the paused main looper by the same number of seconds,
		// so delayed work due by either clock runs.
		Thread.sleep(Obberel.MAX_SEND_USER_INFO_RATE * 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Obberel.MAX_SEND_USER_INFO_RATE));
	}

	/** The messages Unity got for this method. */
	protected static List<String> Unity(String Method) {
		String Prefix = "_LibObberel " + Method + " ";
		List<String> Res = new ArrayList<String>();
		for (ShadowLog.LogItem Item : ShadowLog.getLogsForTag("Unity"))
			if (Item.msg.startsWith(Prefix))
				Res.add(Item.msg.substring(Prefix.length()));
		return Res;
	}

	/** Runs the next started service of this class, as Android would. */
	void RunStarted(Class<? extends IntentService> c) {
		Intent Next;
		// Started services of other classes are taken off the queue and dropped; the assert fails
		// if the queue runs out first.
		do {
			Next = shadowOf(app).getNextStartedService();
			assertTrue(c.getName() + " not started", Next != null);
		} while (!Next.getComponent().getClassName().equals(c.getName()));
		Robolectric.buildIntentService(c, Next).create().handleIntent();
		Idle();
	}

	static Bundle Push(String Id, String Message) {
		Bundle B = new Bundle();
		B.putString("id", Id);
		B.putString("message", Message);
		return B;
	}
}
