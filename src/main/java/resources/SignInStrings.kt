/*
 * Constant text for one alert's title, message and button; each is a const val, so its text is
 * inlined wherever it is read.
 */
package resources

/**
 * The alert shown when Google sign-in needs more from the user than the app can ask here.
 */
object SignInStrings {
    const val title = "Unable to sign in"
    const val message = "Signing in with Google needs further steps. Please try again, or sign in another way."
    const val button = "OK"
}
