/*
 * Drives the plugin's "ali_oss" method channel through a Robolectric activity and an in-process
 * engine, against a local OssServer on a free port that hosts one bucket named "bucket". Each put
 * writes seeded random bytes to a file in the activity cache, calls putObject with fixed
 * credentials, the key "dir/up load.bin" and task id 7, and blocks for the reply. The tests then
 * check the reply map, the bytes the server stored, the progress and completion events the engine
 * recorded, and whether a resumable record directory is in the cache.
 */
package app.oss;

import android.app.Activity;

import example.ExampleRun;
import io.flutter.embedding.engine.FlutterEngine;
import standin.OssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AliOssPluginTest {
    private Activity activity;
    private AliOssPlugin plugin;
    private FlutterEngine engine;
    private OssServer server;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity);
        plugin = new AliOssPlugin();
        engine.attach(plugin, activity);
        // Port 0 lets the server pick a free port, which endpoint then reads back.
        server = new OssServer(0, "bucket");
        endpoint = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Base arguments every call shares: endpoint, bucket and a nested credentials map with fixed
     * id, secret and token; callers add the method-specific keys.
     */
    private HashMap<String, Object> arguments(String endpoint, String bucket) {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("AccessKeyId", "id");
        credentials.put("AccessKeySecret", "secret");
        credentials.put("SecurityToken", "token");
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("endpoint", endpoint);
        arguments.put("bucket", bucket);
        arguments.put("credentials", credentials);
        return arguments;
    }

    /**
     * Blocks until doesObjectExist answers and returns the raw value, so tests compare it with a
     * Boolean.
     */
    private Object exists(String endpoint, String key) throws Exception {
        HashMap<String, Object> arguments = arguments(endpoint, "bucket");
        arguments.put("key", key);
        return ExampleRun.await(engine.call("ali_oss", "doesObjectExist", arguments)).value;
    }

    /**
     * Every put reuses the same cache file name, so each call overwrites the previous content. The
     * key holds a directory and a space, and taskId 7 is the value the replies must echo back.
     */
    private Map<?, ?> put(String endpoint, String bucket, byte[] content, boolean resumable, boolean check) throws Exception {
        File file = new File(activity.getCacheDir(), "upload.bin");
        Files.write(file.toPath(), content);
        HashMap<String, Object> arguments = arguments(endpoint, bucket);
        arguments.put("filekey", "dir/up load.bin");
        arguments.put("taskId", 7);
        arguments.put("filepath", file.getPath());
        arguments.put("isResumable", resumable);
        arguments.put("uploadCompleteCheck", check);
        return (Map<?, ?>) ExampleRun.await(engine.call("ali_oss", "putObject", arguments)).value;
    }

    /**
     * Counts are cumulative over all events recorded since setUp.
     */
    private long events(String method) {
        return engine.events.stream().filter(e -> e.call.method.equals(method)).count();
    }

    /**
     * Seeding Random with the size makes the content repeatable, so bytes(5000) gives the same
     * 5000 bytes on every run.
     */
    private byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void smallPutStoresTheFile() throws Exception {
        byte[] content = bytes(5000);
        Map<?, ?> reply = put(endpoint, "bucket", content, true, false);
        assertEquals(7, reply.get("taskId"));
        assertNotNull(reply.get("eTag"));
        assertNotNull(reply.get("requestId"));
        assertArrayEquals(content, server.getObject("bucket", "dir/up load.bin"));
        assertTrue(events("uploadProccess") > 0);
        assertEquals(1, events("completed"));
        // For this 5000-byte resumable put, no "oss_record" directory may exist afterwards, unlike
        // the large put below.
        assertFalse(new File(activity.getCacheDir(), "oss_record").exists());
    }

    @Test
    public void putEndingWhileTheActivityIsAwayIsStillAnswered() throws Exception {
        // Detaching as for a configuration change before the put checks that the reply and events
        // still reach the engine with no activity attached.
        plugin.onDetachedFromActivityForConfigChanges();
        Map<?, ?> reply = put(endpoint, "bucket", bytes(5000), false, false);
        assertNotNull(reply.get("eTag"));
        assertTrue(events("uploadProccess") > 0);
        assertEquals(1, events("completed"));
    }

    @Test
    public void largeResumablePutGoesUpInParts() throws Exception {
        // 250 KiB, against 5000 bytes above, is the size that makes the resumable upload go up in
        // parts and leave an "oss_record" directory.
        byte[] content = bytes(250 * 1024);
        Map<?, ?> reply = put(endpoint, "bucket", content, true, true);
        assertNotNull(reply.get("eTag"));
        assertNotNull(reply.get("requestId"));
        assertArrayEquals(content, server.getObject("bucket", "dir/up load.bin"));
        assertTrue(new File(activity.getCacheDir(), "oss_record").isDirectory());
        assertEquals(1, events("completed"));
        assertEquals(true, exists(endpoint, "dir/up load.bin"));
    }

    @Test
    public void existenceIsFalseForMissingObjectsAndNoServer() throws Exception {
        assertEquals(false, exists(endpoint, "missing"));
        // A key the server lacks and an endpoint with no listener both give false rather than an
        // error.
        assertEquals(false, exists(closedEndpoint(), "missing"));
    }

    @Test
    public void serviceErrorIsMinusTwo() throws Exception {
        // The server hosts only "bucket", so it answers this bucket with an error. The reply
        // carries -2, a message, a reason and the task id, and one completed event is still sent.
        Map<?, ?> reply = put(endpoint, "no-such-bucket", bytes(100), false, true);
        assertEquals(-2, reply.get("error"));
        assertNotNull(reply.get("msg"));
        assertNotNull(reply.get("reason"));
        assertEquals(7, reply.get("taskId"));
        assertEquals(1, events("completed"));
    }

    @Test
    public void noServerIsMinusOne() throws Exception {
        Map<?, ?> reply = put(closedEndpoint(), "bucket", bytes(100), false, false);
        assertEquals(-1, reply.get("error"));
        // With no server there is no response, so requestId is the empty string rather than
        // absent.
        assertEquals("", reply.get("requestId"));
    }

    /**
     * Binds a free port and closes the socket at once. The returned endpoint has no listener, so
     * connections to it are expected to fail.
     */
    private String closedEndpoint() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
