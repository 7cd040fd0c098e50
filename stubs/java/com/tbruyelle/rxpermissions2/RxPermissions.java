// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves: asks for runtime
// permissions through a headless fragment and emits whether all of them were granted.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits true at once when every permission is already granted; otherwise asks and emits the answer. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            if (granted(permissions)) {
                return Observable.just(true);
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                manager.beginTransaction().add(fragment, TAG).commitNow();
            }
            PublishSubject<Boolean> answer = PublishSubject.create();
            fragment.answer = answer;
            fragment.requestPermissions(permissions, 42);
            return answer;
        });
    }

    private boolean granted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Receives the answer to the request it made. */
    public static class PermissionsFragment extends Fragment {
        PublishSubject<Boolean> answer;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (answer == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer.onNext(granted);
            answer.onComplete();
            answer = null;
        }
    }
}
