/*
 * Shows a one-button dialog with a fixed message and a title that starts as "..." and is replaced
 * once the connection has a string for the given key. The constructor stores its arguments and
 * calls show, which posts the dialog's building to the UI thread. A Timer then polls the
 * connection in the background and posts the title change back. Dismissing the dialog by any route
 * cancels the timer, as does a failure while building it.
 */
package org.soltetec.wintersunrpg.gui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;

public class SignDialog {

	private Timer refreshTimer;
	private Context context;
	private String message;
	private String textKey;

	/**
	 * The key is what the polling task later passes to the connection's getStringValue.
	 */
	public SignDialog(Context context, String message, String key) {
		this.context = context;
		this.message = message;
		this.textKey = key;
		show();
	}

	public void show() {

		WinterSun.getInstance().postOnUi(new Runnable() {

			@Override
			public void run() {
			
				try {
			final Dialog dialog = new Dialog(context);
			dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ninepatch));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			
			
			View view = LayoutInflater.from(context).inflate(R.layout.main, null);
			
			final TextView messageView = ((TextView)view.findViewById(R.id.textView2));
			final TextView titleView = ((TextView)view.findViewById(R.id.textView1));
			Button buttonView = (Button)view.findViewById(R.id.button1);
			Button acceptButton =((Button)view.findViewById(R.id.button2));
			
			// A null message hides the text view entirely instead of leaving an empty line.
			if (message!=null) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			titleView.setText("...");
			
			buttonView.setVisibility(View.GONE);
			acceptButton.setText("OK");
			acceptButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
					dialog.dismiss();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					if (refreshTimer!=null) {
						refreshTimer.cancel();
						
					}
				}
			});

			dialog.setContentView(view);
			// Poll for the sign text until it is available
			refreshTimer = new Timer(DebugLog.describe("Sign animation dialog"));
			// Closing the dialog any other way (Back, outside tap) stops the polling thread too.
			dialog.setOnDismissListener(d -> refreshTimer.cancel());
			// First check after 300 ms and then every 700 ms, for example at 300, 1000 and 1700
			// ms, until a value arrives.
			refreshTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer's own thread, so the title change is posted to the UI
					// thread rather than made here.
					final String z = WinterSun.getInstance().getConnection().getStringValue(textKey);
					if (z!=null) {
						WinterSun.getInstance().postOnUi(new Runnable() {
							public void run() {
								titleView.setText(z);
							}
						});
						// Stops only this task; the timer thread lives on until
						// refreshTimer.cancel runs when the dialog is dismissed.
						cancel();
					}
				}}, 300, 700);
			// And show it!
			dialog.show();
			} catch (Throwable e) {
				Log.e("Torque", e.getMessage(), e);
				// Stops the polling timer if it was created before the failure, so no background
				// thread is left running.
				if (refreshTimer!=null) {
					refreshTimer.cancel();
				}
			}
			}
		});
	}


}
