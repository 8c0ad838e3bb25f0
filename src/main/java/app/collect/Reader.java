package app.collect;

/**
 * A Cursor2 that produces int values through next.
 */
public interface Reader extends Cursor2 {
   abstract int next();
}
