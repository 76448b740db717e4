/*
 * Selects the channel a position is shared through. Only these two channels exist.
 */
package sollerix.lib.exchange.share;

/**
 * How a shared position is sent: as a text message or through the system share chooser.
 */
public enum SendToType {
    Sms,
    Share
}
