/*
 * Binds to a TrackingService and talks to it over Messengers. The constructor binds at once. When
 * the connection comes up, it registers its reply Messenger with code 9991 and then sends the
 * messages that send queued in the meantime. Replies arrive on a ForwardingHandler that passes
 * them to the caller's handler. unbind sends 9992 to unregister and then releases the binding.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ServiceClient {
    public Context context;
    public Messenger serviceMessenger = null;
    public Class<? extends TrackingService> serviceClass;
    public boolean bound;
    public Handler handler = null;
    public Messenger replyMessenger = null;
    /** Messages sent before the connection is up; they go out once it is. */
    public List<Message> pending = new ArrayList<Message>();

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);

            try {
                // register this client with the service
                Message msg = Message.obtain(null, 9991);
                msg.replyTo = replyMessenger;
                // Registration goes out before the queued messages, so the service knows this
                // client before it handles them. If any send throws, clear is skipped and the
                // messages stay queued.
                serviceMessenger.send(msg);
                for (Message queued : pending)
                    serviceMessenger.send(queued);
                pending.clear();
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    public ServiceClient(Context context, Class<? extends TrackingService> serviceClass, Handler handler) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.handler = handler;
        // ForwardingHandler is built without a looper argument, so the constructor must run on a
        // thread that has a Looper.
        replyMessenger = new Messenger(new ForwardingHandler(handler));

        Intent intent = new Intent(context, serviceClass);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void send(Message msg) throws RemoteException {
        // After unbind, bound is false and messages are dropped without any error.
        if (bound && serviceMessenger != null) {
            serviceMessenger.send(msg);
        } else if (bound) {
            pending.add(msg);
        }
    }

    /** Unregisters this client from the service and releases the binding. */
    public void unbind() {
        if (!bound)
            return;
        try {
            if (serviceMessenger != null) {
                Message msg = Message.obtain(null, 9992);
                // Uses the same replyMessenger as at registration, so the service can find it and
                // remove it from its client list.
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
        }
        context.unbindService(connection);
        bound = false;
    }

    public static class ForwardingHandler extends Handler {
        public Handler target = null;

        public ForwardingHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            if (target != null) {
                // Calls target's handleMessage directly on this handler's thread, not through
                // target's own queue.
                target.handleMessage(msg);
            }
        }
    }
}
