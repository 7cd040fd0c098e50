package d.d.b.a.j.g;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.MarkerRegistry;
import app.core.SharedRegistry;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import app.distance.UnitConverter;
import com.pelbevik.offlinenavigator.MapActivity;
import com.pelbevik.offlinenavigator.R;
import d.d.b.a.f.c_2;
import d.d.b.a.h.g.e_2;
import d.d.b.a.h.g.i_2;
import d.d.b.a.h.g.j;

/**
 * Receives info window requests over Binder and answers each with a wrapped view or none.
 */
public abstract class y
        extends d.d.b.a.h.g.d_2
        implements x {

    public y() {
        // This descriptor names the interface to the remote maps side and must match the one it
        // expects.
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
    }

    /**
     * Code 1 supplies the whole window and code 2 answers with no view. Any other code returns
     * false so the transaction is reported as unhandled.
     */
    @Override
    public final boolean a(int code, Parcel in, Parcel out, int flags)
        throws RemoteException {

        switch (code) {
            case 1: {
                // builds the whole info window view for the marker
                i_2 binder = j.a(in.readStrongBinder());
                d.d.b.a.j.b_2.b_3 adapter = ((d.d.b.a.j.n) this).b;
                d.d.b.a.j.h.d_2 marker = new d.d.b.a.j.h.d_2(binder);
                MapActivity.InfoWindowRenderer listener = (MapActivity.InfoWindowRenderer) adapter;

                if (listener == null) {
                    throw null;
                }

                // The themed wrapper makes inflated views take the TransparentInfoWindow style.
                Context context = new ContextThemeWrapper(
                        listener.activity.getApplicationContext(), R.style.TransparentInfoWindow);

                LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );

                View view;
                LocationItem item = MarkerRegistry.INSTANCE.markers.get(marker);

                Bitmap image = null;
                // Starts with the image-less layout. It switches only when a stored thumbnail
                // decodes, and the photo step further down keys off this choice.
                int layout = R.layout.info_window_without_image;

                if (item != null) {
                    SQLiteOpenHelper helper = DatabaseHolder.INSTANCE.openHelper;
                    // Looks up the thumbnail by the row id of the registered item. Markers not in
                    // the registry skip the query entirely.
                    Cursor cursor = helper.getReadableDatabase().query("location", new String[]{"thumbnail"},
                            "id = ?", new String[]{String.valueOf(item.rowId)}, null, null, null, null);
                    byte[] blob;
                    // A missing row or a null blob leaves the image-less layout in place.
                    if (cursor != null && cursor.moveToFirst() && (blob = cursor.getBlob(0)) != null) {
                        image = MapUtils.decodeBitmap(blob);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (image != null) layout = R.layout.info_window;
                }

                view = inflater2.inflate(layout, null);

                marker.a();
                String title = marker.b();
                TextView
                        tvTitle = view.findViewById(R.id.tv_title),
                        tvDistance = view.findViewById(R.id.tv_distance);

                tvTitle.setText(MapUtils.truncateText(title,
                        listener.activity.getResources().getInteger(R.integer.title_max_length_view)));

                // A marker in the purchase task registry shows its stored length instead of the
                // straight-line distance from the device.
                LocationItem existingTask = SharedRegistry.INSTANCE.purchaseTasks.get(marker);
                UnitPreferences unit;

                if (existingTask != null) {
                    tvDistance.setVisibility(View.VISIBLE);

                    unit = UnitConverter.convert(
                            listener.activity, listener.activity.app.settings.distanceUnit,
                            existingTask.distance, ScaleMode.Default);

                    tvDistance.setText("(Length " + unit.label + unit.subtitle + ")");
                } else {
                    // Without a last known location the distance view is left as the layout
                    // defines it.
                    Location current = listener.activity.app.lastLocation;

                    if (current != null) {
                        Location dummy = new Location("dummy");
                        dummy.setLatitude(marker.a().b_4);
                        dummy.setLongitude(marker.a().c);

                        // only show the distance when the marker is not at the current position
                        if (current.distanceTo(dummy) > 5.0f) {
                            tvDistance.setVisibility(View.VISIBLE);
                            unit = UnitConverter.convert(listener.activity,
                                    listener.activity.app.settings.distanceUnit,
                                    current.distanceTo(dummy), ScaleMode.Default
                            );
                            tvDistance.setText("(" + unit.label + unit.subtitle + ")");
                        }
                    }
                }

                TextView tvSnippet = view.findViewById(R.id.tv_snippet);
                String snippet;
                try {
                    // A failed remote read aborts rendering instead of showing an empty snippet.
                    snippet = marker.a.X1();
                } catch (RemoteException e) {
                    throw new d.d.b.a.j.h.i_2(e);
                }

                // A null or empty snippet hides the field so no blank line is left in the window.
                if (snippet == null || snippet.isEmpty())
                    tvSnippet.setVisibility(View.GONE);
                else {
                    if (snippet != null && !snippet.isEmpty()) {
                        tvSnippet.setText(MapUtils.truncateText(snippet,
                                listener.activity.getResources().getInteger(R.integer.location_max_length_view)));
                    }
                }

                // Only the layout with an image has a photo view to fill.
                if (layout == R.layout.info_window) {
                    ImageView ivPhoto = view.findViewById(R.id.iv_photo);
                    int size = (int) listener.activity.getResources().getDimension(R.dimen.info_window_thumbnail_size);
                    Bitmap scaled = null;

                    if (image != null) {
                        // The height follows the source ratio: a 100 px width with a 400×300
                        // thumbnail gives 100 × 300 / 400 = 75 px.
                        int width = MapUtils.dpToPx(size);
                        // keep the aspect ratio of the stored thumbnail
                        scaled = Bitmap.createScaledBitmap(image, width,
                                (int) (width * ((double) image.getHeight() / image.getWidth())), false);
                    }

                    if (scaled != null) ivPhoto.setImageBitmap(scaled);
                    if (image != null) image.recycle();
                }

                c_2<View> result = new c_2<>(view);
                // The reply must begin with the no-exception marker before the payload.
                out.writeNoException();
                e_2.a(out, result);
                return true;
            }
            case 2: {
                i_2 binder = j.a(in.readStrongBinder());
                d.d.b.a.j.b_2.b_3 adapter = ((d.d.b.a.j.n) this).b;
                d.d.b.a.e.o.n.a(binder);
                MapActivity.InfoWindowRenderer listener = (MapActivity.InfoWindowRenderer) adapter;

                if (listener == null) {
                    throw null;
                }

                // This code always answers with no view.
                c_2<View> result = new c_2<>(null);
                out.writeNoException();
                e_2.a(out, result);
                return true;
            }
            default:
                return false;
        }
    }
}
