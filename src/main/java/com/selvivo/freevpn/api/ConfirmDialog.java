/*
 * Asks the user whether the app that started this activity for a result may use the API, and
 * returns RESULT_OK or RESULT_CANCELED. onResume builds and shows the dialog each time, and
 * onPause dismisses it. The OK button starts disabled and then follows the state of the
 * confirmation checkbox. Choosing OK records the caller's package through ApiPermissionStore
 * before returning RESULT_OK; Cancel, Back and cancelling the dialog all return RESULT_CANCELED.
 */
package com.selvivo.freevpn.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvivo.freevpn.R;

public class ConfirmDialog extends Activity implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener
{
	private Button confirmButton;
	private AlertDialog dialog;
	private String callingPackage;

	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Ties the OK button to the checkbox: checking enables it and unchecking disables it again.
	 */
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		confirmButton.setEnabled(checked);
	}

	public void onClick(DialogInterface dlgInterface, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			new ApiPermissionStore(ConfirmDialog.this)
					.allowPackage(callingPackage);
			setResult(RESULT_OK);
			finish();
		}

		if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Dismisses the dialog that onResume shows; the next resume builds it again.
	 */
	protected void onPause()
	{
		super.onPause();
		if(dialog != null)
			dialog.dismiss();
	}

	protected void onResume()
	{
		super.onResume();

		try
		{
			// getCallingPackage is null unless the activity was started for a result, so such
			// starts finish at once without setting a result.
			callingPackage = getCallingPackage();

			if(callingPackage == null)
			{
				finish();

				return;
			}

			PackageManager packageManager = getPackageManager();
			// Throws NameNotFoundException for an unknown package, which the catch below logs
			// before finishing.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(callingPackage,
																				0);
			View confirmView = View.inflate(this, R.layout.api_confirm, null);

			((ImageView)confirmView.findViewById(R.id.icon))
					.setImageDrawable(applicationInfo.loadIcon(packageManager));
			((TextView)confirmView.findViewById(R.id.prompt))
					.setText(getString(R.string.prompt,
									   applicationInfo.loadLabel(packageManager),
									   getString(R.string.app)));
			((CompoundButton)confirmView.findViewById(R.id.check))
					.setOnCheckedChangeListener(this);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder.setView(confirmView);
            dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
			dialogBuilder.setTitle(android.R.string.dialog_alert_title);
            dialogBuilder.setPositiveButton(android.R.string.ok, this);
            dialogBuilder.setNegativeButton(android.R.string.cancel, this);
			// Back on the dialog cancels it; the caller gets RESULT_CANCELED as with the button.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
											  {
												  public void onCancel(DialogInterface dialogInterface)
												  {
													  onBackPressed();
												  }
											  });
			dialog = dialogBuilder.create();
			// Outside touches are ignored, so only the buttons or Back close the dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
									 {
										 public void onShow(DialogInterface dialogInterface)
										 {
											 // The button exists only once the dialog is shown, so
											 // it is fetched and disabled here.
											 confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
											 confirmButton.setEnabled(false);
										 }
									 });
			dialog.show();
		}
		catch(Exception e)
		{
			Log.e("OpenVPNVpnConfirm",
				   "onResume", e);
			finish();
		}        
    }
}
