/*
 * Hosts the app under Robolectric for the example runs. The constructor starts the car-side
 * services and the resource server, gives the installed package a signing certificate, sets up
 * MainActivity and subscribes to its event channel. Calls go out over the control channel and are
 * completed by stepping the host repeatedly. Each step advances the main looper and drives started
 * services, the diagnostic upload job and the cluster projection. It also answers whatever
 * activity the app launched for a result. The answers map set by the latest call decides how
 * prompts and pickers are answered in later steps, and every event arrives through success.
 */
package cc.pelvizo.carstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import car.CarFtpServer;
import car.CarService;
import car.ClusterModule;
import com.patac.launcher.PatacLauncher;
import com.patac.service.PatacService;
import server.ResourceServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The example host: runs the real app under Robolectric, starts the stand-ins of the car, and
 * plays the Dart side's and the device's part. A permission prompt is granted (or denied when the
 * call asks), a document picker is answered with the file the call names, and installs from this
 * app are allowed on the unknown-sources page.
 */
public class Host implements EventChannel.EventSink, AutoCloseable {
  static final String CONTROL = "cc.pelvizo.carstudio/control";
  static final String EVENTS = "cc.pelvizo.carstudio/events";
  /** The resource server's key: the token a calls file saves with saveServer. */
  static final String KEY = "carstudio-example-key";

  public final Application app = RuntimeEnvironment.getApplication();
  public final File car;
  public final CarFtpServer ftp;
  public final PatacService theme;
  public final ClusterModule cluster;
  public final PatacLauncher launcher;
  public final ResourceServer server;
  public final CarService vehicle;
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /**
   * A copy-on-write list, so readers can iterate it while success appends; nothing is ever removed
   * from it.
   */
  public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
  /** The dashboard on the driver display while Android would keep it. */
  public ActivityController<ClusterActivity> projection;
  /** The desktop-cards service while Android would keep it running. */
  public ServiceController<DesktopCardsService> cards;
  /**
   * The job service running a diagnostic upload, with uploadJob the JobInfo it was started for;
   * upload is null between runs.
   */
  private ServiceController<DiagnosticUploadJobService> upload;
  private JobInfo uploadJob;
  /**
   * backoffJob is the schedule that asked to be rescheduled; it is not started again before
   * backoffUntil, an uptime in milliseconds.
   */
  private JobInfo backoffJob;
  private long backoffUntil;
  /**
   * Wall-clock instant of the last step, from which step measures how far to move the looper's
   * clock.
   */
  private long stepped = System.nanoTime();
  private final BinaryMessenger messenger;
  private final PrintStream out;
  /** How the next prompt and picker are answered: "deny" and "pick" as in a calls file. */
  private Map<String, Object> answers = new LinkedHashMap<>();

  public Host(PrintStream out) throws Exception {
    this(out, Files.createTempDirectory("server").toFile());
  }

