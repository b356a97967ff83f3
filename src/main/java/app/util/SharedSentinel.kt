package app.util

/** A marker object; reading one makes sure its holder's class is initialized. */
class SharedSentinel
