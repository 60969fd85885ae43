/*
 * Drives two emulated phones, Alice and Bob, through the WordWar screens with the Phone helper:
 * each step presses a command or enters text, then polls until the expected text appears. Most
 * tests build on shared steps that must run in order: started brings a phone to Configuration,
 * search lists each phone on the other, invite opens a game, and play picks both words. Expected
 * screen text is compared against Phone.screen, which joins each item's label and text line by
 * line. The last test talks to Alice's phone over a raw stream connection instead of a second
 * phone.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Each part of the game as users play it on two phones (Alice and Bob), then the rules that it rests on.
 */
public class WordWarGUITest {

    /**
     * Each test sets these itself; off handles whichever are still null.
     */
    Phone alice, bob;

    @BeforeClass
    public static void air() throws Exception {
        // Runs once for the class, because every Phone's Bluetooth device lives on the one
        // in-process emulator server it starts.
        Phone.air();
    }

    @After
    public void off() throws Exception {
        // Turning both phones off after every test keeps their Bluetooth devices out of later
        // tests' searches.
        for (Phone phone : new Phone[] {alice, bob})
            if (phone != null)
                phone.off();
    }

    /** Both phones from the About screen to each other's name in the search result. */
    void meet() throws Exception {
        alice = started("Alice");
        bob = started("Bob");
        search();
    }

    /** Continue on both configuration screens, and each phone lists the other. */
    void search() throws Exception {
        alice.press("Continue");
        alice.shows("Searching Player");
        bob.press("Continue");
        alice.shows("Searching Result", "Bob");
        bob.shows("Searching Result", "Alice");
    }

    /**
     * Leaves the phone on Configuration with the name filled in but not yet advertised; Continue,
     * in search, starts the search.
     */
    Phone started(String name) throws Exception {
        Phone phone = new Phone(true);
        phone.shows("About WordWar");
        phone.press("Continue");
        phone.shows("Configuration");
        phone.enter("Player name", name);
        return phone;
    }

    /** Alice invites Bob, Bob accepts. */
    void invite() throws Exception {
        alice.press("Invite");
        bob.shows("Game invitation from Alice. Accept?");
        bob.press("OK");
        alice.shows("Input chanllenge word");
        bob.shows("Input chanllenge word");
    }

    /** A round in which Alice guesses Bob's word and Bob guesses Alice's. */
    void play(String alicesWord, String bobsWord) throws Exception {
        pick(alice, alicesWord);
        alice.shows("Please wait for you oppenent to select challenge word");
        pick(bob, bobsWord);
        alice.shows("Your guess");
        bob.shows("Your guess");
    }

    void pick(Phone phone, String word) throws Exception {
        phone.enter("Input chanllenge word", word);
        phone.press("OK");
    }

    void guess(Phone phone, String guess) throws Exception {
        phone.enter("Your guess", guess);
        phone.press("Send");
    }

    /**
     * Matches the two lines that Phone.screen renders for the status items, for example
     * status("---", 6) gives "Word status: ---\nRemaining attempts: 6".
     */
    static String status(String word, int attempts) {
        return "Word status: " + word + "\nRemaining attempts: " + attempts;
    }

