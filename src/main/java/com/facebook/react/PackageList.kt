/*
 * Supplies the React host's package list. Each read of packages builds a new mutable list holding
 * one new MainReactPackage, so changing one list never reaches the next read.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The native packages the app links, as React Native's Gradle plugin would generate them: React
 * Native's core package; this app autolinks no other native package.
 */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
