/*
 * Holds the build number, device, OS version and package name passed to
 * AuthorizationClient.registerDevice.
 */
package mapon.network

data class DeviceInfo(
    val appBuild: Int,
    val device: String,
    val osVersion: String,
    val packageName: String)
