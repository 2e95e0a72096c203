// Stand-in for React Native (react-android is not served here): the members this app and the host call.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/** Creates an app's native modules. */
interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** Lists the packages whose modules the host registers. */
abstract class ReactNativeHost(val application: Application) {
  /**
   * getPackages is public here so Host can call it; in React Native's ReactNativeHost it is
   * protected.
   */
  abstract fun getPackages(): List<ReactPackage>
}

/** The application of a React Native app. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

/** The activity that shows React Native's screens; it asks for permissions on the modules' behalf. */
open class ReactActivity : Activity(), PermissionAwareActivity {
  private var permissionListener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}
