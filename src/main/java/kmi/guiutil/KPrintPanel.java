package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A panel that holds KGraphicPanels and prints them on one page of an AWT PrintJob:
 * printJobSetup starts the page, printGraphic and printLegend name what goes on it, and
 * printJobCompleted draws it and ends the job. The graphics keep the places they have in this
 * panel, scaled to the page; the legend is written below them.
 */
public class KPrintPanel extends JPanel {

  static final int PAGE_MARGIN = 36;

  PrintJob   _job = null;
  ArrayList<KGraphicPanel> _graphics = new ArrayList<KGraphicPanel>();
  String     _legend = null;
  Font       _legendFont = null;
  Color      _legendColor = Color.black;

  public void printJobSetup(PrintJob job) {
    _job = job;
    _graphics.clear();
    _legend = null;
  }

  public void printGraphic(KGraphicPanel graphic) {
    _graphics.add(graphic);
  }

  public void printLegend(Font font, Color color, String legend) {
    _legendFont = font;
    _legendColor = color;
    _legend = legend;
  }

  /**
   * Draws the page and ends the job.
   */
  public void printJobCompleted(PrintJob job) {
    Graphics g = job.getGraphics();
    if(g != null) {
      Dimension page = job.getPageDimension();
      int legendHeight = 0;
      if(_legend != null) {
        g.setFont(_legendFont);
        legendHeight = g.getFontMetrics().getHeight() + PAGE_MARGIN/4;
      }
      int w = page.width - 2*PAGE_MARGIN;
      int h = page.height - 2*PAGE_MARGIN - legendHeight;
      int n = _graphics.size();
      // the area taken by the graphics in this panel, or a column when they are not laid out
      Rectangle all = null;
      for(int i = 0; i < n; i++) {
        Component c = _graphics.get(i);
        if(c.getParent() != this || c.getWidth() <= 0) {
          all = null;
          break;
        }
        all = (all == null) ? c.getBounds() : all.union(c.getBounds());
      }
      for(int i = 0; i < n; i++) {
        KGraphicPanel c = _graphics.get(i);
        Rectangle r;
        if(all != null) {
          Rectangle b = c.getBounds();
          r = new Rectangle(PAGE_MARGIN + (b.x - all.x) * w / all.width,
                            PAGE_MARGIN + (b.y - all.y) * h / all.height,
                            b.width * w / all.width, b.height * h / all.height);
        }
        else {
          r = new Rectangle(PAGE_MARGIN, PAGE_MARGIN + i*h/n, w, h/n);
        }
        Graphics pg = g.create();
        pg.setColor(Color.white);
        pg.fillRect(r.x, r.y, r.width, r.height);
        c.paintPlot(pg, r.x, r.y, r.width, r.height, false);
        pg.dispose();
      }
      if(_legend != null) {
        g.setColor(_legendColor);
        g.setFont(_legendFont);
        g.drawString(_legend, PAGE_MARGIN, page.height - PAGE_MARGIN - g.getFontMetrics().getDescent());
      }
      g.dispose();
    }
    job.end();
    _job = null;
  }
}
