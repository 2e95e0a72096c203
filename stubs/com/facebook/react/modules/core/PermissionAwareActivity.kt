// Stand-in for React Native (react-android is not served here): the members this app calls.
package com.facebook.react.modules.core

/** Gets the answer to a permission request. Returns true when it has handled it. */
fun interface PermissionListener {
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

/** An activity that asks Android for permissions on a module's behalf. */
interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
