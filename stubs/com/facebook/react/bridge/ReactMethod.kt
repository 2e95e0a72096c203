// Stand-in for React Native's bridge (react-android is not served here): the members this app calls.
package com.facebook.react.bridge

/** Marks a module method that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
