package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelbevik.offlinenavigator.R;

import app.map.overlay.MarkerOverlay;

/*
 * {@link DialogFragment} for displaying a dialog presenting context menu for
 * location overlay items.
 */
public class LocationContextMenuDialogFragment extends BaseDialogFragment {

	// Interface to be implemented by holding activity in order to get callback
	// from this dialog
	public interface ContextMenuListener {
		/**
		 * Each callback receives the identifier passed in the arguments.
		 */
		public void onNavigateTo(final int identifier);

		public void onShare(final int identifier);

		public void onDelete(final int identifier);
	}

	public String title = null;
	/**
	 * Both default to -1 when no arguments are given. If arguments exist but a key is absent,
	 * getInt yields 0.
	 */
	public int identifier = -1;
	public int iconIndex = -1;
	public ContextMenuListener listener;

	@Override
	public void onAttach(final Activity activity) {
		// The host activity must implement ContextMenuListener, or this cast throws
		// ClassCastException.
		this.listener = (ContextMenuListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (getArguments() != null) {
			this.title = getArguments().getString("title");
			this.iconIndex = getArguments().getInt("iconIndex");
			this.identifier = getArguments().getInt("identifier");
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	public Dialog createDialog(Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
		builder.titleView.setText(title);
		builder.titleView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(getResources().getColor(R.color.offlinenavigator_color));
		
		builder.inflateCustomView(
				R.layout.qustom_dialog_location_context_menu, context);
		
		// iconIndex must be a valid index into MarkerOverlay.savedMarkerIcons, or this line throws
		// ArrayIndexOutOfBoundsException.
		int iconResId = MarkerOverlay.savedMarkerIcons[iconIndex];
		builder.iconView.setImageResource(iconResId);
		
		builder.setMessageVisible(false);
		
		
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		
		
		ListView lv = (ListView)builder.customView.findViewById(R.id.lv_location_context_menu);
		
		// Prepare the list of options to show in the dialog
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.marker_list_context_menu,
				android.R.layout.simple_list_item_1);
		lv.setAdapter(adapter);

		dialog.show();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position 0 navigates, 1 shares, 2 deletes. Any other position only closes the
				// dialog.
				switch (position) {
				case 0: {
					// Navigate To
					listener.onNavigateTo(identifier);
				}
					break;
				case 1: {
					// Share
					listener.onShare(identifier);
				}
					break;
				case 2: {
					// Delete
					listener.onDelete(identifier);
				}
					break;
				}
				// The dialog closes after the listener has been called, for every position.
				dialog.cancel();
			}
		});
		
		return dialog;
	}
	
}
