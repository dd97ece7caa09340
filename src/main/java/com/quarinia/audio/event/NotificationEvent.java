package com.quarinia.audio.event;

public class NotificationEvent {

    /**
     * Message to display.
     */
    String message;

    /**
     * Length of time to display the message.
     */
    long delay;

    /**
     * Neither value is checked; delay is kept as given, including zero or negative values.
     */
    public NotificationEvent(String message, long delay) {
        this.message = message;
        this.delay = delay;
    }

    /**
     * Get the message to display.
     *
     * @return message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Get the delay.
     *
     * @return delay to display
     */
    public long getDelay() {
        // Stored as given, with no unit conversion.
        return this.delay;
    }

    @Override
    public String toString() {
        return "NotificationEvent{" +
                "message='" + message + '\'' +
                ", delay=" + delay +
                '}';
    }
}