    /** Exit, and the MIDlet ends. */
    static void exit(Phone phone) throws Exception {
        phone.press("Exit");
        // Polls for at most 500 × 20 ms, 10 s, because the MIDlet's context goes away only after
        // the exit has been handled on the event thread.
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(phone.gui) != null; i++)
            Thread.sleep(20);
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(phone.gui));
    }

    @Test
    public void aboutHelpAndExit() throws Exception {
        alice = new Phone(true);
        alice.shows("About WordWar", "peer-to-peer word guessing game");
        alice.press("Help");
        alice.shows("Information", "WordWar is based on Hangman");
        alice.press("Continue");
        alice.shows("About WordWar");
        exit(alice);
    }

    @Test
    public void configurationStartsWithBluetoothNameAndAdvertisesTheEditedOne() throws Exception {
        alice = new Phone(true);
        final String[] bluetoothName = new String[1];
        alice.act(new Runnable() {
            public void run() {
                try {
                    bluetoothName[0] = LocalDevice.getLocalDevice().getFriendlyName();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        alice.press("Continue");
        alice.shows("Configuration");
        // The name field is the form's last item, so the screen text ends with its label and the
        // device's own name.
        assertTrue(alice.screen().endsWith("Player name: " + bluetoothName[0]));
        alice.enter("Player name", "Alice");
        alice.press("Continue");
        alice.shows("Searching Player");
        // Bob's search must find the edited "Alice", not the Bluetooth name read above.
        bob = started("Bob");
        bob.press("Continue");
        bob.shows("Searching Result", "Alice");
    }

    @Test
    public void searchRunsTheGaugeListsPlayersAndCancels() throws Exception {
        alice = started("Alice");
        alice.press("Continue");
        alice.shows("Searching Player");
        // The gauge is the first item on the Searching Player form; the reference is kept so its
        // value can be read once the search is over.
        Gauge gauge = (Gauge) ((Form) alice.display.getCurrent()).get(0);
        assertEquals(25000, gauge.getMaxValue());
        // The search takes longer than the default 10 s wait, so this wait is raised to 30 s.
        alice.shows(30000, "Searching Result");
        assertTrue("the gauge ran", gauge.getValue() > 20000);
        // Only the title, so the result list is empty.
        assertEquals("nobody found", "Searching Result", alice.screen());
        alice.press("Invite");
        alice.settle();
        assertEquals("Invite with nobody selected does nothing", "Searching Result", alice.screen());

        bob = started("Bob");
        bob.press("Continue");
        bob.shows("Searching Player");
        alice.press("Search Again");
        alice.shows("Searching Result", "Bob");
        alice.press("Cancel");
        alice.shows("Configuration");
        bob.press("Cancel");
        bob.shows("Configuration");
    }

    @Test
    public void invitationIsRefusedThenAccepted() throws Exception {
        meet();
        alice.press("Invite");
        bob.shows("Game invitation from Alice. Accept?");
        // settle returning true proves Alice's event thread is not blocked while it waits for
        // Bob's answer.
        assertTrue("Alice's phone takes keys while Bob decides", alice.settle());
        bob.press("Cancel");
        alice.shows("Invitation rejected");
        bob.shows("Searching Result", "Alice");
        alice.press("Continue");
        alice.shows("Searching Result", "Bob");
        invite();
    }

    @Test
    public void challengeWordMustBeInTheDictionaryAndFirstPickerWaits() throws Exception {
        meet();
        invite();
        pick(alice, "zzqx");
        alice.shows("Your challenge word is not in dictionary, please choose another one.");
        // Bob's word arrives while Alice reads that
        pick(bob, "level");
        bob.shows("Please wait for you oppenent to select challenge word");
        assertNull("the waiting player cannot leave", Phone.command(bob.display.getCurrent(), "Continue"));
        // The pause gives Bob's word time to reach Alice's phone while her dictionary error is
        // still showing.
        Thread.sleep(500);
        alice.press("Continue");
        alice.shows("Input chanllenge word");
        pick(alice, "garden");
        // Alice guesses Bob's five-letter "level" with 10 attempts, and Bob guesses her six-letter
        // "garden" with 12; these counts, and 6 for "cat" below, are twice the word's length.
        alice.shows(status("-----", 10), "Bob\n" + status("------", 12));
        bob.shows(status("------", 12), "Alice\n" + status("-----", 10));

        // both pick at once: Bob's word arrives before Alice's phone has shown her the wait
        guess(alice, "level");
        alice.shows("You win!");
        alice.press("Restart");
        alice.shows("Input chanllenge word");
        bob.shows("Input chanllenge word");
        pick(alice, "garden");
        // Holding Alice's event thread until Bob already shows his guess screen, and half a second
        // longer, keeps the events that follow her OK queued while Bob's word reaches her phone.
        alice.act(new Runnable() {
            public void run() {
                try {
                    bob.shows("Your guess");
                    Thread.sleep(500);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        pick(bob, "level");
        alice.shows(status("-----", 10), "Bob\n" + status("------", 12));
    }

    @Test
    public void guessesShowOnBothPhonesAndMissesCostAnAttempt() throws Exception {
        meet();
        invite();
        play("garden", "level");
        guess(bob, "a");
        bob.shows(status("-a----", 12));
        alice.shows("Bob\n" + status("-a----", 12));
        // typed on the keys once the other player's guess has arrived
        alice.settle();
        // type goes through the key input method, unlike enter, which sets the field's text
        // directly.
        alice.type("e");
        alice.press("Send");
        alice.shows(status("-e-e-", 10));
        bob.shows("Alice\n" + status("-e-e-", 10));
        guess(bob, "z");
        // Bob's miss with "z" costs him one attempt, 12 to 11.
        alice.shows("Bob\n" + status("-a----", 11));
        // A whole wrong word costs one attempt as well, 10 to 9, and reveals nothing.
        guess(alice, "lever");
        bob.shows("Alice\n" + status("-e-e-", 9));
        alice.shows(status("-e-e-", 9));

        // both keep guessing at once: each phone's guesses and its replies share one stream
        for (int i = 0; i < 50; i++) {
            guess(alice, "e");
            guess(bob, "a");
        }
        guess(alice, "v");
        guess(bob, "r");
        alice.shows(status("-eve-", 9), "Bob\n" + status("-ar---", 11));
        bob.shows(status("-ar---", 11), "Alice\n" + status("-eve-", 9));
    }

    @Test
    public void roundEndsInWinOrLossAndRestartKeepsTheScore() throws Exception {
        meet();
        invite();
        play("dog", "cat");
        guess(alice, "cat");
        alice.shows("You win! The original word is: cat\nTotal score   1 : 0");
        bob.shows("You lose! The original word is: dog\nTotal score   0 : 1");

        alice.press("Restart");
        alice.shows("Input chanllenge word");
        bob.shows("Input chanllenge word");
        play("dog", "cat");
        // "cat" starts with 6 attempts; five misses bring it down to 1, and the sixth miss below
        // loses the round.
        for (int attempts = 5; attempts > 0; attempts--) {
            guess(alice, "x");
            alice.shows(status("---", attempts));
        }
        guess(alice, "x");
        alice.shows("You lose! The original word is: cat\nTotal score   1 : 1");
        bob.shows("You win! The original word is: dog\nTotal score   1 : 1");
    }

    @Test
    public void quitShowsTheScoreAndExitReturnsToConfiguration() throws Exception {
        meet();
        invite();
        play("dog", "cat");
        // Exit in the middle of a round ends it for both phones with an unchanged score.
        alice.press("Exit");
        alice.shows("Result\nTotal score   0 : 0");
        bob.shows("Result\nTotal score   0 : 0");
        alice.press("Exit");
        alice.shows("Configuration");
        bob.press("Exit");
        bob.shows("Configuration");

        // Exit on a round's result takes both phones back to configuration
        search();
        invite();
        play("dog", "cat");
        guess(alice, "cat");
        alice.shows("You win!");
        bob.shows("You lose!");
        bob.press("Exit");
        alice.shows("Configuration");
        bob.shows("Configuration");
        // From Configuration, Exit ends the MIDlet itself.
        exit(bob);
    }

    @Test
    public void bluetoothFailureShowsTheError() throws Exception {
        // With no radio, starting the MIDlet fails and its error screen names the exception.
        alice = new Phone(false);
        alice.shows("Error", "javax.bluetooth.BluetoothStateException");
        exit(alice);
    }

    @Test
    public void startWithLengthOutOfRangeEndsTheSession() throws Exception {
        alice = started("Alice");
        alice.press("Continue");
        alice.shows("Searching Player");
        final boolean[] ended = new boolean[1];
        final CountDownLatch picked = new CountDownLatch(1);
        // A third device on its own emulated stack speaks the game's stream protocol directly,
        // with no GUI.
        Thread mallory = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    String url = null;
                    // The service may not be found at once, so the lookup is tried up to 10 times;
                    // url stays null if every try fails.
                    for (int i = 0; url == null && i < 10; i++)
                        url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                                .selectService(WordWarGUI.WORDWAR_SERVER_UUID, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    StreamConnection conn = (StreamConnection) Connector.open(url);
                    DataOutputStream out = conn.openDataOutputStream();
                    DataInputStream in = conn.openDataInputStream();
                    out.writeUTF("Mallory");
                    out.flush();
                    // Blocks until Alice presses OK on the invitation below, and asserts the
                    // answer is an acceptance.
                    assertTrue(in.readBoolean());
                    // Waits until Alice's phone shows the challenge word screen, so the start
                    // message arrives during word picking.
                    picked.await(10, TimeUnit.SECONDS);
                    out.writeUTF(GameCommunicator.START_MESSAGE);
                    // 65536 is the length the test expects Alice's phone to reject by ending the
                    // session.
                    out.writeInt(65536);
                    out.flush();
                    // The end of the stream or an IOException both count as Alice's phone having
                    // closed the connection.
                    try {
                        ended[0] = in.read() == -1;
                    } catch (IOException closed) {
                        ended[0] = true;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // Shutting down this stack keeps the device out of later tests' searches.
                    BlueCoveImpl.shutdownThreadBluetoothStack();
                }
            }
        });
        alice.shows("Game invitation from Mallory. Accept?");
        alice.press("OK");
        alice.shows("Input chanllenge word");
        picked.countDown();
        // Bounded to 10 s, so a hang fails the assertion instead of blocking the run.
        mallory.join(10000);
        assertTrue("the connection is closed", ended[0]);
        // Ending the session takes Alice to the Result screen with no points scored.
        alice.shows("Result\nTotal score   0 : 0");
    }
}
