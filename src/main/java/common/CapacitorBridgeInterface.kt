package common

/**
 * The object that page scripts reach as window.__mellerixCapacitor.
 */
class CapacitorBridgeInterface
