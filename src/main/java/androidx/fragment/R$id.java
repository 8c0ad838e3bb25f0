/*
 * Integer ID constants, named for view tags in the fragment package, read as static fields.
 */
package androidx.fragment;

public final class R$id {
  public static final int fragment_container_view_tag = 2131296521;
  
  public static final int special_effects_controller_view_tag = 2131296803;
  
  public static final int visible_removing_fragment_view_tag = 2131296920;
  
  /**
   * Private constructor keeps the class from being instantiated.
   */
  private R$id() {}
}
