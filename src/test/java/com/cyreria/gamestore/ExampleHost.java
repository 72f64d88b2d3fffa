package com.cyreria.gamestore;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import servers.GameStoreServer;

/**
 * The example MIDlet in MicroEmulator (headless), its JAD pointed at the stand-in servers on a free
 * loopback port. MicroEmulator loads the MIDlet and the SDK through its own class loader (that is what
 * finds the resource files), so GameStore.instance is reached by reflection.
 */
public class ExampleHost {

    public final GameStoreServer server;
    public final Object store;

    public ExampleHost() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = new GameStoreServer(0);
        String jad = new String(Files.readAllBytes(Paths.get("examples/gamestore.jad")), "UTF-8");
        final File file = File.createTempFile("gamestore", ".jad");
        file.deleteOnExit();
        // The copy points the JAD at that port. The temporary file is deleted when the JVM exits.
        Files.write(file.toPath(), jad.replace("127.0.0.1:8181", "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--propertiesjad", file.getPath(), "gamestore.GameStoreExample" });
            }
        };
        // A daemon thread, so the emulator does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // Polls up to 200 × 50 ms = 10 s for a current screen. If that time runs out it goes on
        // anyway.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null && ma.getDisplayAccess() != null && ma.getDisplayAccess().getCurrent() != null) {
                break;
            }
        }
        // Loaded through the MIDlet's class loader. The test's own GameStore class would be a
        // different class with its own instance.
        Class<?> gs = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("com.cyreria.gamestore.common.GameStore");
        store = gs.getField("instance").get(null);
    }

    public Object call(String method, Object... args) throws Throwable {
        return call(store, method, args);
    }

    public static Object call(Object target, String method, Object... args) throws Throwable {
        // Matches by name and argument count only, taking the first such method found.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                // a method handle: reflection's generated accessors don't load through the MIDlet's class loader
                MethodHandle h = MethodHandles.publicLookup().unreflect(m);
                // Static methods have no receiver, so only instance handles are bound to target.
                return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object field(Object target, String name) throws Exception {
        // Public fields only.
        Field f = target.getClass().getField(name);
        return f.get(target);
    }

    // the result of a module's operation, once it is no longer "in progress" (0)
    public int result(int module) throws Throwable {
        // Polls up to 100 × 100 ms = 10 s. It returns 0 if the operation is still in progress
        // after that.
        for (int i = 0; i < 100; i++) {
            int r = ((Integer) call("getOperationResult", module)).intValue();
            if (r != 0) {
                return r;
            }
            Thread.sleep(100);
        }
        return 0;
    }
}
