/*
 * Runs a console loop that reads one command per line from standard input until end of input.
 * "cmd" sends the rest of the line as a zero-terminated UDP datagram to port 777 of the host in
 * the first argument or the default address, then prints reply datagrams. "put" uploads a local
 * file over TFTP on port 69, sending 512-byte data blocks as in-sequence acks arrive. "sig" scans
 * a file for five fixed strings and prints whether each was found. Any line left with foundit
 * false is echoed as "Error"; statTime is shared with dots() to pace progress dots.
 */
package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleUDP;

public class nwupdate
{
	/**
	 * Fields hold the current command word, the raw input line and the time after which dots() may
	 * print its next dot.
	 */
	String cmd, line;
	long statTime;
	static final int TFTP_RRQ = 1;
	static final int TFTP_WRQ = 2;
	static final int TFTP_DAT = 3;
	static final int TFTP_ACK = 4;
	static final int TFTP_ERR = 5;
	static final int TFTP_DATAMAX = 512;

	public nwupdate(String args[])
	{
		BufferedReader reader=new BufferedReader(new InputStreamReader(System.in));
		while (true)
		{
			System.out.print("Command: ");
			try
			{
				line = reader.readLine();
			}catch(IOException e) {
				System.err.println(e.toString());
				break;}
			if (line == null) break;

			boolean foundit = false;
			StringTokenizer st = new StringTokenizer(line);
			int num_tokens= st.countTokens();

			// A blank line, or a command word with no argument, falls through to the "Error"
			// message at the end of the loop.
			if (num_tokens>=2)
			{
				cmd = st.nextToken();
				if (cmd.equalsIgnoreCase("cmd"))
				{
					foundit = true;
					// Joins the remaining tokens with single spaces, so runs of whitespace in the
					// input collapse to one space.
					String text = st.nextToken();
					while (st.hasMoreTokens())
						text = text + " " + st.nextToken();

					SimpleUDP supdate = null;
					if (supdate==null)
					{
						try{
							supdate = new SimpleUDP(args.length>0 ? args[0] : "10.0.1.251", 777, 10000);
							supdate.connect();
						}catch(IOException e) {System.out.println("e1: "+e.toString()); supdate=null;}catch(Exception e2) {System.out.println("e2: "+e2.toString()); supdate=null;}
					}
					if (supdate==null) continue;

					// The array is one byte longer than the text and new arrays start zeroed, so
					// the final byte is the terminator the reply loop also uses as its end marker.
					byte[] buff=new byte[text.length() + 1];
					System.arraycopy(text.getBytes(), 0, buff, 0, text.length());
					buff[text.length()] = 0;
					try {supdate.getOutputStream().write(buff, 0, buff.length);}catch(IOException e){System.out.println("e3: "+e.toString()); if (supdate!=null) supdate.disconnect(); supdate=null;continue;}

					try
					{
						for (;;)
						{
							int n = 0;
							buff = new byte[1024];
							int timeOut=20;
							// At most 20 polls, each available() waiting up to SimpleUDP.POLL_MS
							// for a datagram; if nothing has arrived by then, the reply counts as
							// finished.
							while (supdate.getInputStream().available()==0&&timeOut-- > 0) {}
							if (supdate.getInputStream().available()==0) break;
							// Reads exactly what is available into a 1024-byte buffer; n is what
							// gets printed.
							n = supdate.getInputStream().read(buff,0,supdate.getInputStream().available());

							System.out.print(new String(buff,0,n));
							// a single zero byte ends the reply
							if (n==1&&buff[0]==0) break;
						}
					}catch(IOException e) {System.out.println("e4: "+e.toString());}

					if (supdate!=null) supdate.disconnect(); supdate=null;
				}
				else
				{
				   if (cmd.equalsIgnoreCase("put"))
				   {
					String thisFile = st.nextToken();
					// Mode is fixed to "get", so the request opcode below is always TFTP_WRQ (2).
					String mode = "get";
					String fname = thisFile;
					if (st.hasMoreTokens()) fname = st.nextToken();
					String modeStr = "octet";
					String adjustStr = "tsize";
					// acked is the block number in the latest ack; lacked is the ack number that
					// produced the last data packet sent.
					int pType = 0, dLen = 0, acked = 0, lacked = 0, n = 0;
					long file_size = 0;
					SimpleUDP supdate = null;
					byte buff[] = new byte[1024];
					byte buffx[] = new byte[1024];
					// The first progress dot can appear one second after the transfer starts.
					statTime= System.currentTimeMillis()+1000;

					if (supdate==null)
					{
						try{
							supdate = new SimpleUDP(args.length>0 ? args[0] : "10.0.1.251", 69, 10000);
							supdate.connect();
						}catch(IOException e) {System.out.println("e1: "+e.toString()); supdate=null;}catch(Exception e2) {System.out.println("e2: "+e2.toString()); supdate=null;}
					}
					if (supdate==null) continue;

					File file = new File(thisFile);
					// File.length() returns 0 for a missing file, so missing and empty files both
					// take the error path below.
					file_size = file.length();

					if (file_size<=0)
					{
						System.out.println("Error: "+line);
						supdate.disconnect(); supdate=null;
						continue;
					}
					if (mode.equals("put")) pType = TFTP_RRQ;
					if (mode.equals("get")) pType = TFTP_WRQ;

					// Zeroing the buffer supplies each string's terminator, because the copy loops
					// write only the characters and skip one byte with the +1. Example: name
					// "a.bin", size "1000" gives dLen 2+6+6+6+5 = 25.
					for (int i = 0; i < buff.length; i++) buff[i] = 0;

					// request packet: opcode, file name, mode and the tsize option, each string zero terminated
					ByteUtil.stuff2ByteInt(pType,buff, 0); dLen = 2;
					for (int i = 0; i < fname.length(); i++) buff[dLen + i] = fname.getBytes()[i];
					dLen += (fname.length() + 1);
					for (int i = 0; i < modeStr.length(); i++) buff[dLen + i] = modeStr.getBytes()[i];
					dLen += (modeStr.length() + 1);
					for (int i = 0; i < adjustStr.length(); i++) buff[dLen + i] = adjustStr.getBytes()[i];
					dLen += (adjustStr.length() + 1);
					String sizeStr = file_size + "";
					for (int i = 0; i < sizeStr.length(); i++) buff[dLen + i] = sizeStr.getBytes()[i];
					dLen += (sizeStr.length() + 1);

					try {supdate.getOutputStream().write(buff, 0, dLen);}catch(IOException e){System.out.println("e3: "+e.toString()); if (supdate!=null) supdate.disconnect(); supdate=null;continue;}

					BufferedInputStream in = null;
					try {in = new BufferedInputStream(new FileInputStream(thisFile));}catch(FileNotFoundException e){System.out.println("e4: "+e.toString()); if (supdate!=null) supdate.disconnect(); supdate=null; continue;}

					boolean eof = false;
					boolean all_sent = false;
					long bytesSent = 0;
					int sendLen = 0;

					while (all_sent==false)
					{
					    // The poll budget is reset for every packet awaited.
					    int timeout = 20;
					    // After the last block has gone out, allow 360 polls instead of 20 for its
					    // ack; each poll waits up to SimpleUDP.POLL_MS.
					    if (eof) timeout = 360;
					    try
					    {
						while (supdate.getInputStream().available()==0)
						{
						    dots();
						    if (timeout-- <= 0)
						    {
							System.out.println("File transfer timeout");
							all_sent=true; eof=true;
							break;
						    }
						}
					    }catch(IOException e){System.out.println("e5: "+e.toString()); all_sent=true; eof=true; continue;}
					    if (all_sent==false)
					    {
						try {dots(); n = supdate.getInputStream().read(buffx, 0, supdate.getInputStream().available());}catch(IOException e){System.out.println("e6: "+e.toString()); all_sent=true; eof=true; continue;}
						// The first two bytes of each received packet are its TFTP opcode.
						pType = ByteUtil.toInt2(buffx,0);

						switch(pType)
						{
						    case TFTP_RRQ:
							System.out.println("Received RRQ");
							break;
						    case TFTP_WRQ:
							System.out.println("Received WRQ");
							break;
						    case TFTP_DAT:
							// A data packet from the peer is answered with an ack that echoes its
							// two block-number bytes.
							ByteUtil.stuff2ByteInt(TFTP_ACK,buff,0);
							buff[2] = buffx[2];
							buff[3] = buffx[3];
							try {supdate.getOutputStream().write(buff, 0, 4);}catch(IOException e){System.out.println("e7: "+e.toString()); eof=true; all_sent=true;continue;}
							break;
						    case TFTP_ACK:
							acked = ByteUtil.toInt2(buffx,2);
							// Ack 0 answers the write request and starts block 1; after that only
							// the ack for the block just sent advances. Example: 1024-byte file:
							// ack 0 sends block 1 (512 bytes), ack 1 sends block 2 (512), ack 2
							// sends block 3 with no data and sets eof, ack 3 reports completion.
							if ((acked==0)||(acked==(lacked+1)))
							{
							    // eof is set only after the final, short block was built, so an
							    // in-sequence ack here confirms that block.
							    if (eof)
							    {
								System.out.println("\nFile transfer complete: "+thisFile+" ("+bytesSent+" bytes)");
								all_sent=true;
								foundit=true;
								break;
							    }
							    dots();
							    ByteUtil.stuff2ByteInt(TFTP_DAT,buff,0);
							    ByteUtil.stuff2ByteInt(acked+1,buff,2);
							    sendLen = 4;
							    // Fills at most TFTP_DATAMAX bytes after the four-byte header;
							    // bytesSent counts only file bytes.
							    while (sendLen < (TFTP_DATAMAX+4))
							    {
								int ch=0;
								try {ch=in.read();}catch(IOException e){System.out.println("e8: "+e.toString()); all_sent=true; eof=true; break;}
								if (ch < 0) {eof=true;break;}
								buff[sendLen++] = (byte)ch;
								bytesSent++;
							    }
							}
							// an unexpected ack resends the last data packet
							if (sendLen >= 4 && all_sent==false)
							{
							    try {supdate.getOutputStream().write(buff, 0, sendLen);}catch(IOException e){System.out.println("e9: "+e.toString()); all_sent=true; eof=true;}
							    lacked = acked;
							}
							break;
						    case TFTP_ERR:
							// The error code is read from bytes 2-3 and the message from byte 4 up
							// to the received length.
							System.out.println("Received ERR: "+ByteUtil.toInt2(buffx,2)+" : "+new String(buffx,4,n-4));
							all_sent=true; eof=true;	// this just stops it
							break;
						    default:
							System.out.println("Got unrecognized packet: "+pType);
							break;
						}
					    }
					}
					if (all_sent)
					{
					    // Releases the socket and the input file once the transfer loop has ended.
					    if (supdate!=null) supdate.disconnect(); supdate=null;
					    if (in!=null){try{in.close();}catch(IOException e){System.out.println("e10: "+e.toString());} in = null;}
					}
				    }
				    else
				    {
					if (cmd.equalsIgnoreCase("sig"))
                                	{
						foundit = true;
						String thisFile = st.nextToken();
						// Each sigObject tracks one string independently; the printed booleans
						// follow this order.
						sigObject so1 = new sigObject("Kinemetrics Rock Bootloader");
						sigObject so2 = new sigObject("APPRAMBASE");
						sigObject so3 = new sigObject("BOOTROMBASE");
						sigObject so4 = new sigObject("MICRO MONITOR");
						sigObject so5 = new sigObject("PXA255 XScale");

						File file = new File(thisFile);
                                        	if (file.length()>0)
						{
							BufferedInputStream in = null;
							try {in=new BufferedInputStream(new FileInputStream(thisFile));}catch(FileNotFoundException e) {System.out.println("e1: "+e.toString());}
							int ch = 0;
							// Feeds the file to every matcher one byte at a time until read()
							// returns -1.
							while (in!=null&&ch>=0)
							{
								try {ch = in.read();}catch(IOException e) {System.out.println("e2: "+e.toString()); break;}
								if (ch>=0)
								{
									so1.check(ch);
									so2.check(ch);
									so3.check(ch);
									so4.check(ch);
									so5.check(ch);
								}
							}
							
							// check(-1) never equals a character, so it only reports: true for a
							// string already matched, false otherwise.
							System.out.println("Sig: "+so1.check(-1)+" "+so2.check(-1)+" "+so3.check(-1)+" "+so4.check(-1)+" "+so5.check(-1));
						}
						else System.out.println("Not found: "+thisFile);
					}
				    }
				}
			}

			if (foundit==false) System.out.println("Error: "+line);
		}
	}

	/**
	 * Prints at most one dot per second however often it is called, by pushing statTime one second
	 * ahead each time it fires.
	 */
	void dots() {
		if (statTime<System.currentTimeMillis()) {
			statTime=System.currentTimeMillis()+1000;
			System.out.print(".");
		}
	}

	/**
	 * Matches one string against a byte stream: _index counts characters matched so far, any
	 * mismatch restarts from 0, and once the whole string is seen _found stays true for all later
	 * calls.
	 */
	private class sigObject
	{
		String _str;
		boolean _found = false;
		int _index = 0;

		public sigObject(String str)
		{
			_str = str;
			_index = 0;
			_found = false;
		}
		public boolean check(int ch)
		{
			if (_found) return(_found);
			if (ch==_str.charAt(_index))
			{
				_index++;
				if (_index>=_str.length())
				{
					_found = true;
				}
			}
			else	_index = 0;
			return(_found);
		}
	}

	public static void main(String[] args){new nwupdate(args);}

}
