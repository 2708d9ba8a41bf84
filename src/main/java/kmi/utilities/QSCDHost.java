package kmi.utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import kmi.smarts.lib.QSCDPacket;
import kmi.tools.Misc;

/** Demonstrate sending a QSCD packet through a datagram socket from a
 * simulated client to a simulated host, running as a java application from
 * the command line.
 * <p>
 * Simulated client sends a QSCD packet to QSCDHost (this), which checks the packets CRC and
 * prints the packet to standard output
 */

public class QSCDHost {
  int qscdPort = 9908;                   // Must match with qscd...
  String _localHost = null;
  /**
   * Holds exactly one packet; a longer datagram is cut to this size, and a shorter one leaves
   * earlier bytes in the tail.
   */
  byte[] _pkt = new byte[kmi.smarts.lib.QSCDPacket.getPktSize()];

  public static void main( String[] args ) {
    new QSCDHost(args);
  }

  public QSCDHost(String[] args) {
    // Create a receive socket
    DatagramSocket skReceive = null;
    System.out.println("Creating a receive socket");

    try {
      // Same port as QSCDClient sends to.
      skReceive = new DatagramSocket(qscdPort);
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
      // Create a receive packet
      try {
        System.out.println( "Creating a receive packet" );
        // A new packet each pass restores the full buffer length, since receive shrinks it to the
        // size of the last datagram.
        DatagramPacket skPacket = new DatagramPacket( _pkt, _pkt.length );
        System.out.println( "Waiting for a packet" );
        // With no traffic, receive throws a SocketTimeoutException, an IOException, so an e2 line
        // is printed about every 5 seconds and the loop goes on.
        skReceive.setSoTimeout(5000);     //blocks max 5 sec
        skReceive.receive(skPacket);      // datagram comes in container without a header or ip address
        System.out.println( "Got a packet" );
        System.out.println( "Saw packet from: " + skPacket.getAddress().getHostAddress() );
        QSCDPacket qp = new QSCDPacket(_pkt);
        if (qp.checkCRC()) {
          System.out.println(qp.toString());
        }
        else {
          System.out.println("* CRC is bad: " + qp.calcCRC() + " vs " + qp.getCRC());
        }
      }
      catch( IOException e2 ) {
        System.out.println("e2:" + e2.toString());
      }

      // This is an alternative for what would be done in a faster producer/consumer environment
      Misc.sleep(100L);       // 0.1 sec
    }
  }

}
