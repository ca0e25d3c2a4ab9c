package standin;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The person in front of the app under Robolectric: fills in and taps the dialog shown last. */
public class Person {

	public static View view(Dialog dialog, String id) {
		return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
	}

	/** Enters the number, picks the operator and the circle in the dialog shown last and confirms. */
	public static Dialog enterNumber(String number, int operator, int circle) {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) view(dialog, "editable_dialogbox")).setText(number);
		((Spinner) view(dialog, "operatorSpinner")).setSelection(operator);
		((Spinner) view(dialog, "circleSpinner")).setSelection(circle);
		ShadowLooper.idleMainLooper();
		view(dialog, "btn_confirm").performClick();
		return dialog;
	}
}
