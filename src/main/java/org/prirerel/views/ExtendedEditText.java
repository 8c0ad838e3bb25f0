/*
 * An EditText that wraps its input connection so that a delete request arriving while the field is
 * empty also reaches key listeners as a DEL key press.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class ExtendedEditText
  extends EditText
{
  public ExtendedEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public ExtendedEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    // The wrapper is made only when the superclass returns a connection. Passing true as mutable
    // allows the wrapped target to be replaced later through setTarget.
    return connection == null ? null : new DeleteInputConnection(connection, true);
  }

  protected void onTextChanged(CharSequence s, int start, int before, int count)
  {
    super.onTextChanged(s, start, before, count);
    if (isInEditMode()) {
      return;
    }
  }

  /**
   * Forwards every call to the wrapped connection and overrides only deleteSurroundingText.
   */
  private class DeleteInputConnection
    extends InputConnectionWrapper
  {
    public DeleteInputConnection(InputConnection target, boolean mutable)
    {
      super(target, mutable);
    }

    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
      // On an empty field the request is also sent as a DEL key press (down, then up), so key
      // listeners see it. The request is forwarded either way.
      if (ExtendedEditText.this.length() < 1)
      {
        ExtendedEditText.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ExtendedEditText.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
      }
      return super.deleteSurroundingText(beforeLength, afterLength);
    }
  }
}
