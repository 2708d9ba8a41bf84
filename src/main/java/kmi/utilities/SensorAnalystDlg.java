/*
 * Shows the per-channel sensor header values of one event in a dialog, one channel at a time. The
 * static read copies the values out of a GenericEvent into shared static arrays; these arrays
 * outlive any dialog instance and are shared by all of them, so read must run before show for
 * current data to appear. show fills the channel combo box and displays channel 0. After that, the
 * arrow buttons and the combo box all route through setCurrentChannel, which writes that channel's
 * values into read-only text fields. Each inner adapter class forwards one Swing action event to
 * its handler method.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.altus.GenericEvent;

public class SensorAnalystDlg extends JDialog {
    /**
     * Each border is a titled black line border with a left-aligned plain 12-point Dialog title,
     * built in jbInit.
     */
    Border channelSelectionBorder;
    Border sensorParametersBorder;
    Border sensorTypeBorder;
    Border sensorSNBorder;
    Border sensorRangeCodeBorder;
    Border sensitivityBorder;
    Border epiSensorGainBorder;
    Border calCoilSensitivityBorder;
    /**
     * The panes nest as content pane, then innerPane, which holds parametersPane on top (channel
     * selection above the six parameter panes) and mainPane below (closePane at its east side).
     */
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel channelSelectionPane = new JPanel();
    JPanel sensorParametersPane = new JPanel();
    JPanel sensorTypePane = new JPanel();
    JPanel sensorSNPane = new JPanel();
    JPanel sensorRangeCodePane = new JPanel();
    JPanel sensitivityPane = new JPanel();
    JPanel epiSensorGainPane = new JPanel();
    JPanel calCoilSensitivityPane = new JPanel();
    JPanel mainPane = new JPanel();
    JPanel closePane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    JButton channelUpButton = new JButton();
    JButton channelDownButton = new JButton();
    JComboBox channelSelect = new JComboBox();
    JTextField sensorTypeSelect = new JTextField();
    JTextField sensorSNSelect = new JTextField();
    JTextField sensorRangeCodeSelect = new JTextField();
    JTextField sensorSensitivity = new JTextField();
    JTextField epiSensorGainSelect = new JTextField();
    JTextField calCoilSensitivity = new JTextField();
    JButton closeButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Number of channels filled by the last read call, and so the number of combo box entries and
     * the upper bound for the arrow buttons.
     */
    static int _chanCount = 0;
    /**
     * Parallel per-channel arrays indexed from 0, sized for 18 channels; entries at or beyond
     * _chanCount keep whatever an earlier read left there.
     */
    static int[] _sensorType = new int[18];
    static int[] _sensorSN = new int[18];
    static int[] _sensorRangeCode = new int[18];
    static double[] _sensitivity = new double[18];
    static int[] _epiSensorGain = new int[18];
    static double[] _calCoilSensitivity = new double[18];
    /**
     * Index of the channel now on screen, or -1 for none; -1 ensures the next setCurrentChannel
     * call for any valid index is not skipped as a repeat.
     */
    static int _currentChannel = -1;

    SensorAnalystFrame _parent = null;

    /**
     * The parent frame becomes the dialog's owner, and pack sizes the dialog to its components'
     * preferred sizes after jbInit has built them; an exception from jbInit is only printed, so
     * the dialog can still be packed half-built.
     */
    public SensorAnalystDlg(SensorAnalystFrame parent) {
        super(parent);
        _parent = parent;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }
    /**
     * Builds every border, layout, listener and component of the dialog; it runs once, from the
     * constructor, and holds no channel data.
     */
    private void jbInit() throws Exception {
        getContentPane().setBackground(SystemColor.control);
        setTitle("Sensor Header Information");
        // Border creation
        channelSelectionBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "Channel Selection",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        sensorParametersBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "Sensor Parameters",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        sensorTypeBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "Sensor Type",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        sensorSNBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "Serial Number",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        sensorRangeCodeBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "EpiSensor Range",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        sensitivityBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "Sensitivity",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        epiSensorGainBorder = BorderFactory.createTitledBorder(BorderFactory.
                createLineBorder(Color.black), "EpiSensor Gain",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        calCoilSensitivityBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Cal Coil Sensitivity", TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Dialog", Font.PLAIN, 12), Color.black);
        // Layout manager usage
        mainPane.setLayout(borderLayout2);
        innerPane.setLayout(borderLayout1);
        parametersPane.setLayout(gridLayout2);
        closePane.setLayout(gridLayout1);
        // One left-aligned FlowLayout is shared by all six parameter panes; the channel selection
        // pane uses the centred one.
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout2.setAlignment(FlowLayout.CENTER);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(1);
        gridLayout1.setVgap(5);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(2);
        gridLayout2.setVgap(1);
        // The six parameter panes fill this 2-by-3 grid row by row in add order: type, serial
        // number, range on top; sensitivity, gain, cal coil sensitivity below.
        gridLayout3.setColumns(3);
        gridLayout3.setRows(2);
        gridLayout3.setHgap(1);
        // Each listener is a small inner adapter that calls back into the matching handler method
        // of this dialog.
        channelUpButton.addActionListener(new
                                          SensorAnalystDlg_channelUpButton_actionAdapter(this));
        channelUpButton.setToolTipText("Next higher channel");
        channelUpButton.setText(">>");
        channelDownButton.addActionListener(
                new SensorAnalystDlg_channelDownButton_actionAdapter(this));
        channelDownButton.setToolTipText("Next lower channel");
        channelDownButton.setText("<<");
        channelSelect.addActionListener(new
                                        SensorAnalystDlg_channelSelect_actionAdapter(this));
        channelSelect.setToolTipText("Select channel");
        closeButton.addActionListener(new
                                      SensorAnalystDlg_closeButton_actionAdapter(this));
        closeButton.setText("Close");
        closeButton.setToolTipText("Exit");
        channelSelectionPane.setLayout(flowLayout2);
        channelSelectionPane.setBorder(channelSelectionBorder);
        sensorParametersPane.setLayout(gridLayout3);
        sensorParametersPane.setBorder(sensorParametersBorder);
        sensorTypeSelect.setToolTipText("Sensor type");
        sensorTypePane.add(sensorTypeSelect, null);
        sensorTypePane.setLayout(flowLayout1);
        sensorTypePane.setBorder(sensorTypeBorder);
        sensorTypeSelect.setBackground(Color.white);
        // Every text field is made non-editable, so the dialog only displays values and nothing
        // typed there reaches the arrays.
        sensorTypeSelect.setEditable(false);
        sensorSNSelect.setColumns(8);
        sensorSNSelect.setToolTipText("Sensor serial number");
        sensorSNPane.add(sensorSNSelect, null);
        sensorSNPane.setLayout(flowLayout1);
        sensorSNPane.setBorder(sensorSNBorder);
        sensorSNSelect.setBackground(Color.white);
        sensorSNSelect.setEditable(false);
        sensorRangeCodeSelect.setColumns(10);
        sensorRangeCodeSelect.setToolTipText("Sensor range");
        sensorRangeCodePane.add(sensorRangeCodeSelect, null);
        sensorRangeCodePane.setLayout(flowLayout1);
        sensorRangeCodePane.setBorder(sensorRangeCodeBorder);
        sensorRangeCodeSelect.setBackground(Color.white);
        sensorRangeCodeSelect.setEditable(false);
        sensorSensitivity.setColumns(6);
        sensorSensitivity.setToolTipText("Sensor sensitivity in v/g");
        sensitivityPane.add(sensorSensitivity, null);
        sensitivityPane.setLayout(flowLayout1);
        sensitivityPane.setBorder(sensitivityBorder);
        sensorSensitivity.setBackground(Color.white);
        sensorSensitivity.setEditable(false);
        epiSensorGainSelect.setColumns(10);
        epiSensorGainSelect.setToolTipText("EpiSensor gain");
        epiSensorGainPane.add(epiSensorGainSelect, null);
        epiSensorGainPane.setLayout(flowLayout1);
        epiSensorGainPane.setBorder(epiSensorGainBorder);
        epiSensorGainSelect.setBackground(Color.white);
        epiSensorGainSelect.setEditable(false);
        calCoilSensitivity.setColumns(12);
        calCoilSensitivity.setToolTipText("Cal coil sensitivity in g/v");
        calCoilSensitivityPane.add(calCoilSensitivity, null);
        calCoilSensitivityPane.setLayout(flowLayout1);
        calCoilSensitivityPane.setBorder(calCoilSensitivityBorder);
        calCoilSensitivity.setBackground(Color.white);
        calCoilSensitivity.setEditable(false);
        getContentPane().setLayout(borderLayout4);
        getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(parametersPane, BorderLayout.NORTH);
        // The BorderLayout constants are ignored by this FlowLayout pane; add order alone lays out
        // the down button, the combo box and the up button from left to right.
        channelSelectionPane.add(channelDownButton, BorderLayout.WEST);
        channelSelectionPane.add(channelSelect, BorderLayout.CENTER);
        channelSelectionPane.add(channelUpButton, BorderLayout.EAST);
        // GridLayout also ignores these constants, so channel selection lands in the top row and
        // the parameters in the bottom row purely by add order.
        parametersPane.add(channelSelectionPane, BorderLayout.NORTH);
        parametersPane.add(sensorParametersPane, BorderLayout.SOUTH);
        sensorParametersPane.add(sensorTypePane, null);
        sensorParametersPane.add(sensorSNPane, null);
        sensorParametersPane.add(sensorRangeCodePane, null);
        sensorParametersPane.add(sensitivityPane, null);
        sensorParametersPane.add(epiSensorGainPane, null);
        sensorParametersPane.add(calCoilSensitivityPane, null);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(closePane, BorderLayout.EAST);
        closePane.add(closeButton, null);
    }

    /**
     * Overrides the deprecated show(): the combo box is rebuilt from _chanCount on every call, so
     * the list matches the last read, and then channel 0 is displayed before the dialog appears.
     */
    public void show() {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);
        df.setGroupingUsed(false);
        String chan = "";
        // Clearing first keeps a second show from appending a duplicate set of channel entries.
        channelSelect.removeAllItems();
        for (int i = 0; i < _chanCount; i++) {
            // Channel numbers are right-aligned to four characters
            chan = "" + (i + 1);
            // Left-pads the label with spaces to a width of four, so channel 7 becomes three
            // spaces followed by 7, and channel 12 becomes two spaces followed by 12.
            while (chan.length()<4)
                chan = " " + chan;
            channelSelect.addItem(chan);
        }
        // Resetting to -1 makes setCurrentChannel(0) refresh the fields even when channel 0 was
        // shown last time with older data.
        _currentChannel = -1;
        setCurrentChannel(0);
        super.show();
    }

    /**
     * Copies six values per channel, for channel indices 0 through getUsedChannels()-1, out of the
     * event into the static arrays; it needs no dialog instance, so it can run before one is
     * created.
     */
    public static void read(GenericEvent ev) {
        _chanCount = ev.getUsedChannels();
        for (int i = 0; i < _chanCount; i++) {
            _sensorType[i] = ev.getSensorType(i);
            _sensorSN[i] = ev.getSensorSN(i);
            _sensorRangeCode[i] = ev.getSensorRangeCode(i);
            _calCoilSensitivity[i] = ev.getCalCoilSensitivity(i);
            _sensitivity[i] = ev.getSensitivity(i);
            _epiSensorGain[i] = ev.getEpiSensorGain(i);
        }
    }

    /**
     * These static getters read straight from the arrays filled by read and use the same 0-based
     * channel index.
     */
    static int getSensorType(int i) {
        return _sensorType[i];
    }

    static int getSensorSN(int i) {
        return _sensorSN[i];
    }

    static int getSensorRangeCode(int i) {
        return _sensorRangeCode[i];
    }

    static double getSensitivity(int i) {
        return _sensitivity[i];
    }

    static int getEpiSensorGain(int i) {
        return _epiSensorGain[i];
    }

    static double getCalCoilSensitivity(int i) {
        return _calCoilSensitivity[i];
    }

    /**
     * With _chanCount 3 and channel 2 shown, the test is 2 < 2, so the last channel stays put
     * instead of stepping past the list.
     */
    void channelUpButton_actionPerformed(ActionEvent e) {
        if(_currentChannel < _chanCount-1)
            setCurrentChannel(_currentChannel+1);
    }

    /**
     * Channel 0 is the lower bound; below it the button does nothing.
     */
    void channelDownButton_actionPerformed(ActionEvent e) {
        if(_currentChannel > 0)
            setCurrentChannel(_currentChannel-1);
    }

    /**
     * dispose closes this dialog only; the static arrays are untouched, so a later show still has
     * the last read data.
     */
    void closeButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * The combo box's 0-based index is the same as the array index, because show adds the entries
     * in channel order starting at 0.
     */
    void channelSelect_actionPerformed(ActionEvent e) {
        setCurrentChannel(channelSelect.getSelectedIndex());
    }

    /**
     * Selects a channel in the combo box and fills the six fields from the static arrays at that
     * index; the button handlers, the combo box handler and show all go through here.
     */
    void setCurrentChannel(int chan) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);
        df.setGroupingUsed(false);
        // Selecting an index in the combo box can fire its action listener, which calls back into
        // this method with the same index; once _currentChannel has been set, that call returns
        // here instead of redoing the work.
        if(chan == _currentChannel)
            return;
        // getSelectedIndex yields -1 when the combo box has no selection, for example while its
        // list is empty, so such a call leaves the fields unchanged.
        if (chan < 0)
            return;
        channelSelect.setSelectedIndex(chan);
        sensorTypeSelect.setText(" " + GenericEvent.intToSensorType(_sensorType[chan]));
        sensorSNSelect.setText(" " + _sensorSN[chan]);
        sensorRangeCodeSelect.setText(" " + GenericEvent.intToRangeCodeString(_sensorRangeCode[chan]));
        // The formatter gives exactly five decimals with no grouping, so 1.25 shows as 1.25000 and
        // 12345.6 as 12345.60000.
        sensorSensitivity.setText(" " + df.format(_sensitivity[chan]));
        calCoilSensitivity.setText(" " + df.format(_calCoilSensitivity[chan]));
        epiSensorGainSelect.setText(" " + GenericEvent.intToGainCodeString(_epiSensorGain[chan]));
        // _currentChannel is only updated after all the fields are written, so any re-entry from
        // the first setSelectedIndex call still sees the old index.
        _currentChannel = chan;
        channelSelect.setSelectedIndex(chan);
    }

    /**
     * Forwards the combo box's action events to channelSelect_actionPerformed; these events can
     * come from a user pick or from a setSelectedIndex call made by the code.
     */
    class SensorAnalystDlg_channelSelect_actionAdapter implements ActionListener {
        SensorAnalystDlg adaptee;

        SensorAnalystDlg_channelSelect_actionAdapter(SensorAnalystDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.channelSelect_actionPerformed(e);
        }
    }

    class SensorAnalystDlg_closeButton_actionAdapter implements ActionListener {
        SensorAnalystDlg adaptee;

        SensorAnalystDlg_closeButton_actionAdapter(SensorAnalystDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.closeButton_actionPerformed(e);
        }
    }

    class SensorAnalystDlg_channelDownButton_actionAdapter implements ActionListener {
        SensorAnalystDlg adaptee;

        SensorAnalystDlg_channelDownButton_actionAdapter(SensorAnalystDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.channelDownButton_actionPerformed(e);
        }
    }

    class SensorAnalystDlg_channelUpButton_actionAdapter implements ActionListener {
        SensorAnalystDlg adaptee;

        SensorAnalystDlg_channelUpButton_actionAdapter(SensorAnalystDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.channelUpButton_actionPerformed(e);
        }
    }
}
