// Stand-in for React Native's ReactHostImpl, which ExpoReactHostFactory would start: with Hermes and
// the Fabric renderer it is native code built for Android devices, none of which loads here, and the
// app's JavaScript is not in this repository. It keeps the app's packages, gives each surface a
// ReactRootView, tracks the host lifecycle on its React context and, as no JavaScript handles back,
// hands back presses to the default handler. Events that views dispatch reach jsEventListeners,
// where React's renderer would hand them to JavaScript.
@file:Suppress("INVISIBLE_REFERENCE")

package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

class StandInReactHost(context: Context, val packages: List<ReactPackage>) : ReactHost {
  /** Receives each event a view dispatches, by name, with its data. */
  val jsEventListeners = CopyOnWriteArrayList<(eventName: String, data: ReadableMap?) -> Unit>()

  private val jsEvents =
    object : RCTModernEventEmitter {
      override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) =
        jsEventListeners.forEach { it(eventName, params) }

      override fun receiveEvent(
        surfaceId: Int,
        targetTag: Int,
        eventName: String,
        canCoalesceEvent: Boolean,
        customCoalesceKey: Int,
        params: WritableMap?,
        category: Int,
      ) = receiveEvent(surfaceId, targetTag, eventName, params)

      override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) =
        receiveEvent(-1, targetTag, eventName, params)

      // Touch streams are dropped in this stub, whereas React Native's renderer passes them on to
      // JavaScript.
      override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }

  /** Hands each event at once to its listeners and, as React's renderer would, to JavaScript. */
  private val eventDispatcher =
    object : EventDispatcher {
      private val listeners = CopyOnWriteArrayList<EventDispatcherListener>()

      override fun dispatchEvent(event: Event<*>) {
        listeners.forEach { it.onEventDispatch(event) }
        event.dispatchModern(jsEvents)
        event.dispose()
      }

      override fun dispatchAllEvents() {}

      override fun addListener(listener: EventDispatcherListener) {
        listeners.add(listener)
      }

      override fun removeListener(listener: EventDispatcherListener) {
        listeners.remove(listener)
      }

      override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}

      override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}

      override fun onCatalystInstanceDestroyed() {}
    }

  /** Bridgeless, like the real host's context, so views find their event dispatcher here. */
  private val reactContext =
    object : BridgeReactContext(context.applicationContext), EventDispatcherProvider {
      override fun getEventDispatcher(): EventDispatcher = eventDispatcher

      override fun isBridgeless() = true
    }

  private var backHandler: DefaultHardwareBackBtnHandler? = null
  private var nextSurfaceId = 1
  private val beforeDestroyListeners = CopyOnWriteArrayList<() -> Unit>()
  private val instanceListeners = CopyOnWriteArrayList<ReactInstanceEventListener>()

  override var lifecycleState = LifecycleState.BEFORE_CREATE
    private set

  override val currentReactContext: ReactContext
    get() = reactContext

  override val devSupportManager: DevSupportManager = ReleaseDevSupportManager()

  /**
   * Always null in this stub; ReactHostImpl gives the running instance's queue configuration.
   */
  override val reactQueueConfiguration: ReactQueueConfiguration? = null

  override val memoryPressureRouter = MemoryPressureRouter(context)

  /** No JavaScript handles back here, so the default handler runs, as when JS leaves it unhandled. */
  override fun onBackPressed(): Boolean {
    val handler = backHandler ?: return false
    handler.invokeDefaultOnBackPressed()
    return true
  }

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
    backHandler = defaultBackButtonImpl
    onHostResume(activity)
  }

  override fun onHostResume(activity: Activity?) {
    lifecycleState = LifecycleState.RESUMED
    reactContext.onHostResume(activity)
  }

  override fun onHostLeaveHint(activity: Activity?) {
    activity?.let { reactContext.onUserLeaveHint(it) }
  }

  override fun onHostPause(activity: Activity?) = onHostPause()

  override fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    reactContext.onHostPause()
  }

  override fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    backHandler = null
    reactContext.onHostDestroy()
  }

  override fun onHostDestroy(activity: Activity?) = onHostDestroy()

  /**
   * initialProps are ignored here, whereas ReactHostImpl hands them to the JavaScript component;
   * surface ids count up from 1.
   */
  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    Surface(context, moduleName, nextSurfaceId++)

  /**
   * Reports the context as initialised at once and returns a finished task; ReactHostImpl first
   * loads the JavaScript bundle and builds its instance asynchronously.
   */
  override fun start(): TaskInterface<Void> {
    instanceListeners.forEach { it.onReactContextInitialized(reactContext) }
    return Task.forResult(null)
  }

  /** There is no JavaScript bundle to load again. */
  override fun reload(reason: String): TaskInterface<Void> = Task.forResult(null)

  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = destroy(reason, ex) {}

  /**
   * Runs the before-destroy listeners and reports success synchronously, whereas ReactHostImpl
   * tears its instance down in the background.
   */
  override fun destroy(
    reason: String,
    ex: Exception?,
    onDestroyFinished: (instanceDestroyedSuccessfully: Boolean) -> Unit,
  ): TaskInterface<Void> {
    beforeDestroyListeners.forEach { it() }
    onHostDestroy()
    onDestroyFinished(true)
    return Task.forResult(null)
  }

  override fun invalidate() {}

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)

  override fun onWindowFocusChange(hasFocus: Boolean) = reactContext.onWindowFocusChange(hasFocus)

  override fun onNewIntent(intent: Intent) {
    reactContext.currentActivity?.let { reactContext.onNewIntent(it, intent) }
  }

  /**
   * Does nothing here; ReactHostImpl passes the change on to React Native's appearance module.
   */
  override fun onConfigurationChanged(context: Context) {}

  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.add(onBeforeDestroy)
  }

  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.remove(onBeforeDestroy)
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners.remove(listener)
  }

  /** A surface for one JS component; its root view is where React's renderer would mount it. */
  private class Surface(
    override val context: Context,
    override val moduleName: String,
    override val surfaceID: Int,
  ) : ReactSurface {
    override val view =
      object : ReactRootView(context) {
        override fun getJSModuleName() = moduleName
      }

    override var isRunning = false
      private set

    override fun prerender(): TaskInterface<Void> = Task.forResult(null)

    /**
     * Only marks the surface as running; no JavaScript renders into the root view, so its children
     * come only from whoever adds them.
     */
    override fun start(): TaskInterface<Void> {
      isRunning = true
      // The splash screen stays until the first content appears in the root view.
      view.setShouldLogContentAppeared(true)
      return Task.forResult(null)
    }

    override fun stop(): TaskInterface<Void> {
      isRunning = false
      return Task.forResult(null)
    }

    override fun clear() = view.removeAllViews()

    override fun detach() {}
  }
}
