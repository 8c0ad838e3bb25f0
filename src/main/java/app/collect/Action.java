package app.collect;

/**
 * Adds execute to the hasNext check inherited from Cursor.
 */
public interface Action extends Cursor {
   abstract void execute();
}
