/*
 * Widget provider variant that only swaps in the wide layout resource.
 */
package app.ward.mobile;

public class WardWidgetWideProvider extends WardWidgetProvider {
  @Override
  protected int layoutResource() {
    return R.layout.ward_widget_wide;
  }
}
