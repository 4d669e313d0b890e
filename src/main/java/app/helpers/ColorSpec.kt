package app.helpers

/**
 * How a ThemeColor was given: by name, as parsed RGB, or as a raw string.
 */
interface ColorSpec
