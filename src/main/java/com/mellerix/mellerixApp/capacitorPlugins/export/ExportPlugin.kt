/*
 * Registers the Capacitor plugin that the page calls Export, built on Plugin alone.
 */
package com.mellerix.mellerixApp.capacitorPlugins.export

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Export")
class ExportPlugin : Plugin()
