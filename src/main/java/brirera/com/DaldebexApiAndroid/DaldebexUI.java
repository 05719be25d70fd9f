/*
 * Builds three modal dialogs for this Activity: sensor registration, a read-only text viewer and a
 * profile-save prompt. Each one is inflated from a layout and uses the DaldebexApi set through
 * ui_setDaldebexApi. In registration, typing five digits calls showSeek, which looks the number up
 * among current advertisers on the UI thread. A background thread retries that lookup every 700 ms
 * while regTrySeek is set, and OK adds the matching sensor by MAC. The static flags are shared by
 * the text watcher, the polling thread and showSeek, and every dialog is stored in regAlertDlg,
 * replacing the earlier reference.
 */
package brirera.com.DaldebexApiAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.DaldebexApi;

import java.util.ArrayList;

public class DaldebexUI extends Activity {

	public final static String TAG = "XAM_AND";

    /**
     * Null until ui_setDaldebexApi is called; only RegisterSensorDialog checks for null before
     * using it.
     */
    private DaldebexApi xApi = null;
	
	private AlertDialog regAlertDlg;
	private EditText fiveDigitText;
	private EditText nameText;

	/**
	 * regToggle flips on each failed lookup, regSeeking keeps the polling thread alive, regTrySeek
	 * asks it to retry, and regNumTxt holds the five digits last accepted for lookup.
	 */
	static boolean regToggle = false;
	static boolean regSeeking = true;
	static boolean regTrySeek = false;
	static String regNumTxt = "";

	private TextView regTextViewStatus;


    protected void ui_setDaldebexApi(DaldebexApi api) {
        xApi = api;
    }

