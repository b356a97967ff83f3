package app.util

/** The bar's slot for a press-and-hold timer. */
class HoldTimer
