package d.d.b.a.j.g;

import android.os.IInterface;

/**
 * Declares no methods of its own; implementations get only the IInterface binder contract.
 */
public interface x extends IInterface {}
