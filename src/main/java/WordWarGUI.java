/*
 * Runs a two-player Bluetooth word-guessing game as a MIDlet, moving the user through a chain of
 * LCDUI screens: about, name entry, search, player list, invitation, challenge word, guessing and
 * result. commandAction sends each command to a handler chosen by the screen that raised it. The
 * BTServer, BTClient and GameCommunicator threads call the package-private process and notify
 * methods, which update labels and switch screens. Both players share one StreamConnection and its
 * data streams, held in fields. closeConnection and the two cancel methods tear these down, and
 * processException calls all three.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as the command listener of every screen, so all user commands, whichever screen
 * raised them, arrive at the single commandAction.
 */
public class WordWarGUI extends MIDlet implements CommandListener {
    
    private static final String ABOUT_INFO =
        "WordWar is a peer-to-peer word guessing game, running via Bluetooth. Developed by Alex Brown, Chris Lane and Dana Park.";
    private static final String HELP_INFO =
        "WordWar is based on Hangman. The word to guess is represented by a row of dashes, giving the number of letters. If the guessing player suggests a letter which occurs in the word, it will appear in all its correct positions. The game is over when:\n" +
        "(1)The guessing player completes the word, or guesses the whole word correctly (The guessing player wins).\n" +
        "(2)The guessing player fails too many times (The guessing player loses).";
    
    // parameters for game setting
    private static final int WORD_NUM = 25143;
    /**
     * Used in milliseconds as the total length of a search and also as the maximum of the search
     * progress gauge.
     */
    private static final int BLUETOOTH_SEARCHING_TIMEOUT = 25 * 1000;
    
    // service UUID for WordWar game
    static final UUID WORDWAR_SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302011", false);
    // attribute ID for player name SDAP
    static final int PLAYER_NAME_ATTRIBUTE_ID = 0x4321;
    
    /**
     * Obtained in startApp; every screen switch goes through it, including those made from
     * listener threads.
     */
    private Display display;
    
    
    private Form errorForm;
    private Form aboutForm;
    private Form inviteForm;
    private Form configForm;
    private Form gameForm1;
    private Form gameForm2;
    private Form infoForm;
    private Form resultForm;
    private Form searchingForm;
    private List playerList;
    
    /**
     * Handlers compare commands by identity, so each screen must carry these same instances.
     */
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private Command helpCommand;
    private Command continueCommand = new Command("Continue", Command.SCREEN, 0);
    private Command inviteCommand = new Command("Invite", Command.SCREEN, 0);
    private Command cancelCommand;
    private Command searchCommand = new Command("Search Again", Command.SCREEN, 0);
    private Command okCommand;
    private Command sendCommand;
    private Command restartCommand;
    
    // String items
    private TextField nameTxf;
    private TextField wordTxf;
    private TextField guessTxf;
    private StringItem opponentStatusLabel;
    private StringItem selfStatusLabel;
    private StringItem opponentAttemptLabel;
    private StringItem selfAttemptLabel;
    
    private StringItem inviteStr;
    private StringItem infoStr;
    private StringItem resultStr;
    
    private Gauge searchingGauge;
    
    private LocalDevice btDevice;
    private StreamConnection conn;
    private DataInputStream input;
    private DataOutputStream output;
    
    private Hashtable playerTable;      // player name -> ServiceRecord
    /**
     * Filled by the background thread that loadWords starts. Slots not yet filled stay null, and
     * checkWord counts them as non-matches because equals returns false for null.
     */
    private String[] words;
    private String opponentName;
    
    private BTServer server;            // active BlueTooth server
    /**
     * Read by the search timer thread's loop while the UI thread may clear or replace it, hence
     * volatile.
     */
    private volatile BTClient client;   // active BlueTooth client
    
    /**
     * Created anew by startGame for each connection. The notify methods and initialGameGUI read
     * its statuses, so they rely on a game having started.
     */
    private GameCommunicator communicator;
    private boolean waitingForOpponent;     // own challenge word sent, the opponent's not yet
    
    /**
     * Screen that any command on infoForm leads to; set by showInformation.
     */
    private Displayable nextDisplay;
    
