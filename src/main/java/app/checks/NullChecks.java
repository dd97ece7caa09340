package app.checks;

import app.CheckFailedException;
import java.util.Arrays;
import java.util.List;

/**
 * Static utility methods that perform null checks on method parameters.
 */
public class NullChecks {

  private NullChecks() {
  }

  public static void fail() {
    throw trimStackTrace(new CheckFailedException());
  }

  public static void checkNotNull(Object value, String name) {
    if (value == null) {
      throw trimStackTrace(new IllegalStateException(name + " must not be null"));
    }
  }

  /**
   * Throws an {@link IllegalArgumentException} naming the calling method and the parameter
   * when the given value is null.
   */
  public static void checkNotNullParameter(Object value, String parameterName) {
    if (value == null) {
      throwNullParameter(parameterName);
    }
  }

  private static void throwNullParameter(String parameterName) {
    // Index 3 skips getStackTrace, throwNullParameter and checkNotNullParameter, so it names the
    // method that passed the null. Calling this from any other depth names the wrong method.
    StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
    String className = elem.getClassName();
    String methodName = elem.getMethodName();
    throw trimStackTrace(
            new IllegalArgumentException(
                    "Parameter specified as non-null is null: method "
                            + className
                            + "."
                            + methodName
                            + ", parameter "
                            + parameterName));
  }

  /**
   * Strips this class's own frames so the trace begins at the caller that broke the check.
   */
  private static <T extends Throwable> T trimStackTrace(T throwable) {
    return trimStackTraceAbove(throwable, NullChecks.class.getName());
  }

  // Drops every frame up to and including the last one that belongs to the given class.
  static <T extends Throwable> T trimStackTraceAbove(T throwable, String className) {
    StackTraceElement[] stackTrace = throwable.getStackTrace();
    // Stays -1 when no frame matches, so the subList below starts at 0 and the whole trace is
    // kept.
    int numElementsToRemove = -1;
    int size = stackTrace.length;
    for (int i = 0; i < size; i++) {
      // Keeps overwriting, so the last matching frame wins, even past frames from other classes.
      if (className.equals(stackTrace[i].getClassName())) {
        numElementsToRemove = i;
      }
    }

    List<StackTraceElement> l = Arrays.asList(stackTrace);
    List<StackTraceElement> subList = l.subList(numElementsToRemove + 1, size);
    throwable.setStackTrace(subList.toArray(new StackTraceElement[subList.size()]));
    return throwable;
  }
}
