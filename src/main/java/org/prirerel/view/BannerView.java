/*
 * A plain FrameLayout whose only constructor is protected, so only subclasses or same-package code
 * can create it.
 */
package org.prirerel.view;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView
  extends FrameLayout
{
  protected BannerView(Context context)
  {
    super(context);
  }
}
