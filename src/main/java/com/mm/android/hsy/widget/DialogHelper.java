/*
 * Shows and hides one progress dialog and one reused toast through a single shared instance. Each
 * showProgressDialog call toggles: if the dialog is up it is dismissed, otherwise a new one is
 * shown unless another was shown less than 500 ms earlier. The toast methods post their work to
 * the UI thread, so they can be called from any thread.
 */
package com.mm.android.hsy.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.hsy.R;

public class DialogHelper
{
	private static DialogHelper mInstance;

	private Toast mToast = null;
	private AlertDialog mProgressDialog;
	/**
	 * Time of the last successful show, used by the 500 ms guard; it starts at 0, so the first
	 * call passes.
	 */
	private long mLastShowTime;

	protected DialogHelper()
	{
	}

	public static DialogHelper instance()
	{
		if (mInstance == null)
		{
			mInstance = new DialogHelper();
		}
		return mInstance;
	}


	public boolean showProgressDialog(Activity activity, boolean isCancelable)
	{
		if (activity.isFinishing())
		{
			return false;
		}
		
		// Calling while a dialog is showing dismisses it and returns false instead of showing a
		// second one.
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			dismissProgressDialog();
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			// Rejects a show within 500 ms of the previous one, e.g. shown at 10000 and asked
			// again at 10300 gives 300, so it returns false.
			if (currentTime - mLastShowTime < 500)
			{
				return false;
			}
			
			if (activity.isFinishing())
			{
				return false;
			}

			mProgressDialog = new AlertDialog.Builder(activity)
					.setCancelable(isCancelable).create();
			// The layout is set after show(), once the dialog has created its own content, so it
			// replaces that content.
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.progress_dialog);
			mLastShowTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public boolean showProgressDialog(Activity activity, boolean isCancelable,
			int resId)
	{
		if (activity.isFinishing())
		{
			return false;
		}
		
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			dismissProgressDialog();
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			if (currentTime - mLastShowTime < 500)
			{
				return false;
			}
			
			if (activity.isFinishing())
			{
				return false;
			}
			
			mProgressDialog = new AlertDialog.Builder(activity)
					.setCancelable(isCancelable).create();
			mProgressDialog.show();

			// Same as the other overload, except that the layout's progress_text view is made
			// visible and given resId.
			View view = View.inflate(activity, R.layout.progress_dialog, null);
			TextView textView = (TextView) view
					.findViewById(R.id.progress_text);
			textView.setVisibility(View.VISIBLE);
			textView.setText(resId);
			mProgressDialog.setContentView(view);
			mLastShowTime = System.currentTimeMillis();
			return true;
		}

		return false;
	}



	public void dismissProgressDialog()
	{
		try
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
				// Cleared so the next showProgressDialog builds a fresh dialog.
				mProgressDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showToast(final Activity activity, final int resId)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity.isFinishing())
				{
					return;
				}
				
				// One toast is created with the first activity and then reused, so a new message
				// replaces the one on screen instead of queueing behind it.
				if (mToast == null)
				{
					mToast = Toast.makeText(activity, resId, Toast.LENGTH_SHORT);
				}
				
				mToast.setText(resId);		
				mToast.show();
			}
		});
	}

	public void showToast(final Activity activity, final String text)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity.isFinishing())
				{
					return;
				}
				
				if (mToast == null)
				{
					mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
				}
				
				mToast.setText(text);		
				mToast.show();
			}
		});
	}
}
