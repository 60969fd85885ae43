import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs one game session over a stream pair: a receive thread reads the opponent's messages while
 * the GUI thread sends. Each message starts with a UTF string; START is followed by an int length,
 * WIN and LOSE by the sender's word, and a guess reply by an int of remaining attempts.
 */
public class GameCommunicator implements Runnable
{

    //the palce holder is used for holding place in guessWord which is not guessed
    final static char PLACE_HOLDER = '-';
    final static String START_MESSAGE = "!START!";
    final static String QUIT_MESSAGE = "!QUIT!";
    final static String WIN_MESSAGE = "!WIN!";
    final static String LOSE_MESSAGE = "!LOSE!";
    final static String RESTART_MESSAGE = "!RESTART!";
    private DataInputStream input;
    private DataOutputStream output;
    private WordWarGUI gui;
    private GameStatus selfStatus;
    private GameStatus opponetStatus;
    /**
     * Written by the sending thread and read by the receive thread, hence volatile.
     */
    private volatile boolean runningFlag;
    private volatile boolean suspendFlag;
    private boolean opponentReady;
    //the original word to be guessed
    private String originalWord;

    public GameCommunicator( WordWarGUI gui, DataInputStream input, DataOutputStream output )
    {
        this.gui = gui;
        this.input = input;
        this.output = output;
        runningFlag = true;
        suspendFlag = false;
        opponentReady = false;
        selfStatus = new GameStatus();
        opponetStatus = new GameStatus();
        //start receving messages
        new Thread( this ).start();
    }

