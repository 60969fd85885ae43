import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One phone for the tests: a WordWarGUI on MicroEmulator's headless device with a Bluetooth device
 * of its own on BlueCove's emulator. Its user acts on the phone's event thread, as the runtime's
 * own key and command events do.
 */
class Phone {

    WordWarGUI gui;
    Display display;
    /**
     * This phone's Bluetooth stack id, or null when it has no radio. Every action and off() put it
     * back on the thread they run on.
     */
    Object stack;
    MIDletContext context;
    /**
     * Written on the event thread and read by the test thread in shows(). Only the last failure is
     * kept.
     */
    volatile Throwable failure;

    /**
     * Starts BlueCove's in-process emulator server. Each phone's threads, the ones that the MIDlet
     * starts too, use that phone's Bluetooth device, as they would in a JVM of its own.
     */
    static void air() throws Exception {
        // Brings up MicroEmulator's headless device first, since Display and the input method used
        // below come from it.
        Headless.main(new String[0]);
        // The emulator reads this property when it starts, so it is set before the server starts.
        System.setProperty("bluecove.emulator.properties", Phone.class.getResource("/bluecove.emulator.properties").getPath());
        EmulatorTestsHelper.startInProcessServer();
        // Each thread gets its own stack id, which lets several phones share one JVM.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        // BlueCove keeps the per-thread stack id in a plain ThreadLocal. Swapping in an
        // InheritableThreadLocal passes a phone's stack to every thread that its threads start.
        Field stacks = BlueCoveImpl.class.getDeclaredField("threadStack");
        stacks.setAccessible(true);
        Field local = stacks.getType().getDeclaredField("threadLocal");
        local.setAccessible(true);
        local.set(stacks.get(null), new InheritableThreadLocal());
    }

    /** Starts the MIDlet as the runtime does; withBluetooth false leaves the phone with no radio. */
    Phone(boolean withBluetooth) throws Exception {
        // Runs on the phone's own thread, so the MIDlet context and stack are in place before
        // WordWarGUI is built and started.
        Runnable start = new Runnable() {
            public void run() {
                context = new MIDletContext();
                MIDletBridge.setThreadMIDletContext(context);
                try {
                    // With no radio this throws and stack stays null, which later makes off() skip
                    // the Bluetooth shutdown.
                    stack = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception noRadio) {
                }
                gui = new WordWarGUI();
                gui.startApp();
            }
        };
        // runNewEmulatorStack hands back a thread it has already started, so only the plain thread
        // needs start().
        Thread thread = withBluetooth ? EmulatorTestsHelper.runNewEmulatorStack(start) : new Thread(start);
        if (!withBluetooth)
            thread.start();
        // Waiting for the thread means gui is set before Display.getDisplay uses it.
        thread.join();
        display = Display.getDisplay(gui);
    }

    /** Runs the action on the phone's event thread; a failure there fails the test. */
    void act(final Runnable action) {
        // callSerially runs actions in the order they are sent, mixed in with the runtime's own
        // events.
        display.callSerially(new Runnable() {
            public void run() {
                // The thread may last have run for another phone, so this phone's stack and
                // context are set again on every action.
                BlueCoveImpl.setThreadBluetoothStackID(stack);
                MIDletBridge.setThreadMIDletContext(context);
                try {
                    action.run();
                } catch (Throwable t) {
                    failure = t;
                }
            }
        });
    }

