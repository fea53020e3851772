/*
 * Drives the app from a JSON calls file. Each entry is either handed to Host as a device action or
 * sent as a control-channel call, and a call's arguments may refer back to earlier answers.
 * Entries run strictly in file order. The map of last successful answers is the only state carried
 * between entries, so a reference resolves only to a call that appears earlier in the file.
 */
package cc.pelvizo.carstudio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: mvn -q test -Dtest=ExampleHost -Dcalls=/abs/calls.json [-Ddata=/abs/dir] runs the app
 * on a calls file, with the resource server on the data directory (example/data by default), and
 * prints one JSON line per answer and per event.
 */
@RunWith(CarRunner.class)
public class ExampleHost {
  @Test
  @SuppressWarnings("unchecked")
  public void run() throws Exception {
    JSONArray calls = new JSONArray(new String(
        Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
    // Keyed by method name: a later ok answer to the same method replaces the earlier one, and an
    // error leaves the previous entry in place.
    Map<String, Object> answered = new HashMap<>();
    try (Host host = new Host(System.out, new File(System.getProperty("data", "example/data")).getAbsoluteFile())) {
      for (int index = 0; index < calls.length(); index++) {
        Map<String, Object> entry = (Map<String, Object>) ControlRuntime.json(calls.getJSONObject(index));
        if (entry.containsKey("host")) {
          host.hand(entry);
        } else {
          Object args = entry.get("args");
          Map<String, Object> values = args instanceof Map ? (Map<String, Object>) args : new java.util.LinkedHashMap<>();
          // "@method/key/..." stands for a value in the last ok answer to method: a map key or a list index.
          for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!(value.getValue() instanceof String) || !((String) value.getValue()).startsWith("@")) continue;
            String[] path = ((String) value.getValue()).substring(1).split("/");
            Object found = answered.get(path[0]);
            // For "@listPackages/items/0/id" the walk starts at the answer to listPackages, takes
            // its "items" key, then index 0 of that list, then that element's "id" key.
            for (int step = 1; step < path.length; step++) {
              found = found instanceof List ? ((List<Object>) found).get(Integer.parseInt(path[step]))
                  : ((Map<String, Object>) found).get(path[step]);
            }
            value.setValue(found);
          }
          // How the host answers a prompt or a picker travels with the call.
          if (entry.containsKey("deny")) values.put("deny", entry.get("deny"));
          if (entry.containsKey("pick")) values.put("pick", entry.get("pick"));
          Host.Answer answer = host.call((String) entry.get("method"), values);
          if (answer.error == null) answered.put(answer.method, answer.ok);
        }
      }
    }
  }
}
