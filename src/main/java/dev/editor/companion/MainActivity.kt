package dev.editor.companion

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.input.InputManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.util.SparseArray
import android.view.Display
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.RoundedCorner
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.androidgamesdk.GameActivity
import dev.editor.composite.NativeSurface
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Log tag. */
private const val TAG = "enwr"

/** Controller axes read from joystick motion events. */
private val PAD_AXES = intArrayOf(
    MotionEvent.AXIS_X,
    MotionEvent.AXIS_Y,
    // Right stick.
    MotionEvent.AXIS_Z,
    MotionEvent.AXIS_RZ,
    // Triggers.
    MotionEvent.AXIS_LTRIGGER,
    MotionEvent.AXIS_RTRIGGER,
    MotionEvent.AXIS_BRAKE,
    MotionEvent.AXIS_GAS,
    // D-pad.
    MotionEvent.AXIS_HAT_X,
    MotionEvent.AXIS_HAT_Y,
)

private const val LOCATION_REQUEST = 7
/**
 * A DNS-SD service type in the _name._tcp form.
 */
private const val SERVER_SERVICE_TYPE = "_editor-server._tcp"
/**
 * The permission is named by its full string.
 */
private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

/** Longest time the splash is held, in ms. */
private const val SPLASH_MAX_MS = 6_000L

private const val AUTOFILL_FOCUS = 1
private const val AUTOFILL_VALUE = 2

class MainActivity : GameActivity(), Native.Host {
  // Set after the first resume, so later resumes report a return to the foreground.
  private var resumedOnce = false

  private val vault by lazy { SecretVault(applicationContext) }
  private var density = 1f
  private var notice: TextView? = null

  // System bar settings from the core.
  private var barsMode = "edgeToEdge"
  private var hideStatusBar = false
  private var hideNavigationBar = false
  private var revealMs = 0L
  private var lightIcons = false

  // The open date or select dialog. Only ever touched on the main thread.
  private var pickerDialog: Dialog? = null

  // Servers found over mDNS, and the callbacks that keep them up to date.
  // The callbacks sit here so discovery can stop them all at once.
  private val servers = ConcurrentHashMap<String, String>() // service name → url
  private val serviceInfoCallbacks = ConcurrentHashMap<String, NsdManager.ServiceInfoCallback>()
  private var discovery: NsdManager.DiscoveryListener? = null

  // True while sign-in is in progress. Whether the page was closed is inferred
  // from the activity having been paused during sign-in and resumed again.
  private var signInPending = false
  private var signInAway = false

  val main = Handler(Looper.getMainLooper())

  // The top of the keyboard in view px while it is showing, or Int.MAX_VALUE
  // while it is not, and the caret rect being edited.
  private var imeTop = Int.MAX_VALUE
  private var editingRect: DoubleArray? = null

  private val back by lazy { BackDispatch(JniBridge, onBackPressedDispatcher) { main.post(it) } }

  // First frame has been submitted.
  @Volatile private var firstFrameDrawn = false

  // Frame timing graph over the stage.
  private var frameGraph: FrameGraphView? = null

  // Selection handles and menu over the stage.
  private val selectionChrome by lazy {
    TextSelectionChrome(this, { mSurfaceView }, Native::textHandle, Native::textCommand)
  }

  // Tells the core when a gamepad goes away.
  private val padListener =
    object : InputManager.InputDeviceListener {
      override fun onInputDeviceRemoved(deviceId: Int) = Native.gamepadRemoved(deviceId)

      override fun onInputDeviceAdded(deviceId: Int) {}

      override fun onInputDeviceChanged(deviceId: Int) {}
    }

  override fun createSurfaceView(): InputEnabledSurfaceView =
    StageView().apply {
      setZOrderMediaOverlay(true)
      holder.setFormat(PixelFormat.TRANSLUCENT)
    }

