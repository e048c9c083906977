/*
 * Builds the high-accuracy fused location request, passing 5, 3 and 5.5 through getSeconds for the
 * interval, fastest interval and maximum wait.
 */
package com.lanmenia.mapontracker.services

import com.google.android.gms.location.LocationRequest
import com.lanmenia.mapontracker.utils.getSeconds

object LocationRequestProvider : () -> LocationRequest {
  override fun invoke() = LocationRequest()
    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    .setInterval(getSeconds(5.0))
    .setFastestInterval(getSeconds(3.0))
    .setMaxWaitTime(getSeconds(5.5))
}