    public WordWarGUI() {
        
        cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        okCommand = new Command("OK", Command.OK, 0);
        restartCommand = new Command("Restart", Command.OK, 0);
        sendCommand = new Command("Send", Command.SCREEN, 0);
        helpCommand = new Command("Help", Command.SCREEN, 0);
        
        errorForm = new Form("Error");
        // Placeholder item whose label processException overwrites through get(0).
        errorForm.append("");
        errorForm.setCommandListener(this);
        errorForm.addCommand(exitCommand);
        
        aboutForm = new Form("About WordWar");
        aboutForm.append(new StringItem(null, ABOUT_INFO));
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(helpCommand);
        aboutForm.addCommand(exitCommand);
        aboutForm.addCommand(continueCommand);
        
        inviteForm = new Form("Invitation");
        inviteStr = new StringItem(null, "");
        inviteForm.append(inviteStr);
        inviteForm.setCommandListener(this);
        inviteForm.addCommand(okCommand);
        inviteForm.addCommand(cancelCommand);
        
        infoForm = new Form("Information");
        infoStr = new StringItem(null, "");
        infoForm.append(infoStr);
        infoForm.setCommandListener(this);
        infoForm.addCommand(continueCommand);
        
        resultForm = new Form("Result");
        resultStr = new StringItem(null, "");
        resultForm.append(resultStr);
        resultForm.setCommandListener(this);
        resultForm.addCommand(exitCommand);
        resultForm.addCommand(restartCommand);
        
        configForm = new Form("Configuration");
        nameTxf = new TextField("Player name: ", "", 32, TextField.ANY);
        configForm.append(nameTxf);
        configForm.setCommandListener(this);
        configForm.addCommand(exitCommand);
        configForm.addCommand(continueCommand);
        
        // Names are appended in discovery order, and invite reads the selected name back to look
        // up its service records in playerTable.
        playerList = new List("Searching Result", List.EXCLUSIVE, new String[0], null);
        playerList.addCommand(inviteCommand);
        playerList.addCommand(searchCommand);
        playerList.addCommand(cancelCommand);
        playerList.setCommandListener(this);
        
        searchingForm = new Form("Searching Player");
        searchingForm.addCommand(cancelCommand);
        searchingForm.setCommandListener(this);
        
        // Reused for every round to enter the challenge word; the guessing screen gameForm2 is
        // rebuilt per game by initialGameGUI.
        gameForm1 = new Form("");
        wordTxf = new TextField("Input chanllenge word for your opponent: ", "", 22, TextField.ANY);
        gameForm1.append(wordTxf);
        gameForm1.addCommand(okCommand);
        gameForm1.setCommandListener(this);
        
        playerTable = new Hashtable();
        
        // load word dictionary
        loadWords();
    }
    
    
    public void startApp() {
        
        display = Display.getDisplay(this);
        try {
            // On failure the error screen is shown and the method returns, so the about screen
            // never appears.
            btDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
            processException(ex);
            return;
        }
        // aboutForm is null once the user has left it; a resumed MIDlet keeps its name and screen
        if (aboutForm != null) {
            nameTxf.setString(btDevice.getFriendlyName());
            display.setCurrent(aboutForm);
        }
    }
    
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Identity dispatch: after aboutForm is cleared and gameForm2 is replaced, only current
     * instances match, and commands from any other screen are ignored.
     */
    public void commandAction(Command cmd, Displayable dis) {
        if (dis == aboutForm) {
            handleAboutCommand(cmd);
        } else if (dis == configForm) {
            handleConfigCommand(cmd);
        } else if (dis == playerList) {
            handleListCommand(cmd);
        } else if (dis == searchingForm) {
            handleSearchCommand(cmd);
        } else if (dis == inviteForm) {
            handleInviteCommand(cmd);
        } else if (dis == gameForm1) {
            handleGameCommand1(cmd);
        } else if (dis == gameForm2) {
            handleGameCommand2(cmd);
        } else if (dis == resultForm) {
            handleResultCommand(cmd);
        } else if (dis == infoForm) {
            handleInfoCommand(cmd);
        } else if (dis == errorForm) {
            handleErrorCommand(cmd);
        }
    }
    
    // called from listener threads to return player name
    String getPlayerName() {
        // Returns the field's current text, which startApp initialises to the device's friendly
        // name.
        return nameTxf.getString();
    }
    
