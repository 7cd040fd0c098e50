/*
 * Shows a yes/no/cancel question built with CustomDialogBuilder and reports the button pressed to
 * the host activity. Title, message and a params Bundle come from the fragment arguments in
 * onCreate. createDialog lays them out, shows the dialog and wires three buttons, each of which
 * closes the dialog before calling the listener. The params Bundle is handed back unchanged on yes
 * and no, so the caller can tell which request is being answered.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelbevik.offlinenavigator.R;

public class ConfirmDialog extends BaseDialogFragment
{
	public String title = null;
	public String message = null;
	public Bundle params = null;
	public ConfirmListener listener;
	
	public interface ConfirmListener
	{
		public void onYes(Bundle params);
		public void onNo(Bundle params);
		public void onCancel();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The host activity must implement ConfirmListener; any other activity makes this cast
		// throw ClassCastException.
		listener = (ConfirmListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Missing arguments or missing keys leave the fields null, which createDialog turns into
		// empty text.
		Bundle args = getArguments();
		if(args != null)
		{
			title = args.getString("title");
			message = args.getString("message");
			params = args.getBundle("params");
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog createDialog(Context context)
	{
		final CustomDialogBuilder b = new CustomDialogBuilder(context);
		String _title = TextUtils.isEmpty(title) ? "" : title;
		b.setTitle(_title);
		int titleTextColor = getResources().getColor(R.color.offlinenavigator_color);
		b.titleView.setTextColor(titleTextColor);
		int actionBarColor = getResources().getColor(R.color.offlinenavigator_color);
		b.titleDivider.setBackgroundColor(actionBarColor);

		String _message = TextUtils.isEmpty(message) ? "" : message;
		b.setMessage(_message);
		
	    b.inflateCustomView(R.layout.qustom_dialog_yes_no_cancel, context);
        final AlertDialog dialog = b.create();
        dialog.show();
        
        // The buttons are looked up in b.customView, which inflateCustomView set above; looking
        // them up before that call would dereference a null view.
        Button buttonYes = (Button)b.customView.findViewById(R.id.qustom_yes_button);
        buttonYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				if (listener != null)
					listener.onYes(params);
			}
		});
		Button buttonCancel = (Button)b.customView.findViewById(R.id.qustom_cancel_button);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				if (listener != null)
					listener.onCancel();
			}
		});
		Button buttonNo = (Button)b.customView.findViewById(R.id.qustom_no_button);
		buttonNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				if (listener != null)
					listener.onNo(params);
			}
		});

		return dialog;
	}
}
