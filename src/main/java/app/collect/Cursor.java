/*
 * Contract for stepping through elements: reports whether another one remains.
 */
package app.collect;

public interface Cursor {
   abstract boolean hasNext();
}
