package cc.pelvizo.carstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import car.CarFtpServer;
import car.ClusterModule;
import com.patac.launcher.PatacLauncher;
import com.patac.service.PatacService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example host: runs the real app under Robolectric, starts the stand-ins of the car, and
 * plays the Dart side's and the device's part. A permission prompt is granted (or denied when the
 * call asks), a document picker is answered with the file the call names.
 */
public class Host implements EventChannel.EventSink, AutoCloseable {
  static final String CONTROL = "cc.pelvizo.carstudio/control";
  static final String EVENTS = "cc.pelvizo.carstudio/events";

  public final Application app = RuntimeEnvironment.getApplication();
  public final File car;
  public final CarFtpServer ftp;
  public final PatacService theme;
  public final ClusterModule cluster;
  public final PatacLauncher launcher;
  /** The desktop-cards service while Android would keep it running. */
  public ServiceController<DesktopCardsService> cards;
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
  private final BinaryMessenger messenger;
  private final PrintStream out;
  private ShadowActivity.PermissionsRequest prompt;
  /** How the next prompt and picker are answered: "deny" and "pick" as in a calls file. */
  private Map<String, Object> answers = new LinkedHashMap<>();

  public Host(PrintStream out) throws Exception {
    this.out = out;
    car = Files.createTempDirectory("car").toFile();
    ftp = new CarFtpServer(car);
    theme = PatacService.install(app, car);
    cluster = new ClusterModule(car);
    launcher = PatacLauncher.install(app);
    app.getSharedPreferences("car-connection", 0).edit().putString("host", "127.0.0.1").commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    activity = controller.get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    messenger.listen(EVENTS, null, this);
  }

  @Override
  public void success(Object event) {
    @SuppressWarnings("unchecked") Map<String, Object> value = (Map<String, Object>) event;
    events.add(value);
    if (out != null) out.println(new JSONObject(ControlRuntime.map("event", value.get("type"), "data", value.get("data"))));
  }

  /** The answer to one call: ok, or an error code and message. */
  public static final class Answer implements MethodChannel.Result {
    public final String method;
    public volatile boolean done;
    public Object ok;
    public String error;
    public String message;

    Answer(String method) {
      this.method = method;
    }

    @Override public void success(Object result) {
      ok = result;
      done = true;
    }

    @Override public void error(String code, String text, Object details) {
      error = code;
      message = text;
      done = true;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map() {
      if (!(ok instanceof Map)) throw new AssertionError(method + ": " + error + " " + message);
      return (Map<String, Object>) ok;
    }
  }

  public Answer call(String method, Object... pairs) {
    return call(method, ControlRuntime.map(pairs));
  }

  /** Sends one call as Dart would and lets the app run until it answers. */
  public Answer call(String method, Map<String, Object> args) {
    answers = args;
    Map<String, Object> sent = new LinkedHashMap<>(args);
    sent.remove("deny");
    sent.remove("pick");
    Answer answer = new Answer(method);
    messenger.invokeMethod(CONTROL, method, sent, answer);
    long deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos();
    while (!answer.done) {
      if (System.nanoTime() > deadline) throw new AssertionError(method + " did not answer");
      step();
    }
    if (out != null) {
      out.println(new JSONObject(answer.error == null ? ControlRuntime.map("call", method, "ok", answer.ok)
          : ControlRuntime.map("call", method, "error", answer.error, "message", answer.message)));
    }
    return answer;
  }

  /** Runs work on a worker thread, as the app's executors would, until it returns. */
  public <T> T offMain(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work);
    new Thread(task, "host-worker").start();
    while (!task.isDone()) step();
    return task.get();
  }

  /** Lets ms pass, on the wall clock and on the looper's clock. */
  public void pass(long ms) {
    long end = System.nanoTime() + ms * 1_000_000L;
    do step(); while (System.nanoTime() < end);
  }

  private void step() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException error) {
      throw new AssertionError(error);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    if (request != null && request != prompt) {
      prompt = request;
      boolean deny = Boolean.TRUE.equals(answers.get("deny"));
      if (!deny) shadowOf(app).grantPermissions(request.requestedPermissions);
      int[] grants = new int[request.requestedPermissions.length];
      java.util.Arrays.fill(grants, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }
    // A started service is created and given its start command; one that stopped itself is
    // destroyed.
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      if (started.getComponent() == null
          || !DesktopCardsService.class.getName().equals(started.getComponent().getClassName())) continue;
      if (cards == null) cards = Robolectric.buildService(DesktopCardsService.class, started).create();
      cards.withIntent(started).startCommand(0, 1);
    }
    if (cards != null && shadowOf(cards.get()).isStoppedBySelf()) {
      cards.destroy();
      cards = null;
    }
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    if (picker != null && picker.requestCode >= 0) {
      Object pick = answers.get("pick");
      activity.onActivityResult(picker.requestCode, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          pick == null ? null : new Intent().setData(Uri.fromFile(new File(pick.toString()))));
    }
  }

  /** A host entry of a calls file: {"host": "wait", "ms": N} or a device's part. */
  public void hand(Map<String, Object> entry) {
    Object name = entry.get("host");
    if ("wait".equals(name)) pass(((Number) entry.get("ms")).longValue());
    else if ("cluster".equals(name)) cluster.hand(entry);
    else throw new IllegalArgumentException("unknown host entry " + name);
  }

  @Override
  public void close() throws Exception {
    controller.pause().stop().destroy();
    cluster.close();
    ftp.close();
  }
}