  // A translucent window that the keyboard neither pans nor resizes.
  override fun onSetUpWindow() {
    window.setFormat(PixelFormat.TRANSLUCENT)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge ahead of super.
    enableEdgeToEdge(
      SystemBarStyle.dark(Color.TRANSPARENT),
      SystemBarStyle.dark(Color.TRANSPARENT),
    )
    density = resources.displayMetrics.density
    Native.host = this
    DevEvents.emit(
      "startup.activity",
      JSONObject()
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("sdk", Build.VERSION.SDK_INT)
        .put("restored", savedInstanceState != null),
    )

    val manifestStarted = SystemClock.elapsedRealtime()
    val json = manifest()
    DevEvents.emit(
      "startup.kotlinManifest",
      JSONObject()
        .put("ms", SystemClock.elapsedRealtime() - manifestStarted)
        .put("ok", json != null),
    )
    if (json != null) JniBridge.start(json.toString())
    super.onCreate(savedInstanceState)
    getSystemService(InputManager::class.java)
      .registerInputDeviceListener(padListener, null)
    holdSplashUntilFirstFrame()
    findViewById<View>(contentViewId).let { content ->
      (content as? ViewGroup)?.let { NativeSurface.attachBelow(it, this) }
    }
    addFrameGraph()
    back.register(this)
    readClock()
    watchConnectivity()
    Appearance.apply(resources.configuration, JniBridge)
    applySystemBars()
    smokeSteps(intent)
  }

  // The launch manifest: the device's metrics and modes, and where the app's files live.
  // Without the bundled template it is null, and a notice says so.
  private fun manifest(): JSONObject? {
    val metrics = resources.displayMetrics
    @Suppress("DEPRECATION")
    val screen = if (Build.VERSION.SDK_INT >= 30) this.display else windowManager.defaultDisplay
    fun mode(m: Display.Mode): List<Number> = listOf(m.physicalWidth, m.physicalHeight, m.refreshRate.toDouble())
    val info = DeviceInfo(
      metrics.widthPixels,
      metrics.heightPixels,
      density,
      Locale.getDefault().toLanguageTag(),
      ViewConfiguration.get(this).scaledTouchSlop,
      ViewConfiguration.getLongPressTimeout(),
      ViewConfiguration.getDoubleTapTimeout(),
      packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
      screen?.mode?.let { mode(it) },
      screen?.supportedModes?.map { mode(it) } ?: emptyList(),
    )
    val values = KeptValues(filesDir, dataDir, JniBridge)
    val json = LaunchManifest(ApkAssets(assets), filesDir, cacheDir, dataDir, values).build(info)
    if (json == null) main.post { notice("The bundled template is missing: run pnpm companion:native-android") }
    return json
  }

