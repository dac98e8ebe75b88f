package com.albedor.liveeventapp.android.base.permissions;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.albedor.liveeventapp.android.feature.search.SearchActivity;

/**
 * Helper class for retrieving permissions from runtime.
 */
public abstract class PermissionHandlingActivity extends SearchActivity {

  /**
   * Holds the listener of the one pending request; a newer request replaces it, so only the latest
   * caller is answered.
   */
  private PermissionResultListener listener;

  /**
   * Checks if the permission is already given. If it is not given,
   * requestPermissions(permissionList, permissionRequestCode) is invoked and onPermissionResult of the listener is
   * called once the user has answered the request.
   *
   * @param permissionList      The permission list (only one permission at one time is supported)
   * @param permissionRequestCode The permission code which identifies the permission
   * @param listener            The listener to be invoked when the module returns back
   * @return flag indicating if the permission is allready given
   */
  public boolean isPermissionGiven(String[] permissionList, int permissionRequestCode, PermissionResultListener listener) {

    boolean permitted = true;
    // Below API 23 permissions are granted at install time, so true is returned without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The listener is stored only when a request is actually made.
      if (checkSelfPermission(permissionList[0]) != PackageManager.PERMISSION_GRANTED) {
        this.listener = listener;
        requestPermissions(permissionList, permissionRequestCode);
        permitted = false;
      }
    }
    return permitted;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {

    // Result handling reads only grantResults[0], matching the one-permission-per-request rule;
    // requestCode is not compared.
    boolean granted = false;
    if (listener != null) {
      // grantResults is empty when the request was interrupted
      granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      listener.onPermissionResult(granted);
    }
    // This listener should only be called once,permissions were given or denied!
    listener = null;

  }

  public interface PermissionResultListener {
    /**
     * @param granted flag indicator if the permission is allowed to proceed
     */
    void onPermissionResult(boolean granted);
  }
}
