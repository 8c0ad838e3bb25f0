package app.collect;

/**
 * A Cursor that produces int values through next.
 */
public interface Reader extends Cursor {
   abstract int next();
}
