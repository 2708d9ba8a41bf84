// Stand-in for the IDE vendor's VerticalFlowLayout (outside code, not available): a small working
// layout written from its callers. It stacks the components top to bottom at their preferred
// heights, each stretched to the container's width.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  private static final int GAP = 5;

  public VerticalFlowLayout() {
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, true);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, false);
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      int x = in.left + GAP;
      int y = in.top + GAP;
      int w = parent.getWidth() - in.left - in.right - 2 * GAP;
      for (Component c : parent.getComponents()) {
        if (!c.isVisible())
          continue;
        int h = c.getPreferredSize().height;
        c.setBounds(x, y, w, h);
        y += h + GAP;
      }
    }
  }

  // widest component and the sum of the heights, with the gaps and insets
  private Dimension layoutSize(Container parent, boolean preferred) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      int w = 0;
      int h = GAP;
      for (Component c : parent.getComponents()) {
        if (!c.isVisible())
          continue;
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        w = Math.max(w, d.width);
        h += d.height + GAP;
      }
      return new Dimension(in.left + in.right + w + 2 * GAP, in.top + in.bottom + h);
    }
  }
}
