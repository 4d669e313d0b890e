/*
 * Defines the closed set of launch requests for kotlinx.serialization to encode polymorphically.
 * Each subclass has its own fixed serial name, so the encoded type tag does not follow the Kotlin
 * class name or package.
 */
package app.helpers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import share.model.ShareData

/**
 * Actions to perform when the app is launched: navigation, creating a new element or handling shared content.
 */
@Serializable
@SerialName("com.mellerix.mellerixApp.helpers.LaunchAction")
sealed class LaunchAction {

	companion object {
		val serialName = "com.mellerix.launchAction"
	}

	@Serializable
	@SerialName("com.mellerix.mellerixApp.helpers.LaunchAction.Navigation")
	class Navigation(val boardId: String, val source: String) : LaunchAction()

	@Serializable
	@SerialName("com.mellerix.mellerixApp.helpers.LaunchAction.NewElement")
	class NewElement(val action: NewElementType) : LaunchAction()

	@Serializable
	@SerialName("com.mellerix.mellerixApp.helpers.LaunchAction.ShareMultiple")
	class ShareMultiple(val data: List<ShareData>) : LaunchAction()

	@Serializable
	@SerialName("com.mellerix.mellerixApp.helpers.LaunchAction.ShareSingle")
	class ShareSingle(val data: ShareData) : LaunchAction()
}
