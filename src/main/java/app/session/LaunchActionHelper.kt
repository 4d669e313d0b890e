/*
 * Replays a launch action saved as JSON in PrefsStore once the app signals it has launched:
 * handleLaunch decodes the stored value, routes it to the navigation, share or element plugin, and
 * then removes it. A NewElement action takes two calls. The first stores it in pendingAction and
 * opens quicknotes, and the next handleLaunch creates the element instead of reading preferences.
 * createPendingIntent separately encodes an action into a broadcast intent for
 * WidgetClickReceiver.
 */
package app.session

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.extensions.toApplication
import app.helpers.LaunchAction
import app.helpers.Logger
import app.helpers.PluginContainer
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import com.mellerix.mellerixApp.widgets.WidgetClickReceiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import share.model.ShareData
import share.model.UriSerializer

object LaunchActionHelper {
    /**
     * Set by the first handleLaunch and never cleared in this object, so handleIfLaunched does
     * nothing until handleLaunch has run once.
     */
    private var isLaunched = false
    /**
     * Holds a decoded NewElement between the call that navigates to quicknotes and the later
     * handleLaunch that creates the element.
     */
    private var pendingAction: LaunchAction? = null
    
    fun handleIfLaunched(context: Context) {
        if (!isLaunched) return
        
        handleLaunch(context)
    }
    
    fun handleLaunch(context: Context) {
        isLaunched = true
        
        // A pending action takes priority: it is consumed and the method returns without reading
        // stored preferences. Only NewElement does anything here, and other kinds are dropped.
        pendingAction?.let { action ->
            when (action) {
                is LaunchAction.NewElement -> {
                    PluginContainer.elementActionsPlugin.createQuicknotesElement(action.action.name)
                }
                else -> {}
            }
            pendingAction = null
            return
        }
        
        val prefsValue = PrefsStore
            .getString(context.toApplication(), SecretsKey.LaunchAction)
            ?: return
        
        // runBlocking waits for the launched child, so the caller's thread is held for the 1000 ms
        // delay plus decoding and dispatch.
        runBlocking {
            launch {
                delay(1000) // Short delay before handling the action

                try {
                    val json = Json {
                        serializersModule = SerializersModule {
                            contextual(Uri::class, UriSerializer)
                            polymorphic(LaunchAction::class) {
                                subclass(LaunchAction.Navigation::class, LaunchAction.Navigation.serializer())
                                subclass(LaunchAction.NewElement::class, LaunchAction.NewElement.serializer())
                                subclass(LaunchAction.ShareMultiple::class, LaunchAction.ShareMultiple.serializer())
                                subclass(LaunchAction.ShareSingle::class, LaunchAction.ShareSingle.serializer())
                            }
                            polymorphic(ShareData::class) {
                                subclass(ShareData.PlainText::class, ShareData.PlainText.serializer())
                                subclass(ShareData.FileUri::class, ShareData.FileUri.serializer())
                            }
                        }
                        // Extra JSON fields are skipped instead of raising SerializationException,
                        // but an unregistered subclass discriminator still throws.
                        ignoreUnknownKeys = true
                    }
                    val action = json.decodeFromString<LaunchAction>(prefsValue)
                    
                    when (action) {
                        is LaunchAction.Navigation -> {
                            PluginContainer.navigationPlugin.navigateTo(action.boardId, action.source)
                        }
                        is LaunchAction.NewElement -> {
                            // Stored rather than executed now, so the element is created on the
                            // next handleLaunch, after navigation has happened.
                            pendingAction = action
                            PluginContainer.navigationPlugin.navigateToQuicknotes()
                        }
                        is LaunchAction.ShareMultiple -> {
                            // Share the image files among the shared items
                            val fileUris = action.data.filterIsInstance<ShareData.FileUri>()
                            // Only image files are shared. For example, data of [PlainText,
                            // image/png file, application/pdf file] yields exactly one shareFile
                            // call.
                            val imageUris = fileUris.filter { it.mimeType.startsWith("image/") }
                            
                            imageUris.forEach { fileUri ->
                                PluginContainer.sharePlugin.shareFile(
                                    fileUri.contentUri,
                                    fileUri.mimeType,
                                    fileUri.fileName
                                )
                            }
                        }
                        is LaunchAction.ShareSingle -> {
                            when (val data = action.data) {
                                is ShareData.PlainText -> {
                                    PluginContainer.sharePlugin.shareText(data.text)
                                }
                                is ShareData.FileUri -> {
                                    PluginContainer.sharePlugin.shareFile(
                                        data.contentUri,
                                        data.mimeType,
                                        data.fileName
                                    )
                                }
                            }
                        }
                    }
                } catch (s: SerializationException) {
                    // On a decode failure the stored value is deleted, so a malformed entry is not
                    // retried on the next launch.
                    Logger.error("LaunchAction", "Serialization error decoding launch action", s)
                    PrefsStore.remove(context.toApplication(), SecretsKey.LaunchAction)
                } catch (e: Throwable) {
                    Logger.error("LaunchAction", "Unable to decode launch action", e)
                    PrefsStore.remove(context.toApplication(), SecretsKey.LaunchAction)
                }
                // Runs after every outcome, success or failure, so a stored action is consumed at
                // most once.
                PrefsStore.remove(context.toApplication(), SecretsKey.LaunchAction)
            }
        }
    }

    fun createPendingIntent(launchAction: LaunchAction, context: Context): PendingIntent {
        val encodedAction = Json.encodeToString(launchAction)

        val intent = Intent(context, WidgetClickReceiver::class.java).apply {
            putExtra(LaunchAction.serialName, encodedAction)
        }

        // Request code 0 and the same target make every call match one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extra with this action, and FLAG_IMMUTABLE stops
        // senders from altering it.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