    // called from listener threads to process invitation
    void processInvitation(StreamConnection conn) {
        // These fields are shared with invite's outgoing connection, so closeConnection and
        // startGame act on whichever connection was stored last.
        this.conn = conn;
        try {
            input = conn.openDataInputStream();
            output = conn.openDataOutputStream();
            // The first message on an incoming connection is the inviter's name, which invite
            // writes with writeUTF.
            opponentName = input.readUTF();
            inviteStr.setText("Game invitation from " + opponentName + ". Accept?");
        } catch (IOException ex) {
            processException(ex);
            return;
        }
        display.setCurrent(inviteForm);
    }
    
    // called from listener threads to process exception
    void processException(Exception ex) {
        // Tears down the server, the client and the connection as well, so the error screen, which
        // offers only Exit, is a dead end.
        errorForm.get(0).setLabel(ex.toString());
        display.setCurrent(errorForm);
        cancelBluetoothServer();
        cancelBluetoothClient();
        closeConnection();
    }
    
    // called from BTClient object to add new player to GUI list component
    void processNewPlayer(String playerName, ServiceRecord[] servRecord) {
        // Players are keyed by name, so a second device reporting the same name is ignored.
        if (playerTable.containsKey(playerName)) {
            return;
        }
        playerTable.put(playerName, servRecord);
        playerList.append(playerName, null);
        // Switches to the list on the first result even while the search runs.
        // notifySearchComplete then leaves the screen alone, because searchingForm is no longer
        // current.
        display.setCurrent(playerList);
    }
    
    // called from listener threads to notify game end
    void notifyEnd(boolean winFlag, String originalWord) {
        String resultString;
        if (winFlag) {
            resultString = "You win!";
        } else {
            resultString = "You lose!";
        }
        // Scores are shown as own total first, then the opponent's, for example "Total score 3 :
        // 1".
        resultStr.setText(resultString + " The original word is: " + originalWord + 
                "\nTotal score   " + communicator.getSelfStatus().totalScore + " : " + communicator.getOpponetStatus().totalScore);
        display.setCurrent(resultForm);
    }
    
    // called from listener threads to notify opponent action
    void notifyOpponentUpdate() {
        opponentStatusLabel.setText(communicator.getOpponetStatus().guessWord.toString());
        opponentAttemptLabel.setText(communicator.getOpponetStatus().remainingAttempts + "");
        // An opponent move also pulls this side back to the game screen from any other screen it
        // is on.
        if (display.getCurrent() != gameForm2)
            display.setCurrent(gameForm2);
    }
    
    // called from listener threads to notify quit notice
    void notifyQuit() {
        // If the result form is already showing, the game had ended and the user goes straight to
        // configuration. Otherwise the final totals are shown, and Exit there leads to
        // configuration once the communicator has stopped.
        if (display.getCurrent() == resultForm) {
            display.setCurrent(configForm);
        } else {
            resultStr.setText("Total score   " + communicator.getSelfStatus().totalScore + " : " + communicator.getOpponetStatus().totalScore);
            display.setCurrent(resultForm);
        }
        closeConnection();
        cancelBluetoothServer();
    }
    
    // called from listener threads to notify restart message
    void notifyRestart() {
        display.setCurrent(gameForm1);
    }
    
    // called from listener threads to notify opponent ready for game
    synchronized void notifyOpponentReady() {
        // This reacts only while this side waits with its own word sent. If the opponent finishes
        // first, handleGameCommand1 builds the form itself.
        if (waitingForOpponent) {
            // The flag is cleared first, so a later call does nothing. Re-adding continueCommand
            // restores the command that handleGameCommand1 removed from the info form while
            // waiting.
            waitingForOpponent = false;
            initialGameGUI();
            display.setCurrent(gameForm2);
            infoForm.addCommand(continueCommand);
        }
    }
    
    // called to notify the end of searching process
    void notifySearchComplete() {
        // Only leaves the searching screen. If a player was found or the user cancelled, the
        // current screen is kept.
        if (display.getCurrent() == searchingForm)
            display.setCurrent(playerList);
    }
    
    // called from GameCommunicator to confirm that the guess message are sent
    void notifySelfUpdate() {
        // Mirrors notifyOpponentUpdate for this side's own labels.
        selfStatusLabel.setText(communicator.getSelfStatus().guessWord.toString());
        selfAttemptLabel.setText(communicator.getSelfStatus().remainingAttempts + "");
        if (display.getCurrent() != gameForm2)
            display.setCurrent(gameForm2);
    }
    
