/*
 * Publishes a WordWar serial-port service on its own thread. It makes the device generally
 * discoverable, opens a btspp notifier under the shared server UUID and stores the player name in
 * the service record. It then accepts connections in a loop, passing each to
 * gui.processInvitation. destroy sets isClosed and closes the notifier, which fails the blocking
 * accept, so the loop sees the flag and ends before the join returns.
 */
import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BTServer implements Runnable
{

    private WordWarGUI gui;
    private LocalDevice btDevice;
    private StreamConnectionNotifier notifier;
    private StreamConnection conn;
    private ServiceRecord record;
    private volatile boolean isClosed;
    private Thread processThread;

    public BTServer(WordWarGUI gui, LocalDevice device)
    {
        this.gui = gui;
        btDevice = device;
        isClosed = false;
        processThread = new Thread( this );
        processThread.start();
    }

    public void run()
    {
        try
        {
            btDevice.setDiscoverable( DiscoveryAgent.GIAC );
            String url = new StringBuffer( "btspp://localhost:" )
                    .append( WordWarGUI.WORDWAR_SERVER_UUID.toString() )
                    .append( ";name=WordWar Service;authorize=false" ).toString();
            notifier = (StreamConnectionNotifier) Connector.open( url );
            record = btDevice.getRecord( notifier );
            // Set before the first acceptAndOpen, which is when the record is published, so
            // clients see the name their search asks for.
            record.setAttributeValue( WordWarGUI.PLAYER_NAME_ATTRIBUTE_ID, new DataElement( DataElement.STRING, gui.getPlayerName() ) );
        }
        catch( IOException ex )
        {
            gui.processException( ex );
            return;
        }

        // A failed accept is ignored and retried; only isClosed ends the loop.
        while( !isClosed )
            try
            {
                conn = notifier.acceptAndOpen();
                gui.processInvitation( conn );
            }
            catch( IOException e )
            {
            }
    }

    public void destroy()
    {
        // Set before closing so the loop exits once the pending accept fails.
        isClosed = true;

        // Null if destroy runs before the notifier opened or after opening failed.
        if( notifier != null )
            try
            {
                notifier.close();
            }
            catch( IOException e )
            {
            }

        //waiting the thread to dead
        try
        {
            processThread.join();
        }
        catch( InterruptedException e )
        {
        }
    }
}