    public void run()
    {
        try
        {
            while( runningFlag )
            {
                String inputStr = input.readUTF();
                if( inputStr.equals( START_MESSAGE ) )
                {
                    //if message is start message
                    selfStatus.initial( readWordLength() );
                    opponentReady = true;
                    gui.notifyOpponentReady();
                }
                else
                {
                    // QUIT is echoed only when the peer started the quit; echoing clears
                    // runningFlag so the loop stops. If this side started it, the flag is already
                    // false and the peer's echo just ends the loop.
                    if( inputStr.equals( QUIT_MESSAGE ) )
                    {
                        //message is quit
                        if( runningFlag )
                        {
                            sendQuitMessage();
                        }
                    }
                    else
                    {
                        // WIN means this side guessed the opponent's word. The side that ends
                        // first sets suspendFlag before sending, so each side replies at most once
                        // and the exchange stops after two messages.
                        if( inputStr.equals( WIN_MESSAGE ) )
                        {
                            //message is win
                            if( !suspendFlag )
                            {
                                suspendFlag = true;
                                //reply that opponent loses
                                sendEndMessage( false, originalWord );
                            }
                            selfStatus.totalScore++;
                            gui.notifyEnd( true, input.readUTF() );
                        }
                        else
                        {
                            // Mirrors the WIN case: this side ran out of attempts on the
                            // opponent's word.
                            if( inputStr.equals( LOSE_MESSAGE ) )
                            {
                                //message is lose
                                if( !suspendFlag )
                                {
                                    suspendFlag = true;
                                    //reply that opponent wins
                                    sendEndMessage( true, originalWord );
                                }
                                opponetStatus.totalScore++;
                                gui.notifyEnd( false, input.readUTF() );
                            }
                            else
                            {
                                if( inputStr.equals( RESTART_MESSAGE ) )
                                {
                                    //message is restart
                                    prepareRestart();
                                    gui.notifyRestart();
                                }
                                else
                                {
                                    //without "-" the message is a guess, otherwise it is the reply to a guess
                                    if( inputStr.indexOf( PLACE_HOLDER ) == -1 )
                                    {
                                        handleGuess( inputStr );
                                    }
                                    else
                                    {
                                        // A completed word is sent as WIN rather than as a reply,
                                        // so a reply always still holds a placeholder.
                                        handleGuessReply( inputStr, input.readInt() );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( IOException ex )
        {
            gui.processException( ex );
        }
        finally
        {
            // Runs on every exit, including a read failure or a closed stream. notifyQuit closes
            // the streams, so it waits until a message being sent has been flushed.
            synchronized( this )
            {
                gui.notifyQuit();
            }
        }
    }

    /**
     * Clears suspension so the next round's end can be answered, and waits for a fresh START.
     */
    private void prepareRestart()
    {
        opponentReady = false;
        suspendFlag = false;
    }

    //read the challenge word length; the word itself travels as UTF, so it never exceeds 65535 chars
    private int readWordLength() throws IOException
    {
        // An out-of-range length ends the session through the IOException path instead of reaching
        // GameStatus.initial.
        int wordLength = input.readInt();
        if( wordLength < 0 || wordLength > 65535 )
        {
            throw new IOException( "Invalid word length: " + wordLength );
        }
        return wordLength;
    }

    //send win or lose message to opponent, followed by the original word
    private synchronized void sendEndMessage( boolean isWon, String originalWord ) throws IOException
    {
        if( isWon )
        {
            output.writeUTF( WIN_MESSAGE );
        }
        else
        {
            output.writeUTF( LOSE_MESSAGE );
        }
        output.writeUTF( originalWord );
        output.flush();
    }

    //send start message, which is used for sending new challenge word
    synchronized void sendStartMessage( String challengeWord ) throws IOException
    {
        // Only the length goes to the opponent; the word itself is sent just with the end message.
        originalWord = challengeWord;
        //initial opponent status with challenge word' length
        opponetStatus.initial( challengeWord.length() );
        output.writeUTF( START_MESSAGE );
        output.writeInt( challengeWord.length() );
        output.flush();
    }

    void sendQuitMessage() throws IOException
    {
        // Cleared before sending so the receive loop does not echo the peer's answering QUIT.
        runningFlag = false;
        sendMessage( QUIT_MESSAGE );
    }

    void sendRestartMessage() throws IOException
    {
        prepareRestart();
        sendMessage( RESTART_MESSAGE );
    }

    synchronized void sendMessage( String messageStr ) throws IOException
    {
        output.writeUTF( messageStr );
        output.flush();
    }

    boolean isOpponentReady()
    {
        return opponentReady;
    }

    public boolean isRunning()
    {
        return runningFlag;
    }

    GameStatus getOpponetStatus()
    {
        return opponetStatus;
    }

    GameStatus getSelfStatus()
    {
        return selfStatus;
    }

    //handle the guess from opponent
    private void handleGuess( String guessStr ) throws IOException
    {
        // Length 1 is a letter guess; anything else is a whole-word guess.
        if( guessStr.length() == 1 )
        {
            char guessChar = guessStr.charAt( 0 );
            //find every char in original word which is equals  guess char
            if( originalWord.indexOf( guessChar ) != -1 )
            {
                //there is such guess char in original word, so modify guessword status
                for( int i = 0; ( i = originalWord.indexOf( guessChar, i ) ) != -1; i++ )
                {
                    // Marks every occurrence: for "level" and 'e', positions 1 and 3 give "-e-e-".
                    // guessWord must be as long as originalWord, which sendStartMessage ensures.
                    opponetStatus.guessWord.setCharAt( i, guessChar );
                }
            }
            else
            {
                //there is no such guess char in original word, modify opponent' remaining attempts
                opponetStatus.remainingAttempts--;
            }
        }
        else
        {
            //opponent guessed a word
            if( originalWord.equals( guessStr ) )
            {
                //guessword is used for rendering the interface, hence change it
                opponetStatus.guessWord = new StringBuffer( guessStr );
            }
            else
            {
                //opponent guessed word is wrong
                opponetStatus.remainingAttempts--;
            }
        }

        //if opponent guessed the word
        if( originalWord.equals( opponetStatus.guessWord.toString() ) )
        {
            //win, game suspended
            suspendFlag = true;

            // The win check comes first; a correct guess never costs an attempt.
            sendEndMessage( true, originalWord );
        }
        else
        {
            //if opponent runs out of remaining attempts
            if( opponetStatus.remainingAttempts <= 0 )
            {
                //lose, game suspended
                suspendFlag = true;
                sendEndMessage( false, originalWord );
            }
            else
            {
                //the game continues, return opponent guessword and remaining attempts; held
                //together so that a guess sent meanwhile is not written between them
                synchronized( this )
                {
                    output.writeUTF( opponetStatus.guessWord.toString() );
                    output.writeInt( opponetStatus.remainingAttempts );
                    output.flush();
                }
            }
        }
        // The GUI is refreshed on every guess, including the one that ends the round.
        gui.notifyOpponentUpdate();
    }

    private void handleGuessReply( String replyStr, int replyAttempts ) throws IOException
    {
        // The opponent holds the word, so its reply replaces this side's status wholesale.
        selfStatus.guessWord = new StringBuffer( replyStr );
        selfStatus.remainingAttempts = replyAttempts;
        gui.notifySelfUpdate();
    }
}
