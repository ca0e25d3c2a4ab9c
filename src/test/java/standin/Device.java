package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalsavia.games.social.DeviceSocialNetwork;
import com.dalsavia.games.storage.DBController;
import com.dalsavia.games.storage.StorageFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the device does for the app under Robolectric: it runs the services that the app starts
 * (Robolectric only records them), fires the app's alarms, and starts each test on a new device
 * by dropping the singletons that hold the last test's database once the work that earlier tests
 * left running in the background has ended.
 */
public class Device {

	/** The frames of the app's own work and of the services it talks to (a task, a registration, a request). */
	private static final Pattern WORK = Pattern.compile(
			"android\\.os\\.AsyncTask|com\\.(tms|zenmevel|dalsavia|prisatro|cydefen|wordnik|facebook|google|leanplum|tapjoy)\\.|org\\.cocos2dx\\.");

	public static void reset() throws Exception {
		idle();
		DBController old = (DBController) set(DBController.class, "dbController", null);
		if (old != null) {
			old.close();
		}
		set(DBController.class, "isSyncSetup", false);
		for (String field : new String[] { "userGameStorage", "statsStorage", "gameCommonStorage" }) {
			set(StorageFactory.class, field, null);
		}
		set(DeviceSocialNetwork.class, "deviceNetwork", null);
	}

	/**
	 * Lets the app's threads, main looper and services work until all of the app's work has ended (at
	 * most 20 s): quiet at two checks in a row, so that work handed on between threads is not missed.
	 */
	public static boolean idle() throws Exception {
		int[] quiet = { 0 };
		return await(() -> (quiet[0] = quiet() ? quiet[0] + 1 : 0) == 2);
	}

	/** Whether the main looper has nothing to do and no thread but the caller is doing the app's work. */
	private static boolean quiet() {
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			return false;
		}
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (WORK.matcher(frame.getClassName()).lookingAt()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static Object set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** Runs the started services, and those that they start, each intent on the calling thread. */
	@SuppressWarnings("unchecked")
	public static List<String> runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> run = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
			run.add(cls.getSimpleName());
		}
		return run;
	}

	/** Fires every alarm the app has set, once, and runs what they start. */
	public static List<String> fireAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarm.operation.send();
		}
		return runServices();
	}

	/** Lets the app's threads, main looper and services work for half a second. */
	public static void settle() throws Exception {
		final long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
	}

	/** Lets the app's threads, main looper and services work until the condition holds (at most 20 s). */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			runServices();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
