package com.quarinia.audio.exception;

/**
 * A checked exception for audio errors.
 */
public class AudioException extends Exception {

    /**
     * Basic constructor
     */
    public AudioException() {
    }

    /**
     * A constructor with the explicit message info
     *
     * @param message The detail message
     */
    public AudioException(String message) {
        // Passes the message to Exception, so getMessage returns it.
        super(message);
    }
}
