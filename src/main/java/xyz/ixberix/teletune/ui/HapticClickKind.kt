package xyz.ixberix.teletune.ui

/**
 * What a tap should feel like.
 * - [TAP]   — a crisp confirm tick.
 * - [HEAVY] — a deliberate thud.
 * - [NONE]  — no haptic feedback.
 */
enum class HapticClickKind { TAP, HEAVY, NONE }
