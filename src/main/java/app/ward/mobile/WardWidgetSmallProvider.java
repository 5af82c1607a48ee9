/*
 * Widget provider variant that only swaps in the small layout resource.
 */
package app.ward.mobile;

public class WardWidgetSmallProvider extends WardWidgetProvider {
  @Override
  protected int layoutResource() {
    return R.layout.ward_widget_small;
  }
}