  // Holds the splash until the first frame has been drawn.
  private fun holdSplashUntilFirstFrame() {
    val content = findViewById<View>(android.R.id.content)
    val started = SystemClock.uptimeMillis()
    content.viewTreeObserver.addOnPreDrawListener(
      object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          // Released at the first frame, or after six seconds at the latest.
          if (firstFrameDrawn || SystemClock.uptimeMillis() - started >= SPLASH_MAX_MS) {
            content.viewTreeObserver.removeOnPreDrawListener(this)
            DevEvents.emit(
              "startup.splashReleased",
              JSONObject().put("ms", SystemClock.uptimeMillis() - started).put("firstFrame", firstFrameDrawn),
            )
            return true
          }
          return false
        }
      },
    )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    density = resources.displayMetrics.density
    Appearance.apply(newConfig, JniBridge)
  }

  private fun readClock() {
    Native.setUtcOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong() / 60_000L)
  }

  private fun watchConnectivity() {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    fun report(caps: NetworkCapabilities?) {
      val online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
      val bandwidthKbps = caps?.linkDownstreamBandwidthKbps ?: 0
      val slow = online && bandwidthKbps in 1..1499
      Native.setOnline(online, when { !online -> "offline"; slow -> "slow"; else -> "fast" })
    }
    report(cm.getNetworkCapabilities(cm.activeNetwork))
    cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report(caps)
      override fun onLost(network: Network) = report(null)
    })
  }

  // Asks for location once; the outcome is reported to the core.
  override fun usesLocation() {
    main.post {
      if (locationAsked) return@post
      locationAsked = true
      Native.setLocation("pending", 0.0, 0.0, 0.0)
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      ) {
        startLocation()
        return@post
      }
      requestPermissions(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        LOCATION_REQUEST,
      )
    }
  }

  private var locationAsked = false

  @SuppressLint("MissingPermission")
  private fun startLocation() {
    val lm = getSystemService(LocationManager::class.java)
    val providers = lm?.getProviders(true)
    val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
      .firstOrNull { providers?.contains(it) == true }
    if (lm == null || provider == null) {
      Native.setLocation("unavailable", 0.0, 0.0, 0.0)
      return
    }
    val deliver = LocationListener { fix ->
      Native.setLocation("granted", fix.latitude, fix.longitude, fix.accuracy.toDouble())
    }
    lm.getLastKnownLocation(provider)?.let { deliver.onLocationChanged(it) }
    lm.requestLocationUpdates(provider, 5_000L, 5f, deliver, mainLooper)
  }

  // The frame timing graph in the top-left corner of the content view.
  private fun addFrameGraph() {
    val parent = findViewById<View>(contentViewId) as? ViewGroup ?: return
    val view = FrameGraphView(this, JniBridge)
    parent.addView(
      view,
      FrameLayout.LayoutParams(
        (FrameGraphView.WIDTH_DP * density).toInt(),
        (FrameGraphView.HEIGHT_DP * density).toInt(),
        Gravity.TOP or Gravity.START,
      ),
    )
    frameGraph = view
  }

  // The first frame has been submitted: the splash is released from here.
  override fun firstFrame() {
    firstFrameDrawn = true
    main.post { findViewById<View>(android.R.id.content).invalidate() }
  }

  // Logs the text and shows it across the bottom of the screen.
  override fun notice(text: String) {
    Log.w(TAG, text)
    main.post {
      val root = findViewById<View>(contentViewId) as? ViewGroup ?: return@post
      val view = notice ?: TextView(this).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0xB3_00_00_00.toInt())
        setPadding(32, 24, 32, 24)
        root.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        notice = this
      }
      view.text = text
    }
  }

  // In lean-back mode a touch brings the hidden bars back for a while.
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_DOWN && barsMode == "leanBack") {
      val hidden = hiddenTypes()
      if (hidden != 0) {
        WindowCompat.getInsetsController(window, window.decorView).show(hidden)
        scheduleRehide()
      }
    }
    return super.dispatchTouchEvent(ev)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean =
    back.onKey(event) || super.dispatchKeyEvent(event)

  override fun backUnhandled() = back.unhandled()

  override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
    if (!ev.isFromSource(InputDevice.SOURCE_JOYSTICK) || ev.actionMasked != MotionEvent.ACTION_MOVE) {
      return super.dispatchGenericMotionEvent(ev)
    }
    // The deadzone is the flat range the device declares for each axis.
    val device = ev.device
    Native.gamepadAxes(ev.deviceId, FloatArray(PAD_AXES.size) {
      val axis = PAD_AXES[it]
      val value = ev.getAxisValue(axis)
      val dead = device?.getMotionRange(axis, ev.source)?.flat ?: 0f
      if (abs(value) > dead) value else 0f
    })
    return true
  }

  // Reports the safe area, cutouts, gesture band and keyboard to the core, and
  // hides again bars that should stay hidden but have come back.
  override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val settled = super.onApplyWindowInsets(v, insets)
    val scale = density.toDouble()
    val safe = insets.getInsets(
      WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    // Below API 31 there is no corner geometry.
    val corner = if (Build.VERSION.SDK_INT >= 31) {
      window.decorView.rootWindowInsets?.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0
    } else 0
    Native.setSafeArea(
      safe.top / scale, safe.right / scale, safe.bottom / scale, safe.left / scale, corner / scale,
    )
    // The frame graph keeps clear of the bars and the cutout.
    (frameGraph?.layoutParams as? FrameLayout.LayoutParams)?.let { graph ->
      val margin = (4 * density).toInt()
      graph.setMargins(safe.left + margin, safe.top + margin, 0, 0)
      frameGraph?.layoutParams = graph
    }
    Native.setCutouts(
      JSONArray().also { rects ->
        for (r in insets.displayCutout?.boundingRects ?: emptyList()) {
          rects.put(JSONObject()
            .put("x", r.left / scale).put("y", r.top / scale)
            .put("width", r.width() / scale).put("height", r.height() / scale))
        }
      }.toString(),
    )
    Native.setGestureBand(insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom)
    imeTop = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
      v.height - insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    } else Int.MAX_VALUE
    avoidKeyboard()
    val hidden = hiddenTypes()
    if ((barsMode == "immersive" || barsMode == "leanBack") && hidden != 0 &&
      ((hideStatusBar && insets.isVisible(WindowInsetsCompat.Type.statusBars())) ||
        (hideNavigationBar && insets.isVisible(WindowInsetsCompat.Type.navigationBars())))
    ) scheduleRehide() else window.decorView.removeCallbacks(rehide)
    return settled
  }

  override fun onSoftwareKeyboardVisibilityChanged(visible: Boolean) {
    super.onSoftwareKeyboardVisibilityChanged(visible)
    Log.i(TAG, "ime visible=$visible")
    if (!visible) Native.keyboardHidden()
  }

  // The caret rect (x, y, w, h) as a JSON array; empty when nothing is edited.
  override fun editing(rectJson: String) {
    main.post {
      editingRect = rectJson.takeIf { it.isNotEmpty() }?.let { s ->
        JSONArray(s).let { a -> DoubleArray(4) { a.optDouble(it) } }
      }
      avoidKeyboard()
    }
  }

  // Raise the content just enough that the caret sits above the keyboard, with
  // twelve dp of room under it.
  private fun avoidKeyboard() {
    val view = mSurfaceView ?: return
    val caretBottom = editingRect
      ?.takeIf { imeTop != Int.MAX_VALUE }
      ?.let { ((it[1] + it[3]) * density + 12 * density).toFloat() }
    val lift = caretBottom?.let { (it - imeTop).coerceAtLeast(0f) } ?: 0f
    if (view.translationY == -lift) return
    view.translationY = -lift
    // The handles follow the moved surface.
    selectionChrome.layout()
  }

  override fun selection(json: String) {
    main.post { selectionChrome.update(json) }
  }

  // Bar mode, visibility and icon appearance, as one JSON payload from the core.
  override fun systemBars(json: String) {
    main.post {
      val value = JSONObject(json)
      lightIcons = value.optBoolean("played") && value.optString("look") == "light"
      barsMode = value.optString("mode", "edgeToEdge")
      hideStatusBar = value.optBoolean("hideStatusBar", false)
      hideNavigationBar = value.optBoolean("hideNavigationBar", false)
      revealMs = value.optLong("revealMs", 0L).coerceAtLeast(0L)
      applySystemBars()
    }
  }

  override fun keepScreenOn(on: Boolean) {
    main.post {
      if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  private val rehide = Runnable { applySystemBars() }

  private fun scheduleRehide() {
    window.decorView.removeCallbacks(rehide)
    if (revealMs > 0) window.decorView.postDelayed(rehide, revealMs)
  }

  private fun hiddenTypes(): Int {
    if (barsMode == "edgeToEdge") return 0
    var hidden = 0
    if (hideStatusBar) hidden = hidden or WindowInsetsCompat.Type.statusBars()
    if (hideNavigationBar) hidden = hidden or WindowInsetsCompat.Type.navigationBars()
    return hidden
  }

  private fun applySystemBars() {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightStatusBars = lightIcons
    controller.isAppearanceLightNavigationBars = lightIcons
    controller.systemBarsBehavior = when (barsMode) {
      "immersiveSticky" -> WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      else -> WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    }
    val hidden = hiddenTypes()
    val allTypes = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
    if (hidden != 0) controller.hide(hidden)
    val shown = allTypes and hidden.inv()
    if (shown != 0) controller.show(shown)
  }

  // The bars are applied again whenever the window regains focus.
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) applySystemBars()
  }

  override fun onResume() {
    super.onResume()
    // Coming back after leaving for the sign-in page means the page was closed.
    if (signInPending && signInAway) {
      signInPending = false
      signInAway = false
      Native.signInPageClosed()
    }
    if (Build.VERSION.SDK_INT >= 37 &&
      checkSelfPermission(ACCESS_LOCAL_NETWORK) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(ACCESS_LOCAL_NETWORK), 0)
    }
    startDiscovery()
    readClock()
    if (resumedOnce) Native.foreground()
    resumedOnce = true
    frameGraph?.start()
  }

  override fun onPause() {
    if (signInPending) signInAway = true
    frameGraph?.stop()
    stopDiscovery()
    super.onPause()
  }

  override fun onStop() {
    // Only the activity Native currently holds reports.
    if (Native.host === this) Native.background()
    super.onStop()
  }

  override fun onDestroy() {
    if (Native.host === this) Native.host = null
    getSystemService(InputManager::class.java).unregisterInputDeviceListener(padListener)
    selectionChrome.dismiss()
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == LOCATION_REQUEST) {
      if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) startLocation()
      else Native.setLocation("denied", 0.0, 0.0, 0.0)
      return
    }
    stopDiscovery()
    startDiscovery()
  }

  // Reached when a launch reuses the running activity.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    smokeSteps(intent)
  }

  override fun secretGet(name: String): String? = vault.get(name)

  // Whether it was stored.
  override fun secretSet(name: String, value: String): Boolean = vault.put(name, value)

  override fun secretDelete(name: String) {
    vault.delete(name)
  }

  // Opens the sign-in page in a custom tab, from the main thread.
  override fun signInOpen(url: String): Boolean {
    main.post {
      signInPending = true
      signInAway = false
      try {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, Uri.parse(url))
      } catch (_: ActivityNotFoundException) {
        // Nothing can show the page: report it closed.
        signInPending = false
        Native.signInPageClosed()
      }
    }
    return true
  }

  // Return focus: bring the existing instance forward instead of opening another.
  override fun signInClose() {
    main.post {
      signInPending = false
      signInAway = false
      startActivity(
        Intent(this, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
      )
    }
  }

  // Named styles map to view haptic constants; any other style is a one-shot
  // vibration of the given length.
  override fun haptic(style: String, durationMs: Double) {
    main.post {
      val constant = when (style) {
        "impactLight", "selection" -> HapticFeedbackConstants.CLOCK_TICK
        "impactMedium" -> HapticFeedbackConstants.KEYBOARD_TAP
        "impactHeavy", "longPress" -> HapticFeedbackConstants.LONG_PRESS
        else -> if (Build.VERSION.SDK_INT >= 30) {
          when (style) {
            "notificationSuccess" -> HapticFeedbackConstants.CONFIRM
            "notificationError" -> HapticFeedbackConstants.REJECT
            else -> null
          }
        } else null
      }
      if (constant != null) {
        mSurfaceView?.performHapticFeedback(constant)
        return@post
      }
      @Suppress("DEPRECATION")
      val vibrator = if (Build.VERSION.SDK_INT >= 31) {
        getSystemService(VibratorManager::class.java)?.defaultVibrator
      } else getSystemService(Vibrator::class.java)
      if (vibrator?.hasVibrator() == true) {
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs.toLong().coerceAtLeast(1L), VibrationEffect.DEFAULT_AMPLITUDE))
      }
    }
  }

  // Shares the bytes through the system sheet, from a file in the cache.
  override fun shareFile(name: String, mime: String, bytes: ByteArray): Boolean {
    val dir = File(cacheDir, "shared").apply { mkdirs() }
    val file = File(dir, File(name).name)
    try {
      file.writeBytes(bytes)
    } catch (_: IOException) {
      return false
    }
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
      type = mime
      putExtra(Intent.EXTRA_STREAM, uri)
      clipData = ClipData.newRawUri(file.name, uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    main.post { startActivity(Intent.createChooser(send, null)) }
    return true
  }

  // Downloads the package with progress events, then hands it to the installer.
  // A failed download is reported to the core.
  override fun installUpdate(url: String): Boolean {
    // Without the install permission, send the user to the setting that grants it.
    if (!packageManager.canRequestPackageInstalls()) {
      DevEvents.emit("update.download.permission")
      updateEvent(JSONObject().put("state", "permission"))
      main.post {
        startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
        )
      }
      return true
    }
    val download = UpdateDownload()
    val watchDownload = object : Runnable {
      override fun run() {
        download.watch()
        if (download.active) main.postDelayed(this, UpdateDownload.WATCH_MS)
      }
    }
    download.start(url)
    main.postDelayed(watchDownload, UpdateDownload.WATCH_MS)
    Thread({
      try {
        val cached = File(cacheDir, "companion-update.apk")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        download.response(connection.responseCode, connection.contentLengthLong)
        if (connection.responseCode != HttpURLConnection.HTTP_OK)
          throw IOException("the server answered ${connection.responseCode}")
        val expected = connection.contentLengthLong
        connection.inputStream.use { input ->
          cached.outputStream().use { output ->
            download.copy(input, output) { received, _ ->
              updateEvent(JSONObject().put("state", "downloading").put("received", received).put("total", expected))
            }
          }
        }
        // A connection that ends early is an error.
        val received = download.received
        if (expected > 0 && received != expected)
          throw IOException("the download stopped at $received of $expected bytes")
        download.done()
        updateEvent(JSONObject().put("state", "installing"))
        val packageUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", cached)
        main.post {
          startActivity(
            Intent(Intent.ACTION_VIEW)
              .setDataAndType(packageUri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
          )
        }
      } catch (error: Exception) {
        download.failed(error)
        updateEvent(JSONObject().put("state", "failed").put("message", error.message ?: error.toString()))
      }
    }, "companion-update").start()
    return true
  }

  // Update progress, sent to the core as a host event.
  private fun updateEvent(detail: JSONObject) =
    Native.hostEvent("companionApp", "state", detail.toString())

  // Date and select pickers. Every way out of the dialog answers the core:
  // a pick, or a cancel when it is dismissed.
  override fun picker(json: String) {
    main.post {
      pickerDialog?.let { stale ->
        stale.setOnDismissListener(null) // superseded, not abandoned
        stale.dismiss()
      }
      pickerDialog = null
      if (json.isEmpty()) return@post
      val doc = JSONObject(json)
      val value = doc.optString("value")
      val dialog = if (doc.optString("kind") == "datePicker") {
        val initial = runCatching { LocalDate.parse(value) }.getOrNull() ?: LocalDate.now()
        DatePickerDialog(this, null, initial.year, initial.monthValue - 1, initial.dayOfMonth).also { picker ->
          picker.setOnDateSetListener { _, y, m, d ->
            picker.setOnDismissListener(null)
            Native.pick(LocalDate.of(y, m + 1, d).toString())
          }
        }
      } else {
        val options = doc.optJSONArray("options") ?: JSONArray()
        val vals = Array(options.length()) { options.getJSONObject(it).optString("value") }
        val labels = Array<CharSequence>(vals.size) { options.getJSONObject(it).optString("label").ifEmpty { vals[it] } }
        AlertDialog.Builder(this)
          .setSingleChoiceItems(labels, vals.indexOf(value)) { d, i ->
            (d as Dialog).setOnDismissListener(null)
            Native.pick(vals[i])
            d.dismiss()
          }
          .create()
      }
      dialog.setOnDismissListener {
        pickerDialog = null
        Native.pickCancel()
      }
      pickerDialog = dialog
      dialog.show()
    }
  }

  override fun autofillEvent(code: Int) {
    main.post { (mSurfaceView as? StageView)?.autofillEvent(code) }
  }

  private fun inputTypeOf(kind: String): Int = when (kind) {
    "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    "number" -> InputType.TYPE_CLASS_NUMBER
    "phone" -> InputType.TYPE_CLASS_PHONE
    "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    else -> InputType.TYPE_CLASS_TEXT
  }

  private fun startDiscovery() {
    if (discovery != null) return
    val nsd = getSystemService(NsdManager::class.java) ?: return
    val listener = object : NsdManager.DiscoveryListener {
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { discovery = null }
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
      override fun onDiscoveryStarted(serviceType: String) {}
      override fun onDiscoveryStopped(serviceType: String) {}
      override fun onServiceFound(info: NsdServiceInfo) = resolve(nsd, info)
      override fun onServiceLost(info: NsdServiceInfo) {
        serviceInfoCallbacks.remove(info.serviceName)?.let { runCatching { nsd.unregisterServiceInfoCallback(it) } }
        if (servers.remove(info.serviceName) != null) serversChanged()
      }
    }
    discovery = listener
    if (runCatching { nsd.discoverServices(SERVER_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }.isFailure) discovery = null
  }

  private fun stopDiscovery() {
    val nsd = getSystemService(NsdManager::class.java) ?: return
    discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
    discovery = null
    serviceInfoCallbacks.values.forEach { runCatching { nsd.unregisterServiceInfoCallback(it) } }
    serviceInfoCallbacks.clear()
    // `servers` is kept.
  }

  private fun resolve(nsd: NsdManager, info: NsdServiceInfo) {
    val name = info.serviceName
    if (Build.VERSION.SDK_INT >= 34) {
      if (serviceInfoCallbacks.containsKey(name)) return
      val callback = object : NsdManager.ServiceInfoCallback {
        override fun onServiceUpdated(updated: NsdServiceInfo) = found(name, updated.hostAddresses, updated.port)
        override fun onServiceLost() { if (servers.remove(name) != null) serversChanged() }
        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) { serviceInfoCallbacks.remove(name) }
        override fun onServiceInfoCallbackUnregistered() {}
      }
      serviceInfoCallbacks[name] = callback
      if (runCatching { nsd.registerServiceInfoCallback(info, mainExecutor, callback) }.isFailure) serviceInfoCallbacks.remove(name)
      return
    }
    @Suppress("DEPRECATION")
    nsd.resolveService(info, object : NsdManager.ResolveListener {
      override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
        // Another resolve is in flight: try again shortly.
        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) main.postDelayed({ resolve(nsd, info) }, 300)
      }
      @Suppress("DEPRECATION")
      override fun onServiceResolved(resolved: NsdServiceInfo) = found(name, listOfNotNull(resolved.host), resolved.port)
    })
  }

  // IPv4 is preferred; an IPv6 address is bracketed and loses its scope.
  private fun found(name: String, addresses: List<InetAddress>, port: Int) {
    val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull() ?: return
    val host = address.hostAddress?.substringBefore('%') ?: return
    val url = if (address is Inet4Address) "http://$host:$port" else "http://[$host]:$port"
    if (servers.put(name, url) != url) serversChanged()
  }

  private fun serversChanged() = Native.setServers(JSONArray(servers.values.toSet().toList()).toString())

  // Test steps from an intent extra as a JSON array; each runs `at` seconds
  // after launch, 5 by default.
  private fun smokeSteps(intent: Intent?) {
    val script = intent?.getStringExtra("enwrSmokeSteps") ?: return
    val steps = runCatching { JSONArray(script) }.getOrNull() ?: return
    for (i in 0 until steps.length()) {
      val step = steps.optJSONObject(i) ?: continue
      main.postDelayed({ Native.smoke(step.toString()) }, (step.optDouble("at", 5.0) * 1000).toLong())
    }
  }

  // The stage surface, which also publishes the core's text fields to autofill.
  private inner class StageView : InputEnabledSurfaceView(this@MainActivity) {
    private var entered = -1
    init { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES }
    private val autofill get() = getSystemService(AutofillManager::class.java)
    private fun snapshot(): JSONObject? =
      runCatching { JSONObject(Native.autofillFieldsJson()) }.getOrNull()

    override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
      val snap = snapshot() ?: return
      val focus = snap.optInt("focus", -1)
      val fields = snap.optJSONArray("fields") ?: return
      val id = autofillId ?: return
      // Children are appended after any already in the structure.
      val offset = structure.addChildCount(fields.length())
      for (i in 0 until fields.length()) {
        val field = fields.getJSONObject(i)
        val hint = field.optString("hint")
        val kind = field.optString("kind")
        val child = structure.newChild(offset + i)
        child.setAutofillId(id, i)
        child.setClassName("android.widget.EditText")
        child.setAutofillType(View.AUTOFILL_TYPE_TEXT)
        child.setAutofillValue(AutofillValue.forText(field.optString("value")))
        if (hint.isNotEmpty()) child.setAutofillHints(arrayOf(hint))
        // A field with no hint is not important for autofill.
        child.setImportantForAutofill(
          if (hint.isEmpty()) View.IMPORTANT_FOR_AUTOFILL_NO
          else View.IMPORTANT_FOR_AUTOFILL_YES,
        )
        child.setInputType(inputTypeOf(kind))
        child.setDataIsSensitive(kind == "password")
        child.setDimens(field.optInt("x"), field.optInt("y"), 0, 0, field.optInt("w"), field.optInt("h"))
        child.setVisibility(View.VISIBLE)
        child.setFocused(i == focus)
      }
    }

    override fun autofill(values: SparseArray<AutofillValue>) {
      for (i in 0 until values.size()) {
        val value = values.valueAt(i)
        if (value.isText) Native.autofill(values.keyAt(i), value.textValue.toString())
      }
    }

    // 1: focus moved, 2: value changed.
    fun autofillEvent(code: Int) {
      val manager = autofill ?: return
      val snap = snapshot() ?: return
      val focus = snap.optInt("focus", -1)
      val fields = snap.optJSONArray("fields") ?: return
      when (code) {
        // Value changed → let the form see it.
        AUTOFILL_VALUE -> if (focus in 0 until fields.length()) {
          manager.notifyValueChanged(this, focus, AutofillValue.forText(fields.getJSONObject(focus).optString("value")))
        }
        // Focus moved.
        AUTOFILL_FOCUS -> {
          if (focus == entered) return
          if (entered >= 0) manager.notifyViewExited(this, entered)
          entered = focus
          if (focus in 0 until fields.length()) {
            manager.notifyViewEntered(this, focus, fields.getJSONObject(focus).screenRect())
          }
        }
      }
    }

    // Field bounds are relative to the stage view; offset them by its place on screen.
    private fun JSONObject.screenRect(): Rect {
      val stage = IntArray(2).also { this@StageView.getLocationOnScreen(it) }
      val left = stage[0] + optInt("x")
      val top = stage[1] + optInt("y")
      return Rect(left, top, left + optInt("w"), top + optInt("h"))
    }
  }

}
