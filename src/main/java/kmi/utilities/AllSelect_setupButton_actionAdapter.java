/*
 * Sets one column of per-unit selectors in bulk from a check box. When the action fires, every
 * TestUnit index from 0 up to TestUnit.count() has the selector chosen by whichOne set to item 1
 * if the box is ticked, or to item 0 if not.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class AllSelect_setupButton_actionAdapter implements
    ActionListener {
  SlateTestFrame adaptee;
  JCheckBox jc;
  int whichOne;

  AllSelect_setupButton_actionAdapter(SlateTestFrame adaptee ,JCheckBox jc ,int whichOne) {
    this.adaptee = adaptee;
    this.jc = jc;
    this.whichOne = whichOne;
  }
  public void actionPerformed(ActionEvent e) {
    for (int i = 0; i < TestUnit.count(); i++) {
      int set = 0;
      // whichOne picks which TestUnit selector family is changed, from 0 through 5; any other
      // value leaves every selector untouched.
      switch (whichOne) {
        case 0:
          if (jc.isSelected()) set = 1;
          TestUnit.generalSelect(i).setSelectedIndex(set);
          break;
        case 1:
          if (jc.isSelected()) set = 1;
          TestUnit.serialSelect(i).setSelectedIndex(set);
          break;
        case 2:
          if (jc.isSelected()) set = 1;
          TestUnit.cf1Select(i).setSelectedIndex(set);
          break;
        case 3:
          if (jc.isSelected()) set = 1;
          TestUnit.cf2Select(i).setSelectedIndex(set);
          break;
        case 4:
          if (jc.isSelected()) set = 1;
          TestUnit.sdSelect(i).setSelectedIndex(set);
          break;
        case 5:
          if (jc.isSelected()) set = 1;
          TestUnit.gpioSelect(i).setSelectedIndex(set);
          break;
      }
    }
  }
}
