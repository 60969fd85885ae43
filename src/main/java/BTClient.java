/*
 * Runs a Bluetooth device inquiry on its own thread and collects each distinct remote device it
 * reports. When the inquiry completes, a service search starts on every collected device for
 * records holding both UUIDs in uuidSet, asking for the player-name attribute. Each batch of found
 * records goes to gui.processNewPlayer, along with the name read from the first record.
 * deviceCount tracks the phase: it is -1 while the inquiry runs, and afterwards the number of
 * searches still expected. destroy uses deviceCount to decide whether to cancel the inquiry or the
 * searches, then joins the thread.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class BTClient implements Runnable, DiscoveryListener
{

    private WordWarGUI gui;
    private LocalDevice btDevice;
    private DiscoveryAgent discoveryAgent;
    private Vector devices;
    private int[] searchIDs;
    private UUID[] uuidSet;
    private int[] attrSet;
    private int deviceCount;
    private Thread processThread;

    public BTClient(WordWarGUI wordWarGui, LocalDevice device)
    {
        gui = wordWarGui;
        btDevice = device;
        devices = new Vector();
        // A record must contain every UUID in this set to match, so only serial-port services that
        // also carry the WordWar server UUID are reported.
        uuidSet = new UUID[]
                {
                    new UUID( 0x1101 ),
                    WordWarGUI.WORDWAR_SERVER_UUID
                };
        attrSet = new int[]
                {
                    WordWarGUI.PLAYER_NAME_ATTRIBUTE_ID
                };
        // -1 tells destroy that the inquiry, not the service searches, is what must be cancelled.
        deviceCount = -1;
        // Taken here rather than in run, so destroy can cancel even before run has started.
        discoveryAgent = btDevice.getDiscoveryAgent();
        processThread = new Thread( this );
        processThread.start();
    }

    public void run()
    {
        try
        {
            discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this );
        }
        catch( BluetoothStateException ex )
        {
            gui.processException( ex );
        }
    }

    public void deviceDiscovered(RemoteDevice dev, DeviceClass cls)
    {
        // The same device can be reported more than once, so it is added only if absent, keeping
        // one service search per device.
        if( devices.indexOf( dev ) == -1 )
            devices.addElement( dev );
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
    {
        gui.processNewPlayer( (String) servRecord[0].getAttributeValue( WordWarGUI.PLAYER_NAME_ATTRIBUTE_ID ).getValue(), servRecord );
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        // Counts down once per finished search; at 0, destroy has nothing left to cancel.
        deviceCount--;
    }

    public void inquiryCompleted(int discType)
    {
        // With zero devices this becomes 0 and searchIDs is empty, so destroy cancels nothing.
        deviceCount = devices.size();
        searchIDs = new int[deviceCount];
        for( int i = 0; i < devices.size(); i++ )
        {
            RemoteDevice rd = (RemoteDevice) devices.elementAt( i );
            try
            {
                searchIDs[i] = discoveryAgent.searchServices( attrSet, uuidSet, rd, this );
            }
            catch( Exception e )
            {
                // -1 marks a search that never started, so destroy skips it.
                searchIDs[i] = -1;
            }
        }
    }

    void destroy()
    {
        if( deviceCount == -1 )
            discoveryAgent.cancelInquiry( this );
        else if( deviceCount != 0 )
            for( int i = 0; i < searchIDs.length; i++ )
                if( searchIDs[i] != -1 )
                    discoveryAgent.cancelServiceSearch( searchIDs[i] );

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