	/**
	 * Posts the lookup to the UI thread because it edits views; the polling thread calls it from
	 * off the UI thread.
	 */
	private void showSeek() {
		
		
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				boolean found = false;

				// Uses the same query argument as the OK handler, so both see the same kind of
				// advertiser list.
				ArrayList<AdvertisingInfo> list = xApi.getAdvertisers(19651970);
				
				for (int i = 0; i < list.size(); i++) {
					// IDs are compared as decimal strings, so an ID of 123 gives "123" and never
					// matches typed text such as "00123".
					if (regNumTxt.equals(Integer.toString(list.get(i)
							.getSensorID()))) {
						found = true;
						regTextViewStatus.setText("Found " + regNumTxt);
						regTextViewStatus.setTextColor(Color.rgb(0, 128, 0));
						// The default name is filled in only when the field is empty, so a name
						// the user already typed is kept.
						if (nameText.length() == 0)
							nameText.setText("Sensor#" + regNumTxt);
						nameText.setSelection(nameText.getText().length());
						nameText.requestFocus();
						break;
					} else if (regNumTxt.equals("00000")) {
						Log.i(TAG, "AdvRssi=" + list.get(i).getRssi());
						if (list.get(i).getRssi() > -35)
							fiveDigitText.setText(Integer.toString(list.get(i)
									.getSensorID()));
					}

				}

				// A match enables OK and stops retries; a miss schedules another try on the
				// polling thread.
				if (found) {
					regTrySeek = false;
					regAlertDlg.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(true);
				} else {

					regTrySeek = true;

					// Alternates between red bold and black normal on each failed try, so the
					// status blinks about every 700 ms.
					if (regToggle) {
						regToggle = false;
						regTextViewStatus.setTextColor(Color.rgb(255, 0, 0));
						regTextViewStatus.setTypeface(null, Typeface.BOLD);
					} else {
						regToggle = true;
						regTextViewStatus.setTextColor(Color.rgb(0, 0, 0));
						regTextViewStatus.setTypeface(null, Typeface.NORMAL);
					}
				}

			}
		});

	}

	/**
	 * Shows the sensor registration dialog and starts scanning; does nothing if no DaldebexApi was
	 * set. OK stays disabled until showSeek() finds an advertiser whose sensor ID equals the five
	 * digits typed.
	 */
	public void RegisterSensorDialog(final Context ctx, Activity act, String title)
	{
		if (xApi == null)
			return;

		// The flags are static and keep values from an earlier dialog, so they are reset before
		// the new one starts.
		regTrySeek = false;
		regSeeking = true;
		regNumTxt = "";

		LayoutInflater li = LayoutInflater.from(act);
		final View promptsView = li.inflate(R.layout.sensor_register_dialog,
				null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ctx);

		alertDialogBuilder.setView(promptsView);

		final String shakeIt = ctx.getString(R.string.register_sensor_searching);

		fiveDigitText = promptsView
				.findViewById(R.id.edit_text_register);
		nameText = promptsView
				.findViewById(R.id.edit_text_friendlyname);

		regTextViewStatus = promptsView
				.findViewById(R.id.textView_status);
		regTextViewStatus.setTextColor(Color.rgb(0, 0, 0));

		TextView dialogTitle = promptsView
				.findViewById(R.id.text_view_register);
		
		if (title.length() > 0)
			dialogTitle.setText(title);

		// OK stops polling, then searches a fresh advertiser list for regNumTxt; if it is absent,
		// no sensor is added.
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						regSeeking = false;

						ArrayList<AdvertisingInfo> list = xApi.getAdvertisers(19651970);

						for (int i = 0; i < list.size(); i++) {
							if (regNumTxt.equals(Integer.toString(list.get(i).getSensorID()))) {

								xApi.addSensor(list.get(i).getMACString(), nameText.getText().toString());
								break;
							}
						}

					}
				})
				.setNegativeButton(ctx.getString(R.string.register_sensor_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										regSeeking = false;
										dialog.cancel();
									}
								});

		// create alert dialog
		final AlertDialog regDlg = regAlertDlg = alertDialogBuilder.create();
		// Runs for the Cancel button's dialog.cancel() as well, and ends the polling loop.
		regAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
		    public void onCancel(DialogInterface dialog) {
				regSeeking = false;
				Log.i(TAG, "Closing alert Dialog");
		    }
		});
		
		// dialog waits for seekings
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 700 ms while the dialog is open. showSeek() is rerun only after a
				// failed lookup. Once OK, Cancel or cancel clears regSeeking, the loop ends and
				// closes the dialog it was started for.
				while (regSeeking) {
					try {
						Thread.sleep(700);

						if (regTrySeek)
							showSeek();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				// Dismisses the captured regDlg rather than the field, which a later dialog may
				// have replaced.
				regDlg.dismiss();

			}
		}).start();

		// show it
		regAlertDlg.show();
		// The dialog's buttons exist only after show(), so OK is disabled here and not on the
		// builder.
		regAlertDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		xApi.scannerStart(0);

		fiveDigitText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence unused, int start,
					int before, int count) {
			}

			// Any edit disables OK, resets the status and stops retries, so a stale number is not
			// polled.
			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {
				regAlertDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						false);
				regTextViewStatus.setText(shakeIt);
				regTextViewStatus.setTextColor(Color.rgb(0, 0, 0));
				regTextViewStatus.setTypeface(null, Typeface.NORMAL);
				regTrySeek = false;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With Bluetooth off, a warning is shown and no lookup is started.
				if (!Utils.isBleEnabled()) {
					regTextViewStatus.setText(ctx
							.getString(R.string.register_sensor_ble_off));
					regTextViewStatus.setTextColor(Color.rgb(128, 0, 0));
					return;
				}
				// Reacts only at exactly five characters; an ID already registered is reported and
				// regNumTxt is left unchanged.
				if (s.length() == 5) {
					Log.w(TAG, s.toString() + " " + Integer.valueOf(s.toString()));
					if (xApi.getSensorByID(Integer.valueOf(s.toString())) != null) {
						regTextViewStatus.setText(ctx.getString(R.string.register_sensor_already_registered));
						regTextViewStatus.setTextColor(Color.rgb(128, 0, 0));
					} else {
						regNumTxt = fiveDigitText.getText().toString();
						showSeek();
					}
				}
			}
		});
	}

	public void ShowTextDialog(final Context ctx, Activity act, String hdr, String txt)
	{
        LayoutInflater li = LayoutInflater.from(act);
        final View promptsView = li.inflate(R.layout.multiline_textview_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

        alertDialogBuilder.setView(promptsView);
        TextView logTextview = promptsView.findViewById(R.id.txtLog);
        TextView textViewHeader = promptsView.findViewById(R.id.textViewHeader);

        if (hdr.length() > 0) 
        	textViewHeader.setText(hdr);

        alertDialogBuilder
                .setCancelable(false)
				.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismisses the dialog held in regAlertDlg, which this method assigned
						// just below.
						regAlertDlg.dismiss();
					}
				});

        // create alert dialog
        regAlertDlg = alertDialogBuilder.create();

		// show it
		regAlertDlg.show();
		// The text is set after show(), on the view inflated for this dialog.
		logTextview.setText(txt);
	}

    public void SaveProfileDialog(final Context ctx, Activity act, final String folderPath)
    {
        LayoutInflater li = LayoutInflater.from(act);
        final View promptsView = li.inflate(R.layout.input_profile_name, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

        alertDialogBuilder.setView(promptsView);
        final EditText editText = promptsView.findViewById(R.id.profile_text);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       try {
                           // The name is set first so getProfile and getProfileName reflect it; a
                           // name "lab" is saved as "lab.xpro" in folderPath. Any exception shows
                           // its message in a toast instead of saving.
                           xApi.setProfileName(editText.getText().toString());
                           String content = xApi.getProfile();
                           String path = Utils.SaveToFile(xApi.getProfileName() + ".xpro", content.getBytes(), folderPath);
                           Toast.makeText(ctx, "Profile saved to:" + path, Toast.LENGTH_LONG).show();
                       }
                       catch (Exception e) {
                           e.printStackTrace();
                           Toast.makeText(ctx, "Profile not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
                       }
                    }
                })
                .setNegativeButton(ctx.getString(R.string.register_sensor_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        regAlertDlg = alertDialogBuilder.create();

        regAlertDlg.show();
        // Prefills the field with the current profile name once the dialog is visible.
        editText.setText(xApi.getProfileName());
    }

}
