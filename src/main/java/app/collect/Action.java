package app.collect;

/**
 * Adds execute to the hasNext check inherited from Cursor2.
 */
public interface Action extends Cursor2 {
   abstract void execute();
}
