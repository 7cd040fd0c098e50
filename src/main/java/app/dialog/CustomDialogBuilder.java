/*
 * Builds an AlertDialog whose whole content is one inflated layout, in place of the platform's own
 * title and message areas. The constructor inflates that layout, installs it with setView and
 * keeps references to its title, message, icon and divider views. The overridden setters write
 * into those views, and inflateCustomView adds an extra layout into the customPanel frame. Callers
 * use the public view fields directly to restyle them before create().
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

public class CustomDialogBuilder extends Builder
{
	public LinearLayout topPanel;
	public View dialogView;
	public TextView titleView;
	public TextView messageView;
	public ImageView iconView;
	public View customView;
	public View titleDivider;

	public CustomDialogBuilder(Context context)
	{
		super(context);
		dialogView = View.inflate(context, R.layout.qustom_dialog_question_dialog_layout, null);
		setView(dialogView);
		
		topPanel = (LinearLayout)dialogView.findViewById(R.id.topPanel);
		titleView = (TextView)dialogView.findViewById(R.id.alertTitle);
		messageView = (TextView)dialogView.findViewById(R.id.message);
		iconView = (ImageView)dialogView.findViewById(R.id.icon);
		titleDivider = dialogView.findViewById(R.id.titleDivider);
	}
	
	public CustomDialogBuilder inflateCustomView(int resourceId, Context context)
	{
		// Each call adds another child to customPanel, and customView keeps only the latest one.
		customView = View.inflate(context, resourceId, null);
		FrameLayout customPanel = (FrameLayout)dialogView.findViewById(R.id.customPanel);
		customPanel.addView(customView);

		return this;
	}
	
	public CustomDialogBuilder setMessageVisible(boolean visible)
	{
		messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}
	
	@Override
	public Builder setTitle(CharSequence title)
	{
		// The setters change the inflated views at once instead of storing values for create(), so
		// they still take effect after the dialog exists.
		titleView.setText(title);
		return this;
	}
	
	@Override
	public Builder setIcon(Drawable icon)
	{
		iconView.setImageDrawable(icon);
		return this;
	}
	
	@Override
	public Builder setIcon(int resourceId)
	{
		iconView.setImageResource(resourceId);
		return this;
	}
	
	@Override
	public Builder setMessage(CharSequence message)
	{
		messageView.setText(message);
		return this;
	}
	
	@Override
	public Builder setMessage(int message)
	{
		messageView.setText(message);
		return this;
	}
	
	@Override
	public AlertDialog show()
	{
		// hide the whole title area when no title was set
		if (titleView.getText().equals(""))
			dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);

		// The title check runs only through this override; a dialog made with create() and then
		// shown directly keeps its title panel.
		return super.show();
	}
}
