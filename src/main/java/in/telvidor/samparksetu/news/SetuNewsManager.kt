package `in`.telvidor.samparksetu.news

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

/** ViewManager for `SetuNewsPager` — the paged React Native news reader. */
class SetuNewsManager : ViewGroupManager<SetuNewsPager>() {

  override fun getName() = "SetuNewsPager"

  override fun createViewInstance(context: ThemedReactContext) = SetuNewsPager(context)

  // Each React child is one page; route them into the pager.
  override fun addView(parent: SetuNewsPager, child: View, index: Int) {
    // React child indices are page indices; children go through addPage rather than the view's own
    // child list.
    parent.addPage(child, index)
  }

  /**
   * Count and lookup come from the pages, so they agree with addPage and removePage.
   */
  override fun getChildCount(parent: SetuNewsPager) = parent.pageCount

  override fun getChildAt(parent: SetuNewsPager, index: Int) = parent.pageAt(index)

  override fun removeViewAt(parent: SetuNewsPager, index: Int) {
    parent.removePage(index)
  }

  override fun removeAllViews(parent: SetuNewsPager) {
    parent.clearPages()
  }

  @ReactProp(name = "initialPage", defaultInt = 0)
  fun initialPage(view: SetuNewsPager, value: Int) {
    view.setInitialPage(value)
  }

  @ReactProp(name = "scrollEnabled", defaultBoolean = true)
  fun scrollEnabled(view: SetuNewsPager, value: Boolean) {
    view.pager.isUserInputEnabled = value
  }

  @ReactProp(name = "foldEnabled", defaultBoolean = true)
  fun foldEnabled(view: SetuNewsPager, value: Boolean) {
    view.setFoldEnabled(value)
  }

  // ── setPage([index, animated]) ───────────────────────────────────────────────
  // Programmatic page changes arrive as a command.

  override fun getCommandsMap(): Map<String, Int> = mapOf("setPage" to 1)

  override fun receiveCommand(root: SetuNewsPager, commandId: String, args: ReadableArray?) {
    // Anything other than exactly [index, animated] is ignored.
    if (commandId == "setPage" && args != null && args.size() == 2) {
      root.goToPage(args.getInt(0), args.getBoolean(1))
    }
  }

  // legacy numeric-id routing for RN builds that don't call the string overload
  override fun receiveCommand(root: SetuNewsPager, commandId: Int, args: ReadableArray?) {
    // Id 1 matches the "setPage" entry in getCommandsMap.
    if (commandId == 1) receiveCommand(root, "setPage", args)
  }

  /**
   * The native event topSetuPageSelected reaches JS as the onPageSelected prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mutableMapOf("topSetuPageSelected" to mapOf("registrationName" to "onPageSelected"))

  // release the pager's resources before the view is dropped
  override fun onDropViewInstance(view: SetuNewsPager) {
    // Disposed before super drops the view.
    view.dispose()
    super.onDropViewInstance(view)
  }

  /**
   * React Native does not position the children; the pager lays them out itself.
   */
  override fun needsCustomLayoutForChildren() = true
}
