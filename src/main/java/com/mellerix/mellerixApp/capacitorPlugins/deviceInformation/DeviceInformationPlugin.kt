/*
 * Registers the Capacitor plugin that the page calls DeviceInformation, built on Plugin alone.
 */
package com.mellerix.mellerixApp.capacitorPlugins.deviceInformation

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DeviceInformation")
class DeviceInformationPlugin : Plugin()
