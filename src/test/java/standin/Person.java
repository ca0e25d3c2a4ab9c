package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** The person in front of the app under Robolectric: fills in and taps the dialog shown last. */
public class Person {

	public static View view(Dialog dialog, String id) {
		return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
	}

	/** Enters the number, picks the operator and the circle in the dialog shown last and confirms. */
	public static Dialog enterNumber(String number, int operator, int circle) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) view(dialog, "editable_dialogbox")).setText(number);
		((Spinner) view(dialog, "operatorSpinner")).setSelection(operator);
		((Spinner) view(dialog, "circleSpinner")).setSelection(circle);
		idle();
		view(dialog, "btn_confirm").performClick();
		return dialog;
	}

	/** Lets the main looper run the work of other threads until done answers true (10 s at most). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
