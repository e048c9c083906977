package com.lanmenia.mapontracker.services

import com.google.android.gms.location.LocationRequest
import com.lanmenia.mapontracker.utils.getSeconds

/**
 * Built once per service through lazy. The 5, 3 and 5.5 values pass through getSeconds before use.
 */
object LocationRequestProvider : () -> LocationRequest {
  override fun invoke() = LocationRequest()
    .y(LocationRequest.PRIORITY_HIGH_ACCURACY)
    .w(getSeconds(5.0))
    .v(getSeconds(3.0))
    .x(getSeconds(5.5))
}