    /** Waits until the phone's event thread has handled everything sent to it so far; false if it is still busy after 10 s. */
    boolean settle() throws Exception {
        // The latch can only count down after every earlier action has run, because actions run in
        // order.
        final CountDownLatch done = new CountDownLatch(1);
        act(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        return done.await(10, TimeUnit.SECONDS);
    }

    void press(final String label) {
        act(new Runnable() {
            public void run() {
                // The screen and command are looked up when the action runs, not when it is sent.
                // A press queued behind a screen change therefore acts on the new screen.
                Displayable screen = display.getCurrent();
                Command command = command(screen, label);
                // This error is only recorded in failure; it reaches the test at the next shows().
                if (command == null)
                    throw new AssertionError("no command " + label + " on " + screen.getTitle());
                // Calls the MIDlet's handler directly, as the runtime does for a command key.
                gui.commandAction(command, screen);
            }
        });
    }

    /** Puts text into the screen's text field whose label starts with the given words. */
    void enter(final String label, final String text) {
        act(new Runnable() {
            public void run() {
                // Throws if the current screen is not a Form, which is recorded as a failure.
                // Every text field whose label matches gets the text.
                Form form = (Form) display.getCurrent();
                for (int i = 0; i < form.size(); i++)
                    if (form.get(i) instanceof TextField && form.get(i).getLabel().startsWith(label))
                        ((TextField) form.get(i)).setString(text);
            }
        });
    }

    /** Types on the phone's keys. */
    void type(final String text) {
        act(new Runnable() {
            public void run() {
                J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                // The phones share one input method here: it goes back to this phone's focused
                // text field, as on a phone of its own.
                Form form = (Form) display.getCurrent();
                // hasFocus and setFocus are package-private, so they go through call().
                for (int i = 0; i < form.size(); i++)
                    if (form.get(i) instanceof TextField && (Boolean) call(form.get(i), "hasFocus"))
                        call(form.get(i), "setFocus", Boolean.TRUE);
                // A character that no button makes in lowercase ABC mode is skipped. Each button
                // that makes it gets a press and a release.
                for (int i = 0; i < text.length(); i++)
                    for (Object button : DeviceFactory.getDevice().getButtons())
                        if (((J2SEButton) button).isChar(text.charAt(i), InputMethod.INPUT_ABC_LOWER)) {
                            keys.buttonPressed((J2SEButton) button, text.charAt(i));
                            keys.buttonReleased((J2SEButton) button, text.charAt(i));
                        }
            }
        });
    }

    /** What the current screen shows: title, then each item's label and text, or each list entry. */
    String screen() {
        Displayable current = display.getCurrent();
        if (current == null)
            return "";
        // A null title reads as empty, so the result always starts with the title line.
        StringBuffer shown = new StringBuffer(current.getTitle() == null ? "" : current.getTitle());
        if (current instanceof List) {
            List list = (List) current;
            for (int i = 0; i < list.size(); i++)
                shown.append('\n').append(list.getString(i));
        } else if (current instanceof Form) {
            Form form = (Form) current;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // Label and text are joined with no separator, e.g. "Player name: " and "Alice"
                // give "Player name: Alice".
                shown.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem)
                    shown.append(((StringItem) item).getText());
                if (item instanceof TextField)
                    shown.append(((TextField) item).getString());
            }
        }
        return shown.toString();
    }

    /** Waits until the screen shows all the given texts. */
    void shows(String... texts) throws Exception {
        shows(10000, texts);
    }

    void shows(long timeout, String... texts) throws Exception {
        // Polls every 20 ms until the deadline.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            // A failure on the event thread is reported at once instead of waiting out the
            // timeout.
            if (failure != null)
                throw new AssertionError("the phone failed", failure);
            String shown = screen();
            boolean all = true;
            for (String text : texts)
                all &= shown.contains(text);
            if (all)
                return;
            if (System.currentTimeMillis() > end)
                fail("expected " + java.util.Arrays.toString(texts) + " on the screen, but it shows:\n" + shown);
            Thread.sleep(20);
        }
    }

    /** Ends the phone's session, as any failure does, and its Bluetooth device, so that later tests do not find it. */
    void off() throws Exception {
        // A non-null context means the MIDlet is still running. settle() lets that end before its
        // Bluetooth stack goes away.
        if (MIDletBridge.getMIDletContext(gui) != null) {
            act(new Runnable() {
                public void run() {
                    gui.processException(new IOException("phone off"));
                }
            });
            settle();
        }
        if (stack == null)
            return;
        // Shutdown acts on the calling thread's stack. A thread of its own takes this phone's
        // stack without changing the test thread's.
        Thread off = new Thread() {
            public void run() {
                BlueCoveImpl.setThreadBluetoothStackID(stack);
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
        };
        off.start();
        off.join();
    }

    /** Calls a method that the runtime keeps to its own package. */
    static Object call(Object target, String name, Object... args) {
        // Matches by name and argument count only, searching the class before its superclasses.
        // Errors from the call come back wrapped in RuntimeException.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        throw new AssertionError("no method " + name);
    }

    static Command command(Displayable screen, String label) {
        // getCommands is package-private and returns a Vector. The result is null when no command
        // has the label.
        for (Object command : (Vector) call(screen, "getCommands"))
            if (((Command) command).getLabel().equals(label))
                return (Command) command;
        return null;
    }
}
