/*
 * Runs a Flutter page on a second display chosen by the caller and reports its state as a
 * "projection" map to the Flutter side. Static fields hold one shared launch session: launch()
 * checks the display, issues a random token and starts this activity there with a 10-second
 * first-frame timeout. A new instance whose intent token does not match activeToken finishes at
 * once. Lifecycle, focus, frame and display-listener callbacks each call publishState, which
 * rebuilds the observed window and display facts and emits them through update. stopProjection and
 * onDestroy end the session by clearing the token and pending timers.
 */
package cc.pelvizo.carstudio;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClusterActivity extends FlutterActivity
	implements DisplayManager.DisplayListener
{
	private static final String TOKEN = "cc.pelvizo.carstudio.cluster.TOKEN";
	private static final String TARGET = "cc.pelvizo.carstudio.cluster.DISPLAY";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Weak reference to the running instance, so the static session state does not keep a
	 * destroyed activity alive.
	 */
	private static WeakReference<ClusterActivity> active = new WeakReference<>(null);
	/**
	 * Token of the current launch; an empty string means no session. Timers and instances compare
	 * their own token against it to ignore stale work.
	 */
	private static String activeToken = "";
	private static Runnable timeout;
	private static Runnable observation;
	private static String status = "未启动";
	private static String lastEvent = "idle";
	private static long updatedAt;
	private static boolean renderReady;
	private static boolean closing;
	private static boolean restoring;
	private static int requestedDisplay = -1;
	private static int lastActualDisplay = -1;
	private static int lastDisplayState;
	/**
	 * Failure events already sent as diagnostics during this launch, so each event is uploaded at
	 * most once per launch.
	 */
	private static final Set<String> diagnosticEvents = new HashSet<>();

	private ControlBridge control;
	private String token = "";
	private int target = -1;
	private boolean rendered;
	private boolean started;
	private boolean resumed;
	private boolean focused;
	private boolean displayValid;
	private DisplayManager displays;
	/**
	 * Volatile, unmodifiable snapshot swapped whole by publishState and read by projection().
	 */
	private volatile Map<String, Object> windowObservation = Collections.emptyMap();

	@Override public String getInitialRoute() { return "/cluster"; }

	@Override
	protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode()
	{
		return FlutterActivityLaunchConfigs.BackgroundMode.transparent;
	}

	@Override
	public void configureFlutterEngine(FlutterEngine engine)
	{
		super.configureFlutterEngine(engine);
		control = new ControlBridge(this, engine, true);
	}

	@Override
	public void cleanUpFlutterEngine(FlutterEngine engine)
	{
		if (control != null)
		{
			control.close();
			control = null;
		}
		super.cleanUpFlutterEngine(engine);
	}

	/**
	 * "confirmed" and "visibility" are fixed values. The live flags read false when no instance is
	 * registered, and the instance's window observation is merged in last.
	 */
	static Map<String, Object> projection()
	{
		ClusterActivity activity = active.get();
		Map<String, Object> result = ControlRuntime.map(
			"status", status,
			"confirmed", false,
			"visibility", "unverified",
			"renderReady", renderReady,
			"displayId", lastActualDisplay,
			"targetDisplayId", requestedDisplay,
			"actualDisplayId", lastActualDisplay,
			"rendered", activity != null && activity.rendered,
			"started", activity != null && activity.started,
			"resumed", activity != null && activity.resumed,
			"windowFocus", activity != null && activity.focused,
			"displayValid", activity != null && activity.displayValid,
			"displayState", lastDisplayState,
			"event", lastEvent,
			"updatedAt", updatedAt);
		if (activity != null)
			result.putAll(activity.windowObservation);
		return result;
	}

	private static void update(Activity activity, String nextStatus, String event)
	{
		status = nextStatus;
		lastEvent = event;
		updatedAt = System.currentTimeMillis();
		// Every state change is pushed to the Flutter side. Only the four failure events also
		// queue a diagnostic upload.
		ControlRuntime.get(activity).emit("projection", projection());
		if ("launch_denied".equals(event) || "frame_timeout".equals(event)
			|| "display_mismatch".equals(event) || "stop_timeout".equals(event))
			reportProjection(activity, event);
	}

	private static void reportProjection(Activity activity, String event)
	{
		// Set.add returns false for an event already reported, so repeats are dropped until
		// launch() clears the set.
		if (!diagnosticEvents.add(event))
			return;
		Map<String, Object> details =
			new LinkedHashMap<>(projection());
		// Only the 10-second launch check counts as an observation; every other reported event is
		// tagged as a failure.
		String phase = "launch_observation".equals(event)
			? "launch_observation"
			: "failure";
		details.put("phase", phase);
		DiagnosticUploadQueue.enqueueProjection(
			activity.getApplicationContext(), event, details);
	}

	private static void cancelObservation()
	{
		if (observation != null)
		{
			MAIN.removeCallbacks(observation);
			observation = null;
		}
	}

	static void launch(Activity origin, int displayId)
	{
		// Resets the previous launch's pending check and diagnostic history before any
		// precondition can fail.
		cancelObservation();
		diagnosticEvents.clear();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			update(origin, "当前系统不支持指定显示屏启动", "unsupported");
			return;
		}
		DisplayManager manager = (DisplayManager) origin.getSystemService(DISPLAY_SERVICE);
		Display display = manager == null ? null : manager.getDisplay(displayId);
		if (display == null || !display.isValid())
		{
			update(origin, "显示屏已断开，请先打开原车主驾地图显示", "display_missing");
			return;
		}
		// The target must differ from the display that the calling activity itself is on.
		if (displayId == actualDisplay(origin))
		{
			update(origin, "请选择其他显示屏", "same_display");
			return;
		}
		if (display.getState() != Display.STATE_ON)
		{
			update(origin, "显示屏未开启，请先打开原车主驾地图显示", "display_off");
			return;
		}
		if (!origin.getPackageManager().hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS))
		{
			update(origin, "系统未开放跨屏启动", "unsupported");
			return;
		}
		ClusterActivity running = active.get();
		String nextToken = UUID.randomUUID().toString();
		// The new token is set before the old instance finishes. Its onDestroy then sees a token
		// mismatch and does not clear the new session or report "destroyed".
		activeToken = nextToken;
		if (running != null)
			running.finish();
		active = new WeakReference<>(null);
		cancelTimeout();
		closing = false;
		restoring = false;
		renderReady = false;
		requestedDisplay = displayId;
		lastActualDisplay = -1;
		lastDisplayState = display.getState();
		Intent intent = new Intent(origin, ClusterActivity.class)
			.putExtra(TOKEN, nextToken)
			.putExtra(TARGET, displayId)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try
		{
			update(origin, "正在连接屏幕 " + displayId, "launch_requested");
			origin.startActivity(intent,
				ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle());
			// Fires after 10 s. It reports frame_timeout only if this launch is still current, no
			// ready render was seen and no stop is underway. A render that becomes ready cancels
			// it earlier through publishState.
			timeout = new Runnable()
			{
				@Override public void run()
				{
					if (nextToken.equals(activeToken) && !renderReady && !closing)
						update(origin, "未收到主驾页面首帧，请先打开原车主驾地图显示", "frame_timeout");
				}
			};
			MAIN.postDelayed(timeout, 10000);
			// Also fires after 10 s and sends one launch snapshot, but only when no failure
			// diagnostic was reported for this launch.
			observation = new Runnable()
			{
				@Override public void run()
				{
					observation = null;
					if (nextToken.equals(activeToken) && !closing
						&& diagnosticEvents.isEmpty())
						reportProjection(origin, "launch_observation");
				}
			};
			MAIN.postDelayed(observation, 10000);
		}
		catch (RuntimeException error)
		{
			// Clearing the token makes any instance the system still creates finish in onCreate.
			// The timers were never posted because startActivity threw first.
			activeToken = "";
			renderReady = false;
			update(origin, "屏幕启动被系统拒绝", "launch_denied");
		}
	}

	static void stopProjection(boolean returnHome, Activity source)
	{
		cancelTimeout();
		cancelObservation();
		// restoring is kept so that onDestroy can choose between its two final messages. closing
		// stops publishState from reporting while the instance finishes.
		restoring = returnHome;
		closing = true;
		renderReady = false;
		if (returnHome)
			ControlRuntime.get(source).resetDashboard();
		ClusterActivity running = active.get();
		if (running == null)
		{
			activeToken = "";
			closing = false;
			update(source, returnHome ? "未运行自定义仪表" : "主驾显示未运行", "not_running");
			return;
		}
		String nextToken = running.token;
		update(source, returnHome ? "正在退出自定义仪表" : "正在停止主驾显示", "stop_requested");
		running.finish();
		// If the same session still has a registered instance after 3.5 s, the stop is reported as
		// unconfirmed. onDestroy clears the token and so defuses this check.
		timeout = new Runnable()
		{
			@Override public void run()
			{
				if (nextToken.equals(activeToken) && active.get() != null)
					update(source, "退出未确认，请检查主驾屏", "stop_timeout");
			}
		};
		MAIN.postDelayed(timeout, 3500);
	}

	private static void cancelTimeout()
	{
		if (timeout != null)
		{
			MAIN.removeCallbacks(timeout);
			timeout = null;
		}
	}

	/**
	 * Falls back in order: decor view's display, then Activity.getDisplay on API 30 and later,
	 * then the window manager's default display; returns -1 only if all of these are null.
	 */
	static int actualDisplay(Activity activity)
	{
		Display display = activity.getWindow() == null
			? null
			: activity.getWindow().getDecorView().getDisplay();
		if (display != null)
			return display.getDisplayId();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
			&& activity.getDisplay() != null)
			return activity.getDisplay().getDisplayId();
		display = activity.getWindowManager().getDefaultDisplay();
		return display == null ? -1 : display.getDisplayId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The extras are read before super.onCreate, and the launch check below runs right after
		// it. A missing token becomes "" and a missing target becomes -1, and either one finishes
		// the activity.
		String requestedToken = getIntent().getStringExtra(TOKEN);
		token = requestedToken == null ? "" : requestedToken;
		target = getIntent().getIntExtra(TARGET, -1);
		super.onCreate(savedInstanceState);
		if (token.isEmpty() || !token.equals(activeToken) || target < 0)
		{
			finish();
			return;
		}
		// Registration as the active instance happens only after the token matches, so stale
		// launches never replace it.
		active = new WeakReference<>(this);
		displays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		if (displays != null)
			displays.registerDisplayListener(this, MAIN);
		configureClusterWindow();
		publishState("created");
	}

	/**
	 * Called again on resume and on focus gain to restore the immersive, transparent window flags.
	 */
	private void configureClusterWindow()
	{
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		View content = getWindow().getDecorView();
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	private void publishState(String source)
	{
		// Stale instances, stopping sessions and finishing activities publish nothing, so they
		// cannot overwrite the current session's status.
		if (!token.equals(activeToken) || closing || isFinishing())
			return;
		try
		{
			Map<String, Object> observed = new LinkedHashMap<>();
			View decorView = getWindow().getDecorView();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			KeyguardManager keyguard =
				(KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguard != null)
			{
				observed.put("keyguardLocked", keyguard.isKeyguardLocked());
				observed.put("deviceLocked", keyguard.isDeviceLocked());
			}
			observed.put("decorShown", decorView.isShown());
			observed.put("windowVisibility", decorView.getWindowVisibility());
			observed.put("windowWidth", decorView.getWidth());
			observed.put("windowHeight", decorView.getHeight());
			// Stored in thousandths, for example an alpha of 0.5 becomes 500.
			observed.put("windowAlphaMilli",
				Math.round(params.alpha * 1000f));
			// Masking widens the int flags to an unsigned long, so 0x80000000 reports as
			// 2147483648 and not as a negative number.
			observed.put("windowFlags", params.flags & 0xffff_ffffL);
			observed.put("renderer", "flutter_texture");
			windowObservation = Collections.unmodifiableMap(observed);
		}
		catch (RuntimeException ignored)
		{
			// The window observation is best-effort; state is published without it.
		}
		Display display = displays == null ? null : displays.getDisplay(target);
		displayValid = display != null && display.isValid();
		lastDisplayState = display == null ? Display.STATE_UNKNOWN : display.getState();
		lastActualDisplay = actualDisplay(this);
		renderReady = ProjectionRules.renderReady(true, rendered, started,
			displayValid, lastDisplayState, target, lastActualDisplay);
		// Once ready, the pending first-frame timeout is cancelled so it cannot report
		// frame_timeout later.
		if (renderReady)
			cancelTimeout();
		// A mismatch needs a known actual display; for target 2, actual 0 is a mismatch, and -1
		// (unknown) is not. A mismatch is reported and then the instance finishes.
		boolean mismatch = lastActualDisplay >= 0 && lastActualDisplay != target;
		String nextStatus = ProjectionRules.status(rendered, started, resumed,
			focused, displayValid, lastDisplayState, target, lastActualDisplay);
		update(this, nextStatus, mismatch ? "display_mismatch" : source);
		if (mismatch)
			finish();
	}

	@Override
	public void onFlutterUiDisplayed()
	{
		super.onFlutterUiDisplayed();
		rendered = true;
		publishState("first_frame");
	}

	@Override
	public void onFlutterUiNoLongerDisplayed()
	{
		super.onFlutterUiNoLongerDisplayed();
		rendered = false;
		publishState("frame_hidden");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		started = true;
		if (control != null)
			control.start();
		publishState("started");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		if (control != null)
			control.resume();
		configureClusterWindow();
		publishState("resumed");
	}

	@Override
	protected void onPause()
	{
		// The state is cleared and published before super.onPause, while the window can still be
		// queried.
		resumed = false;
		if (control != null)
			control.pause();
		publishState("paused");
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		started = false;
		if (control != null)
			control.stop();
		publishState("stopped");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		focused = hasFocus;
		if (control != null)
			control.focus(hasFocus);
		if (hasFocus)
			configureClusterWindow();
		publishState(hasFocus ? "focus_gained" : "focus_lost");
	}

	@Override
	public void onDisplayAdded(int displayId)
	{
		if (displayId == target)
			publishState("display_added");
	}

	@Override
	public void onDisplayChanged(int displayId)
	{
		if (displayId == target)
			publishState("display_changed");
	}

	@Override
	public void onDisplayRemoved(int displayId)
	{
		// A removed target display publishes its final state and ends the page.
		if (displayId == target)
		{
			publishState("display_removed");
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		publishState("configuration_changed");
	}

	@Override
	protected void onDestroy()
	{
		if (displays != null)
			displays.unregisterDisplayListener(this);
		if (active.get() == this)
			active = new WeakReference<>(null);
		// Only the current session's instance resets the shared state. A configuration-change
		// restart leaves it in place for the recreated instance.
		if (token.equals(activeToken) && !isChangingConfigurations())
		{
			cancelTimeout();
			cancelObservation();
			closing = false;
			activeToken = "";
			renderReady = false;
			update(this,
				restoring ? "自定义仪表已退出，请确认原车显示" : "主驾显示已停止",
				"destroyed");
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back runs the same stop as a return-home request, with this activity as the event
		// source.
		stopProjection(true, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (control != null)
			control.activityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (control != null)
			control.permissionResult(requestCode, grantResults);
	}

}
