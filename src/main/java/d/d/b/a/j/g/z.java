package d.d.b.a.j.g;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.ParcelReader;
import com.google.android.gms.maps.GoogleMapOptions;
import d.d.b.a.f.b_2;
import d.d.b.a.h.g.a;
import d.d.b.a.h.g.e_2;

/**
 * Client proxy for the map fragment delegate. Each call writes its arguments and sends them under
 * a fixed transaction code.
 */
public final class z
        extends a
        implements d_2 {

    public z(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final b_2 a(b_2 inflater, b_2 container, Bundle savedInstanceState) throws RemoteException {
        // Arguments must be written in the order the remote side reads them.
        Parcel data = U();
        e_2.a(data, inflater);
        e_2.a(data, container);
        e_2.a(data, savedInstanceState);
        return ParcelReader.readWrapper(a(4, data));
    }

    @Override
    public final void a(b_2 wrapper, GoogleMapOptions options, Bundle bundle) throws RemoteException {
        Parcel data = this.U();
        e_2.a(data, wrapper);
        e_2.a(data, options);
        e_2.a(data, bundle);
        b(2, data);
    }

    @Override
    public final void a(k callback) throws RemoteException {
        Parcel data = this.U();
        e_2.a(data, callback);
        b(12, data);
    }

    @Override
    public final void a0() throws RemoteException {
        b(7, U());
    }

    @Override
    public final void d(Bundle bundle) throws RemoteException {
        Parcel data = U();
        e_2.a(data, bundle);
        // A nonzero leading int means a bundle follows, and it is read back into the caller's
        // bundle. With zero the caller's bundle stays unchanged.
        Parcel reply = a(10, data);
        if(reply.readInt() != 0)
            bundle.readFromParcel(reply);
        // The reply parcel is read here directly, so it is recycled here too.
        reply.recycle();
    }

    @Override
    public final void e(Bundle bundle)
        throws RemoteException
    {
        Parcel data = U();
        e_2.a(data, bundle);
        b(3, data);
    }

    @Override
    public final void onDestroy() throws RemoteException {
        b(8, this.U());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        b(9, U());
    }

    @Override
    public final void onPause() throws RemoteException {
        b(6, U());
    }

    @Override
    public final void onResume() throws RemoteException {
        b(5, U());
    }

    @Override
    public final void s() throws RemoteException {
        b(15, U());
    }

    @Override
    public final void v() throws RemoteException {
        b(16, U());
    }
}
