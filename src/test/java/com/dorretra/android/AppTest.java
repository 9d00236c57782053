package com.dorretra.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.dorretra.android.http.UserConnection;
import com.dorretra.android.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Base of the app's tests: the backend replacement runs in-process, AsyncTasks one at a time on a counted thread, as on a device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
	private static final AtomicInteger RUNNING = new AtomicInteger();
	private static final Executor BACKGROUND = command -> {
		RUNNING.incrementAndGet();
		POOL.execute(() -> {
			try {
				command.run();
			} finally {
				RUNNING.decrementAndGet();
			}
		});
	};
	private static final List<Runnable> HELD = new ArrayList<Runnable>();

	@Before
	public void startBackend() throws Exception {
		backend.Server.start();
		// An installed app is always signed; LoginActivity reads its signature.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = pm.getPackageInfo("com.dorretra.android", 0);
		info.signatures = new Signature[] {new Signature("0123456789abcdef")};
		shadowOf(pm).installPackage(info);
		HELD.clear();
		ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
	}

	/** Keeps the AsyncTasks started from now on waiting until {@link #release()}, as a slow network would. */
	protected static void hold() {
		ShadowPausedAsyncTask.overrideExecutor(HELD::add);
	}

	protected static void release() {
		ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
		for (Runnable r : HELD) BACKGROUND.execute(r);
		HELD.clear();
	}

	/** Registers a new account on the backend, follows its verification link and logs it in. */
	protected static User newUser(String firstName) throws Exception {
		String email = firstName.toLowerCase() + System.nanoTime() + "@mail.example.com";
		UserConnection conn = new UserConnection();
		conn.register(email, "secret1", "1", "1", firstName, "Tester");
		conn.verify(backend.Store.verifyLink(email));
		return conn.login(RuntimeEnvironment.getApplication(), email, "secret1");
	}

	/** Stores the user as the app does after a log in (BaseActivity.saveUser), tutorial already seen. */
	protected static User signIn(User user) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("sniff_pref", Context.MODE_PRIVATE).edit()
				.putString("userid", user.id).putString("userappid", user.appId)
				.putString("useremail", user.email).putString("userfirstname", user.firstName)
				.putString("userlastname", user.lastName).putString("usergender", user.gender)
				.putString("userphoto", user.photo).putString("userdob", user.dob)
				.putString("userinterests", user.interests).putString("usersports", user.sports)
				.putString("usertype", user.type).putString("usercategory", user.category)
				.putString("usertoken", user.token).putInt("terms", user.readTerm)
				.putInt("privacy", user.readPrivacy).putString("logintype", user.loginType)
				.putBoolean("first_login", false).commit();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("userid", user.id).putString("userappid", user.appId)
				.putString("usertoken", user.token).putString("useremail", user.email).commit();
		return user;
	}

	/** Runs the main looper until no background task is left and nothing is due on it. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("background work did not finish");
	}
}
