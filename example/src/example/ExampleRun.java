package example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import app.oss.AliOssPlugin;
import app.store.StorePlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.firebaseadmob.FirebaseAdMobPlugin;
import media.util.MediaUtilPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the Flutter engine under Robolectric. It attaches the four plugins to an
 * activity as the engine does, sends the calls listed in the file named by -Dcalls (one a line:
 * channel, method, arguments as JSON; or "view", a view type, an id and its arguments as JSON),
 * and prints each reply and each call the plugins send back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        FlutterEngine engine = start(activity);
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", line.startsWith("view") ? 4 : 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("view")) {
                View view = engine.platformViewRegistry.create(parts[1], activity, Integer.parseInt(parts[2]),
                        toJava(new JSONTokener(parts[3]).nextValue())).getView();
                screen.addView(view);
                settle(2000);
                System.out.println("view " + parts[1] + " " + parts[2]);
            } else {
                Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                System.out.println(parts[0] + " " + parts[1] + " -> " + await(engine.call(parts[0], parts[1], arguments)));
                settle(500);
            }
            // An activity a plugin started comes up, as Android would bring it.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                settle(500);
                System.out.println("  started: " + started.getComponent().getClassName());
            }
            for (; shown < engine.events.size(); shown++) {
                System.out.println("  event: " + engine.events.get(shown));
            }
        }
    }

    /** Attaches each plugin the way the engine does. */
    public static FlutterEngine start(Activity activity) {
        FlutterEngine engine = new FlutterEngine(activity);
        engine.attach(new AliOssPlugin(), activity);
        engine.attach(new MediaUtilPlugin(), activity);
        engine.attach(new FirebaseAdMobPlugin(), activity);
        StorePlugin.register(engine.registrar());
        return engine;
    }

    /** Lets the main looper and background work run until the reply comes, 60 s at most. */
    public static FlutterEngine.Reply await(FlutterEngine.Reply reply) throws InterruptedException {
        for (int i = 0; i < 6000 && !reply.done; i++) {
            settle(10);
        }
        return reply;
    }

    /** Lets the main looper and background work run for a while. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** JSON as the engine's codec hands it over: maps, lists, strings, numbers, booleans. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
