package com.quarinia.audio.event;

/**
 * A generic error notification event.
 */
public class ErrorNotificationEvent {

    /**
     * Error message to display.
     */
    String message;

    /**
     * Length of time to display the error message.
     */
    long delay;

    /**
     * Get the error message to display.
     *
     * @return error message.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorNotificationEvent{" +
                "message='" + message + '\'' +
                ", delay=" + delay +
                '}';
    }
}
