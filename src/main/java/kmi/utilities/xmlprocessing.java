package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.StrUtil;
import kmi.tools.UserMsg;

/**
 * Generate an xml file from a script, a master file and a resource file
 * Usage: xmlprocessing scriptfile [masterfile] [resourcefile]
 */
public class xmlprocessing {
	Q330CRC wcrc = new Q330CRC();
	int lastCRC = 0;
	XMLVar _firstXMLVar = null;
	XMLReplacementTags _firstXMLReplacementTag = null;
	Vector resourceTags = null;
	String tempFile = "xmlprocessing.tmp";
	static String programVersion = "1.0";

	/**
	 * Process the script and generate the output xml file
	 * @param args The command line
	 */
	public xmlprocessing(String[] args) {
		String scriptFile = args[0];
		String masterXML = "master.xml";
		String resourceXML = "resource.xml";
		String outputXML = "output.xml";
		// A name whose only dot is its first character, such as ".x", keeps "output.xml".
		int ndx = scriptFile.lastIndexOf('.');
		if (ndx > 0) {
			outputXML = scriptFile.substring(0, ndx) + ".xml";
		}

		// Create some system predefined variables
		new XMLVar("programid", "XMLGenerator");
		new XMLVar("programver", programVersion);
		new XMLVar("currenttime", (new LocalCalendar(System.currentTimeMillis())).toString());

		// Process the script
		BufferedReader sf = null;
		String line = null;
		try {
			sf = new BufferedReader(new FileReader(new File(scriptFile)));
		} catch (FileNotFoundException fnfe) {
			UserMsg.error("Script file not found at read!");
			return;
		}
		for (;;) {
			try {
				line = sf.readLine();
			} catch (IOException ioe) {
				break;
			}
			// The script ends at the first empty line or at end of file. Lines starting with
			// anything other than '.' or '<' are ignored.
			if (line == null || line.length() == 0) {
				break;
			}
			switch (line.getBytes()[0]) {
			case '.':
				String parm = line.substring(1);
				// Splitting on '=' means neither the name nor the value may contain '=' or be
				// empty.
				StringTokenizer st = new StringTokenizer(parm, "=");
				if (st.countTokens() != 2) {
					UserMsg.error("Bad script variable definition: ." + parm);
					return;
				}
				new XMLVar(st.nextToken(), st.nextToken());
				break;
			case '<':
				parm = line.substring(1);
				st = new StringTokenizer(parm, "=");
				if (st.countTokens() != 2) {
					UserMsg.error("Bad tag replacement definition: ." + parm);
					return;
				}
				String oldTag = st.nextToken();
				// The form is <pseudotag=resource/target,resource/target..., giving one copy per
				// pair in that order.
				st = new StringTokenizer(st.nextToken(), ",");
				if (st.countTokens() <= 0) {
					UserMsg.error("Bad tag replacement definition: ." + parm);
					return;
				}
				String[] str1 = new String[st.countTokens()];
				String[] str2 = new String[st.countTokens()];
				for (int i=0; st.hasMoreTokens(); i++) {
					StringTokenizer st2 = new StringTokenizer(st.nextToken(), "/");
					if (st2.countTokens() != 2) {
						UserMsg.error("Bad tag replacement definition: ." + parm);
						return;
					}
					str1[i] = st2.nextToken();
					str2[i] = st2.nextToken();
				}
				new XMLReplacementTags(oldTag, str1, str2);
				break;
			}
		}
		try {
			sf.close();
		} catch (IOException ioe) {}
		sf = null;

		// Set the master and resource file names if they are in script variables
		for (XMLVar xmlvar = _firstXMLVar; xmlvar != null; xmlvar = xmlvar.next()) {
			if (xmlvar.name().equalsIgnoreCase(("masterxml"))) {
				masterXML = xmlvar.value();
			}
			if (xmlvar.name().equalsIgnoreCase(("resourcexml"))) {
				resourceXML = xmlvar.value();
			}
			if (xmlvar.name().equalsIgnoreCase(("outputxml"))) {
				outputXML = xmlvar.value();
			}
		}

		// Use command line parameters if present
		if (args.length > 1) {
			masterXML = args[1];
			if (args.length > 2) {
				resourceXML = args[2];
			}
		}

		// Read through the resource file and pull off roots from the file
		resourceTags = new Vector();
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(resourceXML));
		} catch (FileNotFoundException fnf) {
			UserMsg.error(Language.translate("File open: " + fnf.toString()));
			return;
		}
		int ch = 0;
		boolean eof = false;
		// Every top-level tag in the resource file becomes an entry, and its name is the whole
		// text between '<' and '>'.
		while (!eof) {
			// Skip chars until a tag start
			for (;;) {
				try {
					ch = bis.read();
				} catch (IOException ioe) {
					eof = true;
					break;
				}
				if (ch < 0) {
					eof = true;
					break;
				}
				if (ch == '<') {
					break;
				}
			}
			if (!eof) {
				XMLTag t = new XMLTag(bis, null, 0);
				resourceTags.add(t);
			}
		}
		try {
			bis.close();
		} catch (IOException ioe) {}
		bis = null;

		// Now process the master target output
		try {
			bis = new BufferedInputStream(new FileInputStream(masterXML));
		} catch (FileNotFoundException fnf) {
			UserMsg.error(Language.translate("File open: " + fnf.toString()));
			return;
		}
		// Only the first tag of the master file is parsed, together with everything read as its
		// subtags.
		for (;;) {
			try {
				ch = bis.read();
			} catch (IOException ioe) {
				UserMsg.error(Language.translate("Error reading: " + ioe.toString()));
				break;
			}
			if (ch < 0) {
				UserMsg.error(Language.translate("Unexpected EOF reading master XML"));
				break;
			}
			if (ch == '<') {
				break;
			}
		}
		XMLTag tempXML = new XMLTag(bis, null, 0);
		try {
			bis.close();
		} catch (IOException ioe) {}
		File f = new File(tempFile);
		f.delete();
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(tempFile));
		} catch (IOException ioe) {
			UserMsg.error(Language.translate("File open: " + ioe.toString()));
			return;
		}
		// This first pass substitutes variables and leaves crc tag bodies as they are.
		tempXML.write(bos, false);
		try {
			bos.close();
		} catch (IOException ioe) {}
		bos = null;

		// Now read that back in so we can recompute the CRC's
		wcrc = new Q330CRC();
		lastCRC = 0;
		try {
			bis = new BufferedInputStream(new FileInputStream(tempFile));
		} catch (FileNotFoundException fnf) {
			UserMsg.error(Language.translate("File open: " + fnf.toString()));
			return;
		}
		for (;;) {
			try {
				ch = bis.read();
			} catch (IOException ioe) {
				UserMsg.error(Language.translate("Error reading: " + ioe.toString()));
				break;
			}
			if (ch < 0) {
				UserMsg.error(Language.translate("Unexpected EOF reading temp file"));
				break;
			}
			if (ch == '<') {
				break;
			}
		}
		tempXML = new XMLTag(bis, null, 0);
		try {
			bis.close();
		} catch (IOException ioe) {}
		bis = null;
		f = new File(outputXML);
		f.delete();
		try {
			bos = new BufferedOutputStream(new FileOutputStream(outputXML));
		} catch (IOException ioe) {
			UserMsg.error(Language.translate("File open: " + ioe.toString()));
			return;
		}
		// This second pass replaces crc tag bodies with eight hex digits of the recorded CRC and
		// does no variable substitution.
		tempXML.write(bos, true);
		try {
			bos.close();
		} catch (IOException ioe) {}
		bos = null;
	}

	private String tokenize(String str, String tokenName, String tokenValue) {
		StringBuffer sb = new StringBuffer(str);
		// A variable appears in text as its name between backslashes, so \programver\ becomes 1.0
		// by default.
		boolean changed = StrUtil.stringBufferReplace(sb, 0, "\\" + tokenName + "\\", tokenValue);
		if (changed) {
			return sb.toString();
		}
		return str;
	}
	/**
	 * Main entry point
	 * @param args The command line
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			UserMsg.error("KMI XML Processing v" + programVersion);
			UserMsg.error("Usage: xmlprocessing scriptfile [masterfile] [resourcefile]");
			return;
		}
		new xmlprocessing(args);
	}
	private class XMLVar {
		XMLVar _next = null;
		String _name = null;
		String _value = null;
		/**
		 * Constructor
		 * @param name The variable name
		 * @param value The value for the variable
		 */
		public XMLVar(String name, String value) {
			_name = name;
			_value = value;
			// Prepending puts the newest variable first, so it is substituted before older ones
			// with the same name.
			_next = _firstXMLVar;
			_firstXMLVar = this;
		}
		/**
		 * Return the variable name
		 * @return The string.
		 */
		public String name() {
			return _name;
		}
		/**
		 * Return the variable value
		 * @return The string.
		 */
		public String value() {
			return _value;
		}
		/**
		 * Return a pointer to the next node in the linked list.
		 * @return The next node.
		 */
		public XMLVar next() {
			return _next;
		}
	}
	private class XMLReplacementTags {
		XMLReplacementTags _next = null;
		String _ptag = null;
		String[] _rtag = null;
		String[] _ttag = null;
		/**
		 * Constructor
		 * @param ptag The pseudo tag name that causes this replacement
		 * @param rtag The name of the tag in the resource file
		 * @param ttag The name to give the tag in the output file
		 */
		public XMLReplacementTags(String ptag, String[] rtag, String[] ttag) {
			_ptag = ptag;
			_rtag = rtag;
			_ttag = ttag;
			_next = _firstXMLReplacementTag;
			_firstXMLReplacementTag = this;
		}
		/**
		 * Return the pseudo tag name
		 * @return The string.
		 */
		public String pseudoTagName() {
			return _ptag;
		}
		/**
		 * Return the resource tag name
		 * @return The string.
		 */
		public String getResourceName(int i) {
			return _rtag[i];
		}
		/**
		 * Return the target tag name
		 * @return The string.
		 */
		public String getTargetName(int i) {
			return _ttag[i];
		}
		/**
		 * Get the number if times we should replace
		 * @return The number of replications desired
		 */
		public int replacements() {
			return _rtag.length;
		}
		/**
		 * Return a pointer to the next node in the linked list.
		 * @return The next node.
		 */
		public XMLReplacementTags next() {
			return _next;
		}
	}
	/**
	 * This is a 32-bit CRC computed most significant bit first from a 256-entry table. value()
	 * returns it byte-swapped.
	 */
	private class Q330CRC {
		// The crc polynomial
		private static final int CRC_POLYNOMIAL = 0x56070368;

		// Table of 256 crc values
		private int[] _crcTable = new int[256];

		// holds the 32-bit CRC value.
		private int crc;

		/**
		 * Construct a Q330CRC object and initialize the crc field.
		 * The crc Table is also initialized.
		 */
		public Q330CRC() {
			int c = 0;
			int p = 0;

			// generate CRC table entries
			for (int entry=0; entry<256; ++entry) {
				// Each entry is the remainder for that byte placed in the top 8 bits of a 32-bit
				// word, worked one bit at a time over 8 shifts.
				c = entry << 24;
				p = 0;
				for (int k=1; k<=8; ++k) {
					// (c ^ p) < 0 tests whether the top bits of the data and the partial remainder
					// differ. If they do, the polynomial is folded in after the shift.
					if ((c ^ p) < 0) {
						p = (p << 1) ^ CRC_POLYNOMIAL;
					} else {
						p = p << 1;
					}
					c = c << 1;
				}
				_crcTable[entry] = p;
			}
			crc = 0;
		}

		/**
		 * Add the next byte to the CRC
		 * @param b The next byte to add to the CRC
		 */
		public void update(int b) {
			// Each step takes the top byte of the running CRC, combines it with the new byte to
			// pick a table entry, and shifts the CRC left one byte. Only the low 8 bits of b
			// count.
			int y = (crc >> 24) & 0xFF;
			y ^= b;
			crc = (crc << 8) ^ _crcTable[y&0xFF];
		}
		/**
		 * Return the current value of the CRC
		 * @return The byte swapped current crc value.
		 */
		public int value() {
			return ByteUtil.swapInt(crc);
		}
	}

	/**
	 * A tag parsed from a stream, holding either a text body or subtags.
	 */
	private class XMLTag {
		int wchar;
		int flags;
		int nesting;
		int myCRC = 0;
		StringBuffer sbuf = null;
		StringBuffer name = new StringBuffer();
		Vector subtags = null;
		static final int XML_NO_END = 1;
		static final int XML_ENDING = 2;
		static final int XML_ENDSCURRENT = 4;
		static final int XML_IOERROR = 8;
		static final int XML_CDATA = 16;
		static final int XML_CRC = 32;
		static final int XML_REPLACEMENT = 64;
		static final int XML_REPLTAG = 128;
		/**
		 * Constructor Construct from template
		 * @param template The template tag to use
		 * @param nesting The depth on the tag
		 */
		public XMLTag(XMLTag template, int nesting) {
			// This makes a deep copy with the nesting taken from the new position, so a copied
			// resource tree indents to where it is inserted.
			flags = template.flags;
			this.nesting = nesting;
			myCRC = template.myCRC;
			if (template.sbuf != null) {
				sbuf = new StringBuffer();
				sbuf.append(template.sbuf);
			}
			name = new StringBuffer();
			name.append(template.name);
			if (template.subtags != null) {
				subtags = new Vector();
				if (template.subtags != null) {
					for (int i=0; i<template.subtags.size(); ++i) {
						subtags.add(new XMLTag((XMLTag)template.subtags.get(i), this.nesting+1));
					}
				}
			}
		}
		/**
		 * Constructor
		 * @param bis The file to read the tags from
		 * @param endName The tag name that ends this set
		 * @param level The current level
		 */
		public XMLTag(BufferedInputStream bis, String endName, int level) {
			// The opening '<' has already been consumed. The next character decides the tag kind
			// and stays in the name, so names look like "/a", "?xml" or "@x".
			flags = 0;
			nesting = level;
			try {
				wchar = bis.read();
			} catch (IOException ioe) {
				UserMsg.error("I/O error 1 reading tags");
				flags |= XML_IOERROR;
				return;
			}
			switch (wchar) {
			case '?':
				flags |= XML_NO_END;
				break;
			case '/':
				flags |= XML_ENDING;
				break;
			case '!':
				flags |= XML_CDATA;
				break;
			case '@':
				flags |= XML_REPLTAG;
				flags |= XML_ENDING; // replacement tags are ending tags for parsing
				break;
			}
			name.append((char)wchar);
			addToCRC(wchar);
			int inTag = 0;
			// A tag starting "<!" is read whole into its name and has no body or end tag. Starting
			// inTag at one keeps its first '>' inside the name.
			if ((flags & XML_CDATA) != 0) {
				inTag = 1;
			}
			StringBuffer partialTag = new StringBuffer();
			for(;;) {
				try {
					wchar = bis.read();
				} catch (IOException ioe) {
					UserMsg.error("I/O error 2 reading tags");
					flags |= XML_IOERROR;
					return;
				}
				if (wchar < 0) {
					// End of file inside a tag
					flags |= XML_IOERROR;
					return;
				}
				addToCRC(wchar);
				if (wchar == '<') {
					// A nested tag starts inside this one
					partialTag = new StringBuffer();
					++inTag;
				}
				// While inTag is above zero, '>' becomes part of the name rather than ending it.
				// Each '<' raises the count and each '>' lowers it, and a closing "</web_page"
				// lowers it by two.
				if (inTag > 0 || wchar != '>') {
					name.append((char)wchar);
					if (wchar == '>') {
						if (partialTag.toString().equals("<crc")) {
							flags |= XML_CRC;
							// A crc tag gets the CRC as of the last line break before it, so its
							// own line is not covered.
							myCRC = lastCRC;
						}
						if (partialTag.toString().equals("</web_page")) {
							--inTag;
						}
						--inTag;
					} else {
						partialTag.append((char)wchar);
					}
					continue;
				}
				// End tags and '@' tags have no body. The first character is dropped before
				// comparing with the parent's name, so "</a>" ends the tag named "a" and its
				// parent stops reading.
				if ((flags & XML_ENDING) != 0) {
					if (name.toString().substring(1).equals(endName)) {
						flags |= XML_ENDSCURRENT;
						// The end tag of an element at depth one is read at depth two. Matching it
						// restarts the running CRC, so each such element gets its own CRC.
						if (nesting == 2) {
							wcrc = new Q330CRC();
						}
					}
					return;
				}
				if (name.toString().equals("crc")) {
					flags |= XML_CRC;
					myCRC = lastCRC;
				}
				break;
			}
			while ((flags & XML_CDATA) == 0) {
				try {
					wchar = bis.read();
				} catch (IOException ioe) {
					flags |= XML_IOERROR;
					return;
				}
				if (wchar < 0) {
					break;
				}
				addToCRC(wchar);
				if (wchar == '<') {
					XMLTag t;
					// Children of a '?' tag stay at its nesting, so they indent as its siblings.
					if (noEnd()) {
						t = new XMLTag(bis, name.toString(), nesting);
					} else {
						t = new XMLTag(bis, name.toString(), nesting+1);
					}
					if ((t.flags & XML_REPLTAG) != 0) {
						// Every entry whose pseudo name, '@' included, equals this tag's name adds
						// deep copies of the first resource tag with each listed name. Each copy
						// is renamed to its target and placed one level deeper. A missing resource
						// tag ends this tag with the error flag set.
						for (XMLReplacementTags xmlrt = _firstXMLReplacementTag; xmlrt != null; xmlrt = xmlrt.next()) {
							if (t.getName().equals(xmlrt.pseudoTagName())) {
								// The marker is still added as a subtag, but as an ending tag it
								// writes nothing.
								t.flags |= XML_REPLACEMENT;
								int repls = xmlrt.replacements();
								for (int i=0; i<repls; ++i) {
									String s = xmlrt.getResourceName(i);
									XMLTag rt = null;
									for (int j=0; j<resourceTags.size(); ++j) {
										if (s.equals(((XMLTag)resourceTags.get(j)).getName())) {
											rt = (XMLTag)resourceTags.get(j);
											break;
										}
									}
									if (rt == null) {
										UserMsg.error("Replacement resource tag not found: " + s);
										flags |= XML_IOERROR;
										return;
									}
									if (subtags == null) {
										subtags = new Vector();
									}
									XMLTag stag = new XMLTag(rt, nesting + 1);
									stag.setName(xmlrt.getTargetName(i));
									subtags.add(stag);
								}
							}
						}
					}
					if (t.isMyEnd()) {
						break;
					}
					if (subtags == null) {
						subtags = new Vector();
					}
					subtags.add(t);
				} else {
					// Whitespace before the first text or subtag is dropped. Text is kept only
					// until the first subtag, and later text is ignored.
					if (subtags == null && sbuf == null) {
						switch (wchar) {
						case ' ':
						case '\r':
						case '\n':
						case '\t':
							continue; // leading whitespace
						}
						sbuf = new StringBuffer();
					}
					if (subtags == null) {
						sbuf.append((char)wchar);
					}
				}
			}
		}
		/**
		 * Return true if there is no end tag
		 * @return True or false
		 */
		public boolean noEnd() {
			return (flags & XML_NO_END) != 0 ? true : false;
		}

		public boolean isMyEnd() {
			return (flags & XML_ENDSCURRENT) != 0 ? true : false;
		}

		public boolean isCRC() {
			return (flags & XML_CRC) != 0 ? true : false;
		}

		public String getName() {
			return name.toString();
		}

		public void setName(String newName) {
			name = new StringBuffer(newName);
		}

		public String getFlags() {
			return Misc.toHex(flags, 4);
		}
		/**
		 * Return true if an I/O error occurred for this tag
		 * @return True or false
		 */
		public boolean hasError() {
			return (flags & XML_IOERROR) != 0 ? true : false;
		}
		/**
		 * Add the next byte to the crc. CR and LF are not added, they record
		 * the current crc value instead.
		 * @param b The byte to add
		 */
		public void addToCRC(int b) {
			// Line ends are left out of the CRC, so LF and CR/LF output give the same value. Each
			// line end records the CRC so far, and a following crc tag takes that value.
			if (b == 0x0a || b == 0x0d) {
				lastCRC = wcrc.value();
			} else {
				wcrc.update(b);
			}
		}
		/**
		 * Print
		 */
		public void print() {
			if ((flags & XML_REPLACEMENT) == 0) {
				for (int i=0; i<nesting; ++i) {
					System.out.print(" ");
				};
				if (isCRC()) {
					System.out.println("<" + name.toString() + "> " + nesting + " " + Misc.toHex(myCRC, 8));
				} else {
					System.out.println("<" + name.toString() + "> " + nesting);
				}
			}
			if (sbuf != null) {
				String s = sbuf.toString();
				for (XMLVar xmlvar = _firstXMLVar; xmlvar != null; xmlvar = xmlvar.next()) {
					s = tokenize(s, xmlvar.name(), xmlvar.value());
				}
				System.out.println("sbuf: " + s);
			}
			if (subtags != null) {
				for (int i=0; i<subtags.size(); ++i) {
					( (XMLTag)subtags.get(i)).print();
				}
			}
		}
		/**
		 * Write
		 */
		public void write(BufferedOutputStream bos, boolean updateCRC) {
			try {
				if ((flags & XML_ENDING) == 0) {
					if ((flags & XML_REPLACEMENT) == 0) {
						// Indentation is two spaces per level below the first, so nesting 0 and 1
						// start at the margin.
						for (int i=0; i<nesting-1; ++i) {
							bos.write(' ');
							bos.write(' ');
						};
						bos.write(("<" + name.toString() + ">").getBytes());
						if (subtags != null) {
							bos.write(Misc.EOL.getBytes());
						}
					}
					if (sbuf != null) {
						String s = sbuf.toString();
						if (isCRC() && updateCRC) {
							s = Misc.toHex(myCRC, 8);
						} else {
							for (XMLVar xmlvar = _firstXMLVar; xmlvar != null; xmlvar = xmlvar.next()) {
								s = tokenize(s, xmlvar.name(), xmlvar.value());
							}
						}
						bos.write(s.getBytes());
					}
					if (subtags != null) {
						for (int i=0; i<subtags.size(); ++i) {
							( (XMLTag)subtags.get(i)).write(bos, updateCRC);
						}
					}
					if ((flags & XML_REPLACEMENT) == 0) {
						// Tags starting "<!" or "<?" get no closing tag.
						if ((flags & (XML_CDATA | XML_NO_END)) == 0) {
							if (subtags != null) {
								for (int i=0; i<nesting-1; ++i) {
									bos.write(' ');
									bos.write(' ');
								};
							}
							bos.write(("</" + name.toString() + ">").getBytes());
						}
						bos.write(Misc.EOL.getBytes());
					}
				}
			} catch (IOException ioe) {
				UserMsg.error("Temp file IO Error: " + ioe.toString());
			}
		}
	}
}
