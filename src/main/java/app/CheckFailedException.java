package app;

/**
 * Thrown by NullChecks when a value that must not be null is null.
 */
public class CheckFailedException extends RuntimeException {
}
