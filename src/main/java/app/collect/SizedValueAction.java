/*
 * An Action that also reports a size and an untyped value.
 */
package app.collect;

public interface SizedValueAction extends Action {
   abstract int size();

   abstract Object value();
}
