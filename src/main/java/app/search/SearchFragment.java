/*
 * Base fragment holding helpers that search screens share. It shows progress and context-menu
 * dialogs targeted at this fragment and checks that location is enabled. It also saves a PlaceInfo
 * to the local database, hides the keyboard, and finishes the host activity with a result. Most
 * helpers call getActivity() directly, so they must only be called while the fragment is attached.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialog.GpsUnavailableDialogFragment;
import app.dialog.LocationContextMenuDialog;
import app.dialog.ProgressDialogFragment;
import app.distance.MapUtils;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

public class SearchFragment extends Fragment {

    public OfflineNavigatorApplication application;
    public View contentView;
    public LinearLayout progressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // application is left null if the fragment is not attached yet.
        if (getActivity() != null) {
            application = (OfflineNavigatorApplication) getActivity().getApplication();
        }
        // The instance is kept across configuration changes, so its fields survive a rotation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    public void dismissProgressDialog() {
        // Uses the same tag as showProgressDialog; does nothing when no progress dialog is
        // showing.
        DialogFragment progressDlg = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    public boolean ensureGpsEnabled() {
        // Returns false after showing the dialog, so callers should stop the location-based
        // action.
        if (!MapUtils.isLocationEnabled(getActivity())) {
            GpsUnavailableDialogFragment gpsUnavailableDialog = new GpsUnavailableDialogFragment();
            gpsUnavailableDialog.show(getActivity().getSupportFragmentManager(), "GpsUnavailbleDialogFragment");
            return false;
        } else {
            return true;
        }
    }

    public void saveLocation(final Context mContext, PlaceInfo place) {
        // A null place is ignored without a toast.
        if (place == null) {
            return;
        }

        LocationItem item = place.toSavedLocation();
        // DatabaseHolder.INSTANCE.helper must already be set up before this runs.
        DatabaseHolder.INSTANCE.helper.saveLocation(item);
        OfflineNavigatorApplication.showToast(mContext, getString(R.string.saved_location), false);
    }

    public DialogFragment showProgressDialog(String text, boolean cancellable) {
        ProgressDialogFragment progrDialogFrag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", text);
        args.putBoolean("cancellable", cancellable);
        progrDialogFrag.setArguments(args);
        // The target fragment lets the dialog report back to this fragment.
        progrDialogFrag.setTargetFragment(SearchFragment.this, 0);
        progrDialogFrag.show(getActivity().getSupportFragmentManager(), "ProgressDialogFragment");
        return progrDialogFrag;
    }

    public void showContextMenu(final String placeAddress, final boolean showMoreInfoOption) {
        LocationContextMenuDialog locationContextMenuDialog = new LocationContextMenuDialog();
        Bundle args = new Bundle();
        args.putString("title", placeAddress);
        args.putBoolean("showMoreInfoOption", showMoreInfoOption);
        locationContextMenuDialog.setTargetFragment(SearchFragment.this, 0);
        locationContextMenuDialog.setArguments(args);
        locationContextMenuDialog.show(getActivity().getSupportFragmentManager(), "SearchContextMenuDialogFragment");
    }

    public void hideKeyboard() {
        View v = getActivity().getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as is.
        if (v != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void finishWithResult(int resultCode, PlaceInfo place) {
        Intent resIntent = new Intent();
        // PlaceInfo goes in as a Parcelable under "searchResult"; place may be null.
        resIntent.putExtra("searchResult", place);
        getActivity().setResult(resultCode, resIntent);
        getActivity().finish();
    }

}
