package kmi.utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import kmi.smarts.lib.QSCDPacket;
import kmi.tools.Misc;

/**
 * A simple client of the QSCDHost class, running as a java application from
 * the command line.
 * <p>
 * Sends a QSCD packet through a datagram socket to QSCDHost every 5 seconds
 */

public class QSCDClient {
  private static final String TARGET_ADDR = "10.0.1.172";  // Target host
  int qscdPort = 9908;                   // Must match with qscd...
  String _localHost = null;

  public static void main( String[] args ) {
    new QSCDClient( args );
  }

  public QSCDClient(String[] args) {
    // Create a send socket to another host
    DatagramSocket skSend = null;
    System.out.println( "Creating a send socket" );

    try {
      // Binds the local end to the same port it sends to, so running this and QSCDHost on one
      // machine fails here and the constructor returns.
      skSend = new DatagramSocket( qscdPort );
    }
    catch (IOException e1) {
      System.out.println("e1:" + e1.toString());
      return;
    }

    // Read what my ip address is on each interface (so what shows up is easier to read)
    try {
      InetAddress inetAddr;
      inetAddr = InetAddress.getLocalHost();                      // get machine info
      InetAddress[] myAddr = InetAddress.getAllByName( inetAddr.getHostName() );
      for( int i=0; i<myAddr.length; i++ ) {                      // one for each address on this computer
        String addr = myAddr[i].getHostAddress();
        if (addr.indexOf( "127.0.0.1" ) == -1) {            // if not "this" host interface
          _localHost = addr;
          break;
        }
      }
      if (_localHost == null) _localHost = myAddr[0].getHostAddress();           // no non-loopback addr found, use the generic
    }
    catch (Exception e) {
      System.out.println("e1.1:" + e.toString());
    }
    System.out.println( "I am " + _localHost );

    while(true) {
      // Create a send packet
      try {
        System.out.println( "Creating a send packet" );
        QSCDPacket qp = new QSCDPacket();
        // Seconds since the epoch, cut to an int.
        qp.setTime( (int)(System.currentTimeMillis()/1000L) );
        // Set after the time so the CRC covers it.
        qp.setCRC();
        DatagramPacket pkt = new DatagramPacket( qp.getPkt(), QSCDPacket.getPktSize() );   // set length equal exactly to what we send
        pkt.setAddress(InetAddress.getByName(args.length > 0 ? args[0] : TARGET_ADDR));
        pkt.setPort( qscdPort );
                                                                  // datagram goes out without a header or ip address after sending
        System.out.println( "Sending the packet" );
        // A failed send is only printed; the loop goes on and retries after the pause.
        skSend.send( pkt );
        System.out.println( "Sent the packet" );
      }
      catch (IOException e2) {
        System.out.println("e2:" + e2.toString());
      }

			// Non-interactive method - sleep before next dg
      Misc.sleep(5000L);    // 5 seconds
    }
  }

}
