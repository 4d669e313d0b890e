/*
 * Fixed endpoint paths, one per subclass, each holding a constant path string.
 */
package app.helpers

sealed class ApiPath(val path: String) {
  class HistoryPath : ApiPath("/users/me/history")

  class AppleCallbackPath : ApiPath("/auth/apple/callback")
}
