/*
 * Builds a new LocationClient on each call; the service uses it as a lazy initializer.
 */
package com.lanmenia.mapontracker.services

import mapon.network.LocationClient

object LocationNetworkDaoProvider : () -> LocationClient {
  override fun invoke() = LocationClient()
}
