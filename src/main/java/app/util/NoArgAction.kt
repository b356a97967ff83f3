package app.util

/** An action that takes nothing and may return a value. */
typealias NoArgAction = () -> Any?
