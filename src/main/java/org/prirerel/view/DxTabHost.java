/*
 * Draws a row of tab labels across the top of a ViewAnimator and shows the child whose index
 * matches the selected tab. setLabels must be called before any tab can appear: it fixes the tab
 * count and marks every tab enabled, and both onDraw and onTouchEvent read those arrays. Touches
 * within the bar's height are intercepted from the children, and a down and an up on the same
 * enabled tab call setCurrentTab. That call switches the displayed child, redraws the bar and
 * notifies the listener. While tabs are shown, the bar's height is added to the top padding so the
 * children are laid out beneath it.
 */
package org.prirerel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

public class DxTabHost
  extends ViewAnimator
{
  private Paint backgroundPaint;
  /**
   * One flag per label. setLabels sets every flag to true; a disabled tab is drawn grey and cannot
   * be pressed or selected.
   */
  private boolean[] enabledTabs;
  private String[] labels;
  private boolean showTabs;
  private TabChangeListener listener;
  private Paint highlightPaint;
  private Paint indicatorPaint;
  private Paint enabledMarkPaint;
  private Paint borderPaint;
  private Paint inactiveTextPaint;
  private Paint selectedTextPaint;
  private Paint disabledTextPaint;
  private Paint dividerPaint;
  private int tabCount;
  /**
   * Index of the selected tab; onDraw skips the indicator when it is negative.
   */
  private int currentTab;
  private float tabBarHeight;
  /**
   * Number of slots the width is split into when drawing. It is fixed at 3 in the constructor,
   * whatever the label count.
   */
  private int visibleTabCount;
  /**
   * Top padding from the layout, without the bar height.
   */
  private int basePaddingTop;
  private float indicatorHeight;
  private float strokeWidth;
  private float textSize;
  
  public DxTabHost(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    tabCount = 0;
    currentTab = 0;
    pressedTab = -1;
    visibleTabCount = 3;
    // Read before setShowTabs changes the padding; reading it afterwards would count the bar
    // height twice.
    basePaddingTop = getPaddingTop();
    
    float density = getResources().getDisplayMetrics().density;
    float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    // At density 2.0 this gives a 90 px bar, a 12 px indicator and a 3 px stroke. The text size
    // uses scaledDensity, so it also follows the user's font scale.
    tabBarHeight = (45.0F * density);
    indicatorHeight = (6.0F * density);
    strokeWidth = (1.5F * density);
    textSize = (12.0F * scaledDensity);
    
    // Needs tabBarHeight, set above, to size the top padding.
    setShowTabs(true);
    // Runs after textSize is set, because the text paints take their size from it.
    initPaints();
    // A ViewGroup skips onDraw unless told otherwise; the tabs are drawn there.
    setWillNotDraw(false);
  }
  
  private void notifyTabChanged(int newTab, int oldTab)
  {
    if (listener != null) {
      listener.onTabChanged(newTab, oldTab);
    }
  }
  
  private void initPaints()
  {
    backgroundPaint = new Paint();
    backgroundPaint.setColor(Color.BLACK);
    
    inactiveTextPaint = new Paint();
    inactiveTextPaint.setAntiAlias(true);
    inactiveTextPaint.setColor(Color.parseColor("#929292"));
    inactiveTextPaint.setTextSize(textSize);
    inactiveTextPaint.setTextAlign(Paint.Align.CENTER);
    inactiveTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    selectedTextPaint = new Paint();
    selectedTextPaint.setAntiAlias(true);
    selectedTextPaint.setColor(Color.parseColor("#fdfdfd"));
    
    selectedTextPaint.setTextSize(textSize);
    selectedTextPaint.setTextAlign(Paint.Align.CENTER);
    selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    disabledTextPaint = new Paint();
    disabledTextPaint.setAntiAlias(true);
    disabledTextPaint.setColor(Color.parseColor("#3c3c3c"));
    disabledTextPaint.setTextSize(textSize);
    disabledTextPaint.setTextAlign(Paint.Align.CENTER);
    disabledTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    indicatorPaint = new Paint();
    indicatorPaint.setColor(Color.parseColor("#30b7e6"));
    
    enabledMarkPaint = new Paint();
    enabledMarkPaint.setColor(Color.parseColor("#33B4E4"));
    
    borderPaint = new Paint();
    borderPaint.setColor(Color.parseColor("#3c3c3c"));
    
    highlightPaint = new Paint();
    highlightPaint.setColor(Color.parseColor("#185973"));
    
    dividerPaint = new Paint();
    dividerPaint.setColor(Color.parseColor("#252625"));
  }
  
  public int getCurrentTab()
  {
    return currentTab;
  }
  
  protected void onDraw(Canvas canvas)
  {
    if (showTabs)
    {
      float width = getWidth();
      // For example 720 px / 3 = 240 px, so tab 1 spans x 240 to 479.
      float tabWidth = width / visibleTabCount;
      float actualTabBarTop = 0.0F;
      
      canvas.drawRect(0.0F, actualTabBarTop, width, actualTabBarTop + tabBarHeight, backgroundPaint);
      
      // The tab under a finger gets a highlight fill. Each tab rectangle stops 1 px short of the
      // next tab.
      if (pressedTab >= 0)
      {
        canvas.drawRect(tabWidth * pressedTab, actualTabBarTop, tabWidth * pressedTab + tabWidth - 1.0F, actualTabBarTop + tabBarHeight, highlightPaint);
      }
      
      // Dividers cover the middle 60% of the bar height.
      float dividerTop = tabBarHeight * 0.2F;
      float dividerBottom = tabBarHeight - dividerTop;
      // Enabled tabs get a strip one stroke tall along the bottom edge of the bar.
      float markY = actualTabBarTop + tabBarHeight - strokeWidth;
      
      int i;
      for (i = 0; i < tabCount; i++) {
        if (enabledTabs[i]) {
          canvas.drawRect(tabWidth * i, markY, tabWidth * i + tabWidth - 1.0F, markY + strokeWidth, enabledMarkPaint);
        }
      }
      // A divider sits at the left edge of each tab after the first. The divider at the pressed
      // tab's left edge uses the grey text color.
      for (i = 1; i < tabCount; i++) {
        canvas.drawLine(tabWidth * i, actualTabBarTop + dividerTop, tabWidth * i, actualTabBarTop + dividerBottom, pressedTab != i ? dividerPaint : inactiveTextPaint);
      }
      // Drawn after the strips, so the taller indicator covers the selected tab's strip.
      if (currentTab >= 0) {
        canvas.drawRect(tabWidth * currentTab, actualTabBarTop + tabBarHeight - indicatorHeight, tabWidth * currentTab + tabWidth - 1.0F, actualTabBarTop + tabBarHeight, indicatorPaint);
      }
      // The baseline is the middle of the bar above the stroke, lowered by a quarter of textSize
      // to roughly centre the glyphs. With a 90 px bar, a 3 px stroke and 24 px text this gives
      // 43.5 + 6 = 49.5.
      for (i = 0; i < tabCount; i++) {
        if (enabledTabs[i]) {
          canvas.drawText(labels[i], (i + 0.5F) * tabWidth, textSize * 0.25F + actualTabBarTop + 0.5F * (tabBarHeight - strokeWidth), i != currentTab ? inactiveTextPaint : selectedTextPaint);
        }
        else {
          canvas.drawText(labels[i], (i + 0.5F) * tabWidth, actualTabBarTop + 0.5F * (tabBarHeight - strokeWidth) + textSize * 0.25F, disabledTextPaint);
        }
      }
    }
    super.onDraw(canvas);
  }
  
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    if (!showTabs) {
      return super.onInterceptTouchEvent(ev);
    }
    // Touches in the bar are taken from the children and delivered to onTouchEvent. Other touches
    // clear the pressed state and reach the children.
    if (ev.getY() <= tabBarHeight) {
      return true;
    }
    pressedTab = -1;
    return false;
  }
  
  /**
   * Tab under a finger that went down in the bar, or -1 for none.
   */
  private int pressedTab = -1;
  
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!showTabs) {
      return super.onTouchEvent(event);
    }
    float x = event.getX();
    float y = event.getY();
    
    // Integer division of the width by tabCount gives the slot size. With 720 px and 3 tabs that
    // is 240, so x = 500 maps to tab 2.
    int tabIndex = (int)(x / (getWidth() / tabCount));
    // Outside the bar or past the last tab, the press is cancelled, the bar is redrawn and the
    // default handling is used.
    if ((y < 0.0F) || (tabBarHeight < y) || (tabIndex < 0) || (tabCount <= tabIndex))
    {
      pressedTab = -1;
      
      invalidate(0, 0, getWidth(), (int)tabBarHeight);
      return super.onTouchEvent(event);
    }
    // Moves and other actions leave pressedTab as it is. A finger that slides to another tab then
    // ends with an up that does not match, so no tab is selected.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      pressedTab = tabIndex;
      break;
    case MotionEvent.ACTION_UP:
      // A tap selects the tab it started and ended on.
      if (pressedTab == tabIndex && enabledTabs[tabIndex]) {
        setCurrentTab(tabIndex);
      }
      pressedTab = -1;
      break;
    }
    // A press on a disabled tab shows no highlight.
    if (pressedTab >= 0)
    {
      if (!enabledTabs[pressedTab])
      {
        pressedTab = -1;
      }
    }
    invalidate(0, 0, getWidth(), (int)tabBarHeight);
    // Returning true keeps the rest of the gesture coming here, which the select-on-up logic
    // needs.
    return true;
  }
  
  /**
   * The index is neither range-checked nor compared to the current one, so re-selecting the same
   * tab still notifies the listener.
   */
  public void setCurrentTab(int tab)
  {
    int oldTab = currentTab;
    currentTab = tab;
    super.setDisplayedChild(tab);
    invalidate(0, 0, getWidth(), (int)tabBarHeight);
    notifyTabChanged(currentTab, oldTab);
  }
  
  /**
   * Keeps the caller's array and resets every tab to enabled.
   */
  public void setLabels(String[] labels)
  {
    tabCount = labels.length;
    this.labels = labels;
    enabledTabs = new boolean[tabCount];
    for (int i = 0; i < tabCount; i++) {
      enabledTabs[i] = true;
    }
    invalidate();
  }
  
  public void setOnTabChangedListener(TabChangeListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Padding is rebuilt from the recorded base each time, so repeated calls never stack the bar
   * height.
   */
  public void setShowTabs(boolean showTabs)
  {
    this.showTabs = showTabs;
    if (showTabs) {
      setPadding(getPaddingLeft(), basePaddingTop + (int)tabBarHeight, getPaddingRight(), getPaddingBottom());
    } else {
      setPadding(getPaddingLeft(), basePaddingTop, getPaddingRight(), getPaddingBottom());
    }
    invalidate();
  }
  
  /**
   * Receives the new and the previous index after each setCurrentTab call.
   */
  public static abstract interface TabChangeListener
  {
    public abstract void onTabChanged(int newTab, int oldTab);
  }
}
