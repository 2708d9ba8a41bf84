/*
 * Builds a small "Counts Setup" dialog owned by an AsciiFrame, with a parameters area above a
 * column holding Cancel and OK. Construction first reads the configuration file named by the
 * static _configFileName, then lays out the components, then packs the window. OK posts a notice
 * through the static AsciiFrame.addToGUI, reads the same configuration file again and closes the
 * dialog. Cancel only closes it. Button clicks reach the two handlers through two inner adapter
 * classes that call back into this dialog.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.tools.ConfigFile;

public class AsciiSetupDlg extends JDialog 
{
Border titledBorder1;
Border titledBorder2;
Border fileTypeSelectBorder;
JPanel parametersPane = new JPanel();
JPanel innerPane = new JPanel();
JPanel fileTypeSelectPane = new JPanel();
JPanel mainPane = new JPanel();
BorderLayout borderLayout3 = new BorderLayout();
JPanel okCancelPane = new JPanel();
BorderLayout borderLayout2 = new BorderLayout();
GridLayout gridLayout1 = new GridLayout();
GridLayout gridLayout2 = new GridLayout();
GridLayout gridLayout3 = new GridLayout();
JButton cancelButton = new JButton();
JButton okButton = new JButton();
FlowLayout flowLayout1 = new FlowLayout();
JComboBox fileTypeSelection = new JComboBox();
BorderLayout borderLayout4 = new BorderLayout();
BorderLayout borderLayout1 = new BorderLayout();

static final int FILE_TYPES = 2;

//vector of string arrays
static Vector _fileType = new Vector();
//current file type index (input files)
static int _fileTypeIndex = 0;
private static String[] _fileTypeNames;
/**
 * Static, so every instance shares this one name, which readParams, okButton_actionPerformed and
 * getCfgName all use.
 */
static String _configFileName = "K2Counts.cfg";


AsciiFrame _parent = null;

  public AsciiSetupDlg(AsciiFrame parent)
  {
    // Passing the frame to the JDialog constructor makes that frame the owner of the dialog.
    super(parent);
    _parent = parent;
    // The configuration is read before any component is built. An exception from jbInit is printed
    // and the dialog is still packed, possibly with only some of its contents built.
    readParams();
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // pack sizes the window to the preferred sizes of the components that jbInit adds, so it has
    // to run after that call.
    pack();
  }
  private void jbInit() throws Exception
{
  // Sets the layouts and connects the buttons. The content pane puts innerPane in its centre,
  // innerPane puts parametersPane on top and mainPane below it, and okCancelPane sits at the east
  // edge of mainPane.
  titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 1",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
  titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 2",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
  this.getContentPane().setBackground(SystemColor.control);
    setTitle("Counts Setup");
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 41));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    // One column by two rows with a 5 pixel vertical gap, so Cancel is placed above OK, in the
    // order the two are added.
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(1);
    gridLayout2.setVgap(1);
    // Each button gets its own inner adapter, which calls the matching handler on this dialog.
    cancelButton.addActionListener(new AsciiSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new AsciiSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    flowLayout1.setAlignment(FlowLayout.LEFT);
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
  
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
  }


  /**
   * Static, so it runs without a dialog instance. It loads the file through ConfigFile.read and
   * discards any IOException, so a missing or unreadable file does not stop the dialog from
   * opening.
   */
  public static void readParams()
  {
  ConfigFile cfgFile = new ConfigFile(_configFileName);
  try
  {
    cfgFile.read();
  }
  catch (IOException ex)
  {

  }
  }
  //------------------------------------------------------------------------------
  void okButton_actionPerformed(ActionEvent e)
  {
    // The notice is posted before the file is read, so it appears even if the read fails. The
    // IOException is caught and ignored, and the dialog is disposed either way.
    AsciiFrame.addToGUI("Configuration updated");
    ConfigFile cfgFile = new ConfigFile(_configFileName);
    try
    {
      cfgFile.read();
    }
    catch (IOException ex)
    {

    }
    dispose();
  }
  //------------------------------------------------------------------------------
  void cancelButton_actionPerformed(ActionEvent e)
  {
    // Closes the dialog without reading the configuration file.
    dispose();
  }
  //------------------------------------------------------------------------------
  class AsciiSetupDlg_cancelButton_actionAdapter implements ActionListener
  {
    AsciiSetupDlg adaptee;

    AsciiSetupDlg_cancelButton_actionAdapter(AsciiSetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  class AsciiSetupDlg_okButton_actionAdapter implements ActionListener {
    AsciiSetupDlg adaptee;

    AsciiSetupDlg_okButton_actionAdapter(AsciiSetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.okButton_actionPerformed(e);
    }
  }

  //------------------------------------------------------------------------------
  public static String getCfgName()
  {
    // Lets other classes find the configuration file name that this dialog reads.
    return _configFileName;
  }
}
