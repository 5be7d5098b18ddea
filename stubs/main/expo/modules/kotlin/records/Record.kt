// Stand-in for expo-modules-core's Record (npm ships it only as Kotlin sources that need Gradle and
// the NDK). expo-splash-screen's SplashScreenOptions implements it; nothing here calls a member.
package expo.modules.kotlin.records

interface Record