    // close opened BlueTooth Client
    private void cancelBluetoothClient() {
        // Nulling the field after destroy makes repeated calls harmless and lets the search timer
        // thread see that its search ended.
        if (client != null) {
            client.destroy();
            client = null;
        }
    }
    
    // close opened Bluetooth server
    private void cancelBluetoothServer() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }
    
    // check whether word is in dictionary
    private boolean checkWord(String word) {
        // Exact, case-sensitive linear match. A word not in the list is compared against every one
        // of the WORD_NUM slots.
        for (int i = 0; i < words.length; i++)
            if (word.equals(words[i])) {
                return true;
            }
        return false;
    }
    
    // close opened connection
    private void closeConnection() {
        // The fields keep their references after closing; the next connection overwrites them.
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (IOException ex) {
        }
    }
    
    // handle config form menu command
    private void handleConfigCommand(Command cmd) {
        if (cmd == exitCommand) {
            notifyDestroyed();
        } else if (cmd == continueCommand) {
            // Results of the previous round are dropped so the new search starts with an empty
            // list and table.
            playerTable.clear();
            for (int i = playerList.size() - 1; i >= 0; i--)
                playerList.delete(i);
            // startBluetoothServer creates a server only when none is active, so continuing again
            // after a cancel creates a fresh one.
            startBluetoothServer();
            startSearching();
        }
    }
    
    // handle about form menu command
    private void handleAboutCommand(Command cmd) {
        if (cmd == exitCommand) {
            notifyDestroyed();
        } else if (cmd == continueCommand) {
            // After this, commandAction's first branch compares against null, which no screen
            // matches.
            aboutForm = null;
            display.setCurrent(configForm);
        } else if (cmd == helpCommand) {
            showInformation(HELP_INFO, aboutForm);
        }
    }
    
    // handle error form menu command
    private void handleErrorCommand(Command cmd) {
        if (cmd == exitCommand) {
            notifyDestroyed();
        }
    }
    
    // handle game form (1st form) menu command
    private synchronized void handleGameCommand1(Command cmd) {
        if (cmd == okCommand) {
            // The word is sent only if it is in the dictionary; otherwise the user is returned to
            // gameForm1 through the info form.
            if (checkWord(wordTxf.getString())) {
                try {
                    // If sending fails, processException closes the connection and shows the error.
                    communicator.sendStartMessage(wordTxf.getString());
                } catch (IOException ex) {
                    processException(ex);
                    return;
                }
                // Opponent's word already received, so both words are known and play can begin at
                // once.
                if (communicator.isOpponentReady()) {
                    initialGameGUI();
                    display.setCurrent(gameForm2);
                } else {
                    // While waiting, the info form has no command, so the user cannot reach
                    // nextDisplay. notifyOpponentReady switches the screen itself.
                    waitingForOpponent = true;
                    infoForm.removeCommand(continueCommand);
                    showInformation("Please wait for you oppenent to select challenge word", gameForm2);
                }
            } else {
                showInformation("Your challenge word is not in dictionary, please choose another one.", gameForm1);
            }
        }
    }
    
    // handle game form (2nd form) menu command
    private void handleGameCommand2(Command cmd) {
        if (cmd == sendCommand) {
            try {
                communicator.sendMessage(guessTxf.getString());
                // The field is cleared only when sending did not throw.
                guessTxf.setString("");
            } catch (IOException ex) {
                processException(ex);
            }
        } else if (cmd == exitCommand) {
            try {
                // Quitting is only announced here; this handler does not change the screen itself.
                communicator.sendQuitMessage();
            } catch (IOException ex) {
                processException(ex);
            }
        }
    }
    
    // handle info form menu command
    private void handleInfoCommand(Command cmd) {
        // Every command on this form, whatever it is, leads to the screen stored by
        // showInformation.
        display.setCurrent(nextDisplay);
    }
    
    // handle invite form menu command
    private void handleInviteCommand(Command cmd) {
        if (cmd == cancelCommand) {
            // The false reply unblocks the inviter's readBoolean, which then shows "Invitation
            // rejected"; this side closes the connection and returns to its list.
            replyInvitation(false);
            closeConnection();
            opponentName = null;
            display.setCurrent(playerList);
        } else if (cmd == okCommand) {
            // Replying before startGame unblocks the inviter, so both sides build their
            // communicators on the same streams.
            replyInvitation(true);
            startGame();
            cancelBluetoothClient();
        }
    }
    
    // handle player list menu command
    private void handleListCommand(Command cmd) {
        if (cmd == cancelCommand) {
            // Stops accepting invitations and searching, and drops any connection before returning
            // to configuration.
            cancelBluetoothServer();
            cancelBluetoothClient();
            closeConnection();
            display.setCurrent(configForm);
        } else if (cmd == inviteCommand) {
            // With no player selected the command does nothing.
            if (playerList.getSelectedIndex() != -1)
                // invite waits for the invited side's answer, so it runs on its own thread
                new Thread(new Runnable() {
                    public void run() {
                        invite();
                    }
                }).start();
        } else if (cmd == searchCommand) {
           startSearching();
        }
    }
    
    // handle result form menu command
    private void handleResultCommand(Command cmd) {
        if (cmd == exitCommand) {
            // While the communicator still runs, the opponent is told about the quit; otherwise
            // the user goes straight back to configuration.
            if (communicator.isRunning()) {
                try {
                    communicator.sendQuitMessage();        
                } catch (IOException ex) {
                    processException(ex);
                }
            } else {
                display.setCurrent(configForm);
            }
        } else if (cmd == restartCommand) {
            try {
                // The other side receives this as notifyRestart and also returns to the
                // challenge-word form.
                communicator.sendRestartMessage();
            } catch (IOException ex) {
                processException(ex);
                return;
            }
            display.setCurrent(gameForm1);
        }
    }
    
    // handle searching form menu command
    private void handleSearchCommand(Command cmd) {
        if (cmd == cancelCommand) {
            cancelBluetoothServer();
            cancelBluetoothClient();
            closeConnection();
            display.setCurrent(configForm);
        }
    }
    
    // initial game form of GUI
    private void initialGameGUI() {
        // Rebuilt for each game from the communicator's current statuses. The labels are kept in
        // fields so the notify methods can update them.
        gameForm2 = new Form("");
        gameForm2.setTicker(new Ticker("Word     War"));
        guessTxf = new TextField("Your guess: ", "", 22, TextField.ANY);
        gameForm2.append(guessTxf);
        selfStatusLabel = new StringItem("Word status: ", communicator.getSelfStatus().guessWord.toString());
        gameForm2.append(selfStatusLabel);
        selfAttemptLabel = new StringItem("Remaining attempts: ", communicator.getSelfStatus().remainingAttempts + "");
        gameForm2.append(selfAttemptLabel);
        // The opponent's name labels the heading of the opponent's half of the screen.
        gameForm2.append(new StringItem(opponentName, ""));
        opponentStatusLabel = new StringItem("Word status: ", communicator.getOpponetStatus().guessWord.toString());
        gameForm2.append(opponentStatusLabel);
        opponentAttemptLabel = new StringItem("Remaining attempts: ", communicator.getOpponetStatus().remainingAttempts + "");
        gameForm2.append(opponentAttemptLabel);
        gameForm2.addCommand(exitCommand);
        gameForm2.addCommand(sendCommand);
        gameForm2.setCommandListener(this);
    }
    
    // load game dictionary
    private void loadWords() {
        // The array exists before the thread starts, so checkWord can run during loading and sees
        // null in the slots not yet filled.
        words = new String[WORD_NUM];
        final InputStream in = getClass().getResourceAsStream("/words.txt");
        new Thread(new Runnable(){ 
            public void run() {
                int c;
                int i = 0, j = 0;
                byte[] buffer = new byte[22];
                try {
                    // Bytes collect in buffer until a '\r'. skip(1) then drops the following byte,
                    // such as the '\n' of a CRLF ending. For "cat\r\n", "cat" goes into the next
                    // slot and i restarts at 0.
                    while ((c = in.read()) != -1) {
                        if (c == '\r') {
                            in.skip(1);
                            words[j++] = new String(buffer, 0, i);
                            i = 0;
                        } else {
                            buffer[i++] = (byte)c;
                        }
                    }
                } catch (IOException ex) {
                    processException(ex);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }).start();
    }
    
    // send invitation result to BlueTooth Server
    private void replyInvitation(boolean accept) {
        // This is the invited side's half of the handshake, answering the boolean that invite
        // waits for.
        try {
            output.writeBoolean(accept);
            output.flush();
        } catch (IOException ex) {
            processException(ex);
        }
    }
    
    // send invitation request to BlueTooth Server
    private void invite() {
        // find selected player in list
        opponentName = playerList.getString(playerList.getSelectedIndex());
        ServiceRecord[] servRecord = (ServiceRecord[])playerTable.get(opponentName);
        // First record's URL with security 0, which is ServiceRecord.NOAUTHENTICATE_NOENCRYPT, and
        // false, so the master role is not required.
        String url = servRecord[0].getConnectionURL(0, false);
        try {
            // Opening and the handshake block, which is why this runs on the thread started in
            // handleListCommand.
            conn = (StreamConnection)Connector.open(url);
            input = conn.openDataInputStream();
            output = conn.openDataOutputStream();
            // This side's name, which the invited side reads in processInvitation.
            output.writeUTF(nameTxf.getString());
            output.flush();
            // This blocks until the invited side answers with OK or Cancel.
            boolean accept = input.readBoolean();
            if (accept) {
                // startGame runs first so the communicator exists; then invitations and the search
                // are stopped.
                startGame();
                cancelBluetoothServer();
                cancelBluetoothClient();
            } else {
                opponentName = null;
                closeConnection();
                // The connection is already closed, so continuing from the info form returns to
                // the list for another choice.
                showInformation("Invitation rejected", playerList);
            }
        } catch (IOException ex) {
            processException(ex);
        }
    }
    
    // show information form
    private void showInformation(String info, Displayable dis) {
        // The info form's command later leads to dis, through handleInfoCommand.
        infoStr.setText(info);
        nextDisplay = dis;
        display.setCurrent(infoForm);
    }
    
    // start BlueTooth client thread to search BlueTooth server
    private void startBluetoothClient(final Gauge processGauge) {
        // a search started again from the player list replaces the one still running
        cancelBluetoothClient();
        client = new BTClient(this, btDevice);
        // The captured reference lets the thread tell its own search from a newer one, by
        // identity.
        final BTClient searchClient = client;
        new Thread(new Runnable() {
            public void run() {
                int intervals = 10;
                // ten intervals for finding searching server thread
                try {
                    // The loop stops early once client is no longer this search's, which happens
                    // when a search is cancelled, started again or an error occurs. It relies on
                    // cancelBluetoothClient clearing the field.
                    for (int i = 0; client == searchClient && i < intervals; i++) {
                        // With 10 intervals each step adds 2500 to the gauge, giving 0, 2500 up to
                        // 22500 of the 25000 maximum. Each sleep is 2500 ms, so a full search
                        // lasts about 25 s.
                        processGauge.setValue(i * BLUETOOTH_SEARCHING_TIMEOUT / intervals);
                        Thread.sleep(BLUETOOTH_SEARCHING_TIMEOUT/intervals);
                    }
                } catch (InterruptedException ex) {
                    processException(ex);
                } finally {
                    // a newer search is left to its own thread
                    if (client == searchClient) {
                        cancelBluetoothClient();
                        notifySearchComplete();
                    }
                }
            }
        }).start();
    }
    
    // start BlueTooth server thread to accept invitation
    private void startBluetoothServer() {
        // new bluetooth server thread
        if (server == null) {
            // Only one server exists at a time; cancelBluetoothServer clears the field so a later
            // call creates a new one.
            server = new BTServer(this, btDevice);
        }
    }

    // initial and start communication thread to control game 
    private void startGame() {
        try {
            // Hides this device from other players' searches during the game.
            btDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException ex) {
            processException(ex);
        }
        // Clears a flag left over from an earlier game, so a stale value cannot make
        // notifyOpponentReady rebuild the screen unasked.
        waitingForOpponent = false;
        // Takes over the streams stored by invite or processInvitation, whichever side this is.
        communicator = new GameCommunicator(this, input, output);
        // show challenge word form
        display.setCurrent(gameForm1);
    }
    
    // start BlueTooth searching process
    private void startSearching() {
        // Items are removed from the end, so removing one does not shift the indices still to
        // visit.
        for (int i = searchingForm.size() - 1; i >= 0; i--)
            searchingForm.delete(i);
        // A non-interactive gauge from 0 up to the timeout, advanced by the thread that
        // startBluetoothClient starts.
        searchingGauge = new Gauge(null, false, BLUETOOTH_SEARCHING_TIMEOUT, 0);
        searchingForm.append(searchingGauge);
        display.setCurrent(searchingForm);
        startBluetoothClient(searchingGauge);
    }
}
