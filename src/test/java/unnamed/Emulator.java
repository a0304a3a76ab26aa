package unnamed;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the test and the game's classes are loaded by the
 * emulator's MIDlet class loader, as the phone loads them, so their resources are found.
 * Each test class gets its own emulator and class loader, so the game's static state starts afresh.
 */
public final class Emulator extends BlockJUnit4ClassRunner {
    public Emulator(Class<?> test) throws Exception {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        System.getProperties().remove(Host.class.getName());
        String path = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + new File("target/classes").getAbsolutePath();
        Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath", path, Host.class.getName()});
        MIDletClassLoader loader;
        while ((loader = (MIDletClassLoader) System.getProperties().get(Host.class.getName())) == null) {
            Thread.sleep(10);
        }
        // the annotations JUnit looks for must be its own classes
        for (String name : new String[] {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
                "org.junit.runner.RunWith"}) {
            loader.disableClassPreporcessing(name);
        }
        return loader.loadClass(test.getName());
    }

    /** The MIDlet the emulator starts: it only hands its class loader to the runner. */
    public static final class Host extends MIDlet {
        protected void startApp() {
            System.getProperties().put(Host.class.getName(), getClass().getClassLoader());
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
