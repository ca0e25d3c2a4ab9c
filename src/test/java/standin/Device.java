package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dalsavia.games.social.DeviceSocialNetwork;
import com.dalsavia.games.storage.DBController;
import com.dalsavia.games.storage.StorageFactory;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the device does for the app under Robolectric: it runs the services that the app starts
 * (Robolectric only records them), fires the app's alarms, and starts each test on a new device
 * by dropping the singletons that hold the last test's database.
 */
public class Device {

	public static void reset() throws Exception {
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

	private static Object set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** Runs the started services, and those that they start, each intent on the calling thread. */
	@SuppressWarnings("unchecked")
	public static int runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int run = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
			run++;
		}
		return run;
	}

	/** Fires every alarm the app has set, once, and runs what they start. */
	public static void fireAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarm.operation.send();
		}
		runServices();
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
