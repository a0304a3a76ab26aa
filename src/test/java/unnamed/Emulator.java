package unnamed;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the test and the game's classes are loaded by the
 * emulator's MIDlet class loader, as the phone loads them, so their resources are found.
 */
public final class Emulator extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;

    public Emulator(Class<?> test) throws Exception {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (loader == null) {
            String path = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/classes").getAbsolutePath();
            Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath", path, Host.class.getName()});
            while ((loader = (ClassLoader) System.getProperties().get(Host.class.getName())) == null) {
                Thread.sleep(10);
            }
            // the annotations JUnit looks for must be its own classes
            for (String name : new String[] {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
                    "org.junit.runner.RunWith"}) {
                ((MIDletClassLoader) loader).disableClassPreporcessing(name);
            }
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
