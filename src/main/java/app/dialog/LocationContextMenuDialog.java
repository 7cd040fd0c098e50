/*
 * Shows a list of location actions in a CustomDialogBuilder dialog and passes the chosen row index
 * to the target fragment through onActivityResult, using the index as the result code. When the
 * showMoreInfoOption argument is false, ContextMenuAdapter makes row 2 unclickable and draws it
 * grey.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

public class LocationContextMenuDialog extends BaseDialogFragment
{
	public class ContextMenuAdapter extends ArrayAdapter<String>
	{
		/**
		 * Index of the row that ignores taps; -1 matches no row, which leaves every row enabled.
		 */
		public int disabledPosition;

		public ContextMenuAdapter(Context context, int textViewResourceId, String[] objects, int disabledPosition)
		{
			super(context, textViewResourceId, objects);
			this.disabledPosition = disabledPosition;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// ListView does not deliver item clicks for rows reported as disabled here.
			if (position == disabledPosition) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent)
		{
			// The cast holds because simple_list_item_1 has a TextView as its root; getResources()
			// here is the enclosing fragment's.
			TextView view = (TextView) super.getView(position, convertView, parent);
			// the disabled entry is shown greyed out
			if (position == disabledPosition) {
				view.setTextColor(getResources().getColor(R.color.gray));
			} else {
				view.setTextColor(getResources().getColor(R.color.white));
			}

			return view;
		};
	}

	public String title = null;
	public boolean showMoreInfo = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		Bundle args = getArguments();
		if(args != null)
		{
			title = args.getString("title");
			// An absent key reads as false, so row 2 is disabled unless the caller passes true.
			showMoreInfo = args.getBoolean("showMoreInfoOption");
		}
        
        super.onCreate(savedInstanceState);
    }

	@Override
	public Dialog createDialog(Context context)
	{
		CustomDialogBuilder b = new CustomDialogBuilder(getActivity());

		String _title = title;
		b.setTitle(_title);
		b.setIcon(R.drawable.menu_search);
		int titleTextColor = getResources().getColor(R.color.offlinenavigator_color);
		b.titleView.setTextColor(titleTextColor);
		int actionBarColor = getResources().getColor(R.color.offlinenavigator_color);
		b.titleDivider.setBackgroundColor(actionBarColor);
		
		b.inflateCustomView(R.layout.qustom_dialog_location_context_menu, context);
		b.setMessageVisible(false);
		
		final AlertDialog dialog = b.create();
		dialog.show();
		
		final ListView listView = (ListView)b.customView.findViewById(R.id.lv_location_context_menu);
		// disabledPosition depends on showMoreInfo: false gives 2, and true gives -1, so every row
		// responds.
		ArrayAdapter<String> adapter = new ContextMenuAdapter(context, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.search_list_context_menu_more_info),
				(showMoreInfo == false) ? 2 : -1);
		listView.setAdapter(adapter);
				
		dialog.show();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// the selected position is reported to the target fragment as result code
				switch (position)
				{
					case 0:
					// A target fragment must have been set before a row is tapped, because
					// getTargetFragment() is used here without a null check.
					getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
					break;

					case 1:
					getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
					break;

					case 2:
					getTargetFragment().onActivityResult(getTargetRequestCode(), 2, null);
					break;
					
					// Row 3 reports its result but leaves the dialog open, with the tapped row
					// disabled.
					case 3:
					getTargetFragment().onActivityResult(getTargetRequestCode(), 3, null);
					view.setEnabled(false);
					return;

					default:
					return;
				}
				// Only rows 0 to 2 reach this point; row 3 and unknown positions return before it.
				dialog.cancel();
			}
		});

		return dialog;
	}
}
