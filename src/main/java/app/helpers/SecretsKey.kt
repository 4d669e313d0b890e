/*
 * Gives each stored entry its storage key string and marks which entries must be stored encrypted:
 * only MNToken and AppSecrets.
 */
package app.helpers

/**
 * The keys the app stores under. Encrypted keys are kept AES-GCM encrypted by KeychainCipher.
 */
enum class SecretsKey(val value: String, private val encrypted: Boolean) {
    MNToken("mn-token", true),
    AppSecrets("app-secrets", true),
    DeviceId("device-id", false),
    NewPushNotificationToken("new-push-notification-token", false),
    LaunchAction("launch-action", false),
    KeyboardSafeAreaIncludesNavBar("keyboard-safe-area-includes-nav-bar", false),
    DefaultLandscapeKeyboardHeight("default-landscape-keyboard-height", false),
    DefaultPortraitKeyboardHeight("default-portrait-keyboard-height", false);

    /**
     * The flag is private, so callers ask through this method.
     */
    fun isEncrypted() = encrypted
}