  /** Starts the stand-ins, the resource server on the given data directory, then the app. */
  public Host(PrintStream out, File data) throws Exception {
    this.out = out;
    server = new ResourceServer(KEY, data);
    car = Files.createTempDirectory("car").toFile();
    ftp = new CarFtpServer(car);
    theme = PatacService.install(app, car);
    cluster = new ClusterModule(car);
    launcher = PatacLauncher.install(app);
    vehicle = CarService.install();
    // The app reads the car's address from this preference, so its FTP sessions come to this
    // machine.
    app.getSharedPreferences("car-connection", 0).edit().putString("host", "127.0.0.1").commit();
    // The installed app is signed with the build's key (target/app-signing.p12).
    KeyStore signing = KeyStore.getInstance("PKCS12");
    // Requires the system property carstudio.appSigning. The certificate under the alias carstudio
    // becomes the installed package's signer, in the same form ShadowArchiveSigners gives an
    // archive signed with that key.
    try (InputStream input = new FileInputStream(System.getProperty("carstudio.appSigning"))) {
      signing.load(input, "carstudio".toCharArray());
    }
    ShadowArchiveSigners.signedBy(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()),
        signing.getCertificate("carstudio").getEncoded());
    // setup takes the activity through create, start and resume, and window focus is then given as
    // on a device.
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    activity = controller.get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    // Subscribes this host to the events channel, so each event the app sends reaches success.
    messenger.listen(EVENTS, null, this);
  }

  @Override
  public void success(Object event) {
    @SuppressWarnings("unchecked") Map<String, Object> value = (Map<String, Object>) event;
    events.add(value);
    // Printed as {"event": type, "data": data}; nothing is printed when out is null, though the
    // event is still kept.
    if (out != null) out.println(new JSONObject(ControlRuntime.map("event", value.get("type"), "data", value.get("data"))));
  }

  /** The answer to one call: ok, or an error code and message. */
  public static final class Answer implements MethodChannel.Result {
    public final String method;
    /**
     * Volatile, so that call's polling loop sees a result set by whichever thread delivers it.
     */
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
      // Fails with the error code and message when the answer is not a map, including after an
      // error, so the caller sees the reason instead of a ClassCastException.
      if (!(ok instanceof Map)) throw new AssertionError(method + ": " + error + " " + message);
      return (Map<String, Object>) ok;
    }
  }

  /**
   * pairs alternate key and value, as ControlRuntime.map takes them.
   */
  public Answer call(String method, Object... pairs) {
    return call(method, ControlRuntime.map(pairs));
  }

  /** Sends one call as Dart would and lets the app run until it answers. */
  public Answer call(String method, Map<String, Object> args) {
    // The full arguments, including deny and pick, stay here for step, which answers prompts and
    // pickers from them until the next call replaces them.
    answers = args;
    Map<String, Object> sent = new LinkedHashMap<>(args);
    // deny and pick are host instructions, not call arguments, so the app never sees them.
    sent.remove("deny");
    sent.remove("pick");
    Answer answer = new Answer(method);
    messenger.invokeMethod(CONTROL, method, sent, answer);
    // A call with no answer within three minutes of wall time fails the run instead of hanging it.
    long deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos();
    while (!answer.done) {
      if (System.nanoTime() > deadline) throw new AssertionError(method + " did not answer");
      step();
    }
    // Printed as {"call", "ok"} or {"call", "error", "message"}, one JSON line per call.
    if (out != null) {
      out.println(new JSONObject(answer.error == null ? ControlRuntime.map("call", method, "ok", answer.ok)
          : ControlRuntime.map("call", method, "error", answer.error, "message", answer.message)));
    }
    return answer;
  }

  /** Runs work on a worker thread, as the app's executors would, until it returns. */
  public <T> T offMain(Callable<T> work) throws Exception {
    // The worker runs freely while this thread keeps stepping, so work that waits on the main
    // looper can finish. An exception from work surfaces from get wrapped in an
    // ExecutionException.
    FutureTask<T> task = new FutureTask<>(work);
    new Thread(task, "host-worker").start();
    while (!task.isDone()) step();
    return task.get();
  }

  /** Lets ms pass, on the wall clock and on the looper's clock. */
  public void pass(long ms) {
    // Always steps at least once, so pass(0) still moves the looper on by at least one
    // millisecond.
    long end = System.nanoTime() + ms * 1_000_000L;
    do step(); while (System.nanoTime() < end);
  }

  private void step() {
    try {
      // The 5 ms sleep gives worker threads and sockets time between looper turns.
      Thread.sleep(5);
    } catch (InterruptedException error) {
      throw new AssertionError(error);
    }
    // The looper's clock moves on as the wall clock did since the last step.
    long now = System.nanoTime();
    // At least one millisecond per step, so delayed messages still come due when steps follow each
    // other closely; for example, 7 ms of wall time since the last step moves the looper 7 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(1_000_000L, now - stepped)));
    stepped = now;
    ShadowActivity shadow = shadowOf(activity);
    // A started service is created and given its start command; one that stopped itself is
    // destroyed.
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      if (started.getComponent() == null
          || !DesktopCardsService.class.getName().equals(started.getComponent().getClassName())) continue;
      // The service is created only on its first start. Later starts reuse the controller, and
      // each start command gets flags 0 and start id 1. Started intents for any other component
      // are drained and ignored.
      if (cards == null) cards = Robolectric.buildService(DesktopCardsService.class, started).create();
      cards.withIntent(started).startCommand(0, 1);
    }
    // A projection the app finished is torn down and forgotten, so a later start builds a fresh
    // one.
    if (projection != null && projection.get().isFinishing()) {
      projection.pause().stop().destroy();
      projection = null;
    }
    if (cards != null && shadowOf(cards.get()).isStoppedBySelf()) {
      cards.destroy();
      cards = null;
    }
    // A scheduled job runs once per schedule as soon as it is due (no constraint holds it), again
    // after its backoff when it asks to be rescheduled; a running job that is cancelled is stopped.
    List<JobInfo> pending = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    // A finished run that asked for a reschedule enters backoff and may not start again until its
    // initial backoff has passed on uptime. For example, a 30000 ms backoff at uptime 1000 holds
    // it until 31000.
    if (upload != null && shadowOf(upload.get()).getIsJobFinished()) {
      if (shadowOf(upload.get()).getIsRescheduleNeeded()) {
        backoffJob = uploadJob;
        backoffUntil = SystemClock.uptimeMillis() + uploadJob.getInitialBackoffMillis();
        uploadJob = null;
      }
      upload.destroy();
      upload = null;
    } else if (upload != null && pending.stream().noneMatch(job -> job == uploadJob)) {
      upload.get().onStopJob(parameters(uploadJob.getId()));
      upload.destroy();
      upload = null;
    }
    // Only one upload runs at a time. The job already run for this schedule, a job still in
    // backoff and jobs for other services are skipped.
    for (JobInfo job : pending) {
      if (upload != null || job == uploadJob || job == backoffJob && SystemClock.uptimeMillis() < backoffUntil
          || !DiagnosticUploadJobService.class.getName().equals(job.getService().getClassName())) continue;
      uploadJob = job;
      upload = Robolectric.buildService(DiagnosticUploadJobService.class).create();
      upload.get().onStartJob(parameters(job.getId()));
    }
    // Only one activity-for-result start is handled per step; the branches below choose the answer
    // by its target component or action.
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    if (picker != null && picker.intent.getComponent() != null
        && ClusterActivity.class.getName().equals(picker.intent.getComponent().getClassName())) {
      // The activity the app starts on another display is built with the launch options it
      // passed, so it lands on that display.
      if (projection != null) projection.pause().stop().destroy();
      // Any earlier projection is torn down first, so at most one cluster activity exists.
      projection = Robolectric.buildActivity(ClusterActivity.class, picker.intent, picker.options)
          .setup().windowFocusChanged(true);
    } else if (picker != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(picker.intent.getAction())) {
      // A permission prompt is granted, or denied when the call asks.
      String[] asked = picker.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      // Every permission in the prompt gets the same answer, and when denied nothing is granted on
      // the application either.
      boolean deny = Boolean.TRUE.equals(answers.get("deny"));
      if (!deny) shadowOf(app).grantPermissions(asked);
      int[] grants = new int[asked.length];
      Arrays.fill(grants, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
      shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    } else if (picker != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(picker.intent.getAction())) {
      // On the unknown-sources page the user allows installs from this app, unless the call denies.
      if (!Boolean.TRUE.equals(answers.get("deny"))) {
        // No result is delivered back to the activity for this page; only the package manager's
        // install setting changes.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      }
    } else if (picker != null && picker.requestCode >= 0) {
      // Any other request with a non-negative request code counts as a document picker. With no
      // pick the activity gets RESULT_CANCELED and no data; otherwise it gets RESULT_OK with a
      // file URI for the named path.
      Object pick = answers.get("pick");
      activity.onActivityResult(picker.requestCode, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          pick == null ? null : new Intent().setData(Uri.fromFile(new File(pick.toString()))));
    }
  }

  /** Job parameters as the system would pass them: the job id, nothing else. */
  static JobParameters parameters(int id) {
    try {
      Constructor<?> widest = null;
      // Takes the public constructor with the most parameters. The first int gets the job id,
      // every later int gets 0, booleans get false and object parameters stay null; for example,
      // (int, Object, boolean, int) receives (id, null, false, 0).
      for (Constructor<?> candidate : JobParameters.class.getConstructors()) {
        if (widest == null || candidate.getParameterCount() > widest.getParameterCount()) widest = candidate;
      }
      Class<?>[] types = widest.getParameterTypes();
      Object[] values = new Object[types.length];
      boolean first = true;
      for (int index = 0; index < types.length; index++) {
        if (types[index] == int.class) {
          values[index] = first ? id : 0;
          first = false;
        } else if (types[index] == boolean.class) {
          values[index] = false;
        }
      }
      return (JobParameters) widest.newInstance(values);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  /** A host entry of a calls file: {"host": "wait", "ms": N} or a device's part. */
  public void hand(Map<String, Object> entry) throws Exception {
    Object name = entry.get("host");
    // Waits ms milliseconds of wall time while stepping. Other names go to the car-side modules or
    // the helpers below, and an unknown name fails the run.
    if ("wait".equals(name)) pass(((Number) entry.get("ms")).longValue());
    else if ("cluster".equals(name)) cluster.hand(entry);
    else if ("phone".equals(name)) phone(new File((String) entry.get("file")));
    else if ("car".equals(name)) vehicle.hand(entry);
    else if ("location".equals(name)) location(((Number) entry.get("speedKph")).doubleValue());
    else if ("display".equals(name)) display(((Number) entry.get("width")).intValue(), ((Number) entry.get("height")).intValue());
    else throw new IllegalArgumentException("unknown host entry " + name);
  }

  /** A GPS fix with this speed, fresh and accurate, as the location service would deliver it. */
  public void location(double speedKph) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.23);
    fix.setLongitude(121.47);
    fix.setAccuracy(5);
    // Location speed is in metres per second, so km/h is divided by 3.6; for example, 72 km/h
    // becomes 20 m/s.
    fix.setSpeed((float) (speedKph / 3.6));
    fix.setSpeedAccuracyMetersPerSecond(0.5f);
    // Stamped with the current wall time and elapsed realtime, so the fix is as new as the moment
    // it is delivered.
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
  }

  /** A second display of this size (in pixels), which activities may be started on. */
  public void display(int width, int height) {
    // Robolectric builds the display from this qualifier string; for example, 1920 by 720 gives
    // "w1920dp-h720dp".
    ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp");
    // Also makes the package manager report support for activities on secondary displays.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS, true);
  }

  /** The phone's part: uploads a wallpaper zip with the last pairing code the server gave. */
  public void phone(File zip) throws Exception {
    // server.lastCode is read when the upload starts, so the code from the most recent pairing is
    // used; any status other than 200 fails the entry.
    HttpURLConnection connection = (HttpURLConnection) new URL(ResourceServer.BASE + "/upload?code=" + server.lastCode)
        .openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
      Files.copy(zip.toPath(), output);
    }
    if (connection.getResponseCode() != 200) throw new IOException("upload refused: " + connection.getResponseCode());
  }

  @Override
  public void close() throws Exception {
    // The activities are torn down before the car-side servers and the resource server close.
    if (projection != null) projection.pause().stop().destroy();
    controller.pause().stop().destroy();
    cluster.close();
    ftp.close();
    server.close();
  }
}
