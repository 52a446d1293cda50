/*
 * Collects a patient's ID, name, gender and birthdate in a form and returns them to the calling
 * activity as result extras. onCreate fills the form from the starting intent's extras.
 * onPasteClick can overwrite it from JSON on the clipboard. onDoneClick reads the widgets back
 * into a RESULT_OK intent under the same extra keys. The force-email, force-print and editing
 * flags are read in onCreate and sent back unchanged, and Back asks for confirmation before
 * closing without a result.
 */
package ru.caltano.psmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientDataActivity extends Activity {
	
	/**
	 * The same keys name the extras read in onCreate and the extras written to the result in
	 * onDoneClick.
	 */
	public static final String EXTRA_ID = "patientid";
	public static final String EXTRA_NAME = "patientname";
	public static final String EXTRA_GENDER = "patientgender";
	public static final String EXTRA_BIRTHDATE = "patientbirthdate";
	public static final String EXTRA_EDITING = "editing";
	public static final String EXTRA_FORCE_SEND_EMAIL ="force_send_email";
	public static final String EXTRA_FORCE_PRINT ="force_print";

	/**
	 * Copied from the starting intent into the result unchanged; nothing else in this activity
	 * reads them.
	 */
	private boolean forceSendEmail = false;
	private boolean forcePrint = false;
	private boolean editing = false;

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientdata);

		Spinner spin = findViewById(R.id.spinner1);

		// Item order matters: gender value 1 maps to position 0 and value 2 to position 1 through
		// the sex - 1 selections below.
		String[] items = { getResources().getText(R.string.male_short).toString(), getResources().getText(R.string.female_short).toString() };
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

		EditText tid = findViewById(R.id.editTextID);
		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(tid.getWindowToken(), 0);

		// Hides the soft keyboard whenever the ID field loses focus.
		tid.setOnFocusChangeListener((v, hasFocus) -> {
			if(!hasFocus) hideKeyboard(v);
		});

		forceSendEmail = getIntent().getBooleanExtra(EXTRA_FORCE_SEND_EMAIL, false);
		forcePrint = getIntent().getBooleanExtra(EXTRA_FORCE_PRINT, false);

		editing = getIntent().getBooleanExtra(EXTRA_EDITING, false);

		int id;
		id = getIntent().getIntExtra(EXTRA_ID, 0);
		// Only a positive ID is shown, so 0, the default when the extra is absent, leaves the
		// field empty.
		if(id > 0)
		{
			EditText edit = findViewById(R.id.editTextID);
			edit.setText(String.format("%d", id));
		}

		String name = getIntent().getStringExtra(EXTRA_NAME);
		if(name != null && name.length() > 0)
		{
			EditText edit = findViewById(R.id.editText1);
			edit.setText(name);
		}

		// Defaults to 1, which selects position 0, the first spinner item.
		byte sex = getIntent().getByteExtra(EXTRA_GENDER, (byte)1);
		Spinner sp = findViewById(R.id.spinner1);
		sp.setSelection(sex - 1);

		DatePicker dp = findViewById(R.id.datePicker1);
		Date today = new Date();
		// Birthdates after today cannot be picked.
		dp.setMaxDate(today.getTime());
		Calendar birthdate = (Calendar) getIntent().getSerializableExtra(EXTRA_BIRTHDATE);
		if(birthdate != null) {
			dp.updateDate(birthdate.get(Calendar.YEAR), birthdate.get(Calendar.MONTH), birthdate.get(Calendar.DAY_OF_MONTH));
		}
		else
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(today);
			// With no birthdate extra, the picker starts 35 years before the current year, on day
			// 1 of month index 1. That is the second month, because Calendar months count from 0.
			dp.updateDate(calendar.get(Calendar.YEAR) - 35, 1, 1);
		}
	}

	// Fills the form from patient JSON (id, fullname, gender, birthdate) on the clipboard
	public void onPasteClick(View v)
	{
		ClipboardManager cb = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clip = cb.getPrimaryClip();
		if(clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
			return;
		String patient = clip.getItemAt(0).getText().toString();
		try {
			JSONObject jo = new JSONObject(patient);
			// An empty object "{}" leaves the form unchanged. A missing id, fullname or gender, or
			// an id that is not an int, shows the parse toast.
			if(jo.length() > 0) {
				EditText et = findViewById(R.id.editTextID);
				String id = jo.getString("id");
				// Done reads the ID field as an int, so an ID that is not one is refused here.
				if (!id.isEmpty()) Integer.parseInt(id);
				et.setText(id);

				et = findViewById(R.id.editText1);
				et.setText(jo.getString("fullname"));

				// The int is narrowed to a byte, and gender 2 selects position 1.
				byte sex = (byte) jo.getInt("gender");
				Spinner sp = findViewById(R.id.spinner1);
				sp.setSelection(sex - 1);

				// A missing or unparseable birthdate is caught here, so it is only logged and
				// leaves the picker as it was, with no toast.
				try {
					String bd = jo.getString("birthdate");
					if(!bd.isEmpty())
					{
						Calendar cal = Calendar.getInstance();
						// The text is parsed with the device locale's short date style, so the
						// clipboard date must match that format.
						DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
						Date date = df.parse(bd);
						cal.setTime(date);
						DatePicker dp = findViewById(R.id.datePicker1);
						dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException | NumberFormatException e) {
			// Fields set before the failing key keep their new values. For example, a valid id
			// with no fullname updates the ID field and then shows the toast.
			e.printStackTrace();
			Toast.makeText(this, R.string.data_parse_exception_text, Toast.LENGTH_SHORT).show();
		}
	}


	public void onDoneClick(View v)
	{
		Intent intent = new Intent();
		int patId;

		EditText te = findViewById(R.id.editTextID);
		// An empty ID field omits the ID extra entirely rather than sending 0.
		if(!te.getText().toString().isEmpty())
		{
			patId = Integer.parseInt(te.getText().toString());
			intent.putExtra(EXTRA_ID, patId);
		}

		te = findViewById(R.id.editText1);
		intent.putExtra(EXTRA_NAME, te.getText().toString());

		Spinner sp = findViewById(R.id.spinner1);
		// Sends the zero-based spinner position as an int.
		intent.putExtra(EXTRA_GENDER, sp.getSelectedItemPosition());

		DatePicker dp = findViewById(R.id.datePicker1);
		// Clearing focus makes the picker take in a value still being typed before its year, month
		// and day are read.
		dp.clearFocus();
		intent.putExtra(EXTRA_BIRTHDATE, new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth()));

		intent.putExtra(EXTRA_FORCE_SEND_EMAIL, forceSendEmail);
		intent.putExtra(EXTRA_FORCE_PRINT, forcePrint);
		intent.putExtra(EXTRA_EDITING, editing);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.patient_data_exit_warning);
		builder.setNegativeButton(R.string.no, (dialog, which) -> {
		});
		// Only the Yes button closes the activity, through the default back handling, which leaves
		// no result set.
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			super.onBackPressed();
		});

		builder.create().show();
	}

}
