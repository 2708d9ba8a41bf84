package kmi.guiutil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kmi.tools.DataSet;
import kmi.tools.StringCallback;

/**
 * A panel that plots numbered series of DataSets on linear axes.
 * <p>
 * A series is drawn against its frequency data set when it has one (x is then that value, in
 * Hz), otherwise against its sample number; the x axis is labelled in x / sps, so a sample
 * series with setSps(rate) reads in seconds. The y axis is labelled in y times the scale of
 * setYAxisFormat. With setAlternate(true) a series' alternate data set, when it has one, is drawn
 * in place of its data set.
 * <p>
 * The mouse zooms (drag a rectangle; a right click or a double click goes back to the data
 * limits), or in mouse edit mode shows a data cursor on series 0 with its value. In DAC mode a
 * series is drawn as the steps a D/A converter would put out. A key press hands the key code
 * (PageUp 33, PageDown 34) to the key-press callback.
 */
public class KGraphicPanel extends JPanel {

  static final int MARGIN = 6;

  int         _series = 0;
  DataSet[]   _data = new DataSet[0];
  DataSet[]   _alternate = new DataSet[0];
  DataSet[]   _frequency = new DataSet[0];
  Color[]     _color = new Color[0];
  int[]       _thickness = new int[0];
  int[]       _dashing = new int[0];
  boolean     _useAlternate = false;

  double      _left = 0., _right = 1., _top = 1., _bottom = 0.;      // data limits
  double      _zLeft = 0., _zRight = 1., _zTop = 1., _zBottom = 0.;  // shown limits
  double      _sps = 1.;
  double      _yScale = 1.;
  int         _yDigits = 2;

  boolean     _gridMode = false;
  boolean     _dacMode = false;
  boolean     _zoom = true;
  boolean     _mouseEdit = false;
  Color       _zoomColor = Color.red;

  String      _bottomTitle = "", _leftTitle = "";
  Font        _bottomFont = null, _leftFont = null;
  Color       _bottomColor = Color.black, _leftColor = Color.black;
  Font        _axisFont = null, _superFont = null;
  Color       _axisColor = Color.black, _gridColor = Color.gray;
  String[]    _rightLegend = null;
  Font        _rightLegendFont = null;
  Color       _rightLegendColor = Color.black;

  StringCallback _keyPressCallback = null;

  // mouse state, in pixels
  Rectangle   _plot = new Rectangle();
  int         _dragX = -1, _dragY = -1, _mouseX = -1, _mouseY = -1;
  int         _cursorX = -1;

  public KGraphicPanel() {
    setFocusable(true);
    numberOfSeries(1);
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if(_keyPressCallback != null) _keyPressCallback.handle("" + e.getKeyCode());
      }
    });
    MouseAdapter mouse = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        if(SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2) {
          resetZoom();
          repaint();
          return;
        }
        _dragX = _mouseX = e.getX();
        _dragY = _mouseY = e.getY();
        if(_mouseEdit) setCursorAt(e.getX());
      }
      public void mouseDragged(MouseEvent e) {
        _mouseX = e.getX();
        _mouseY = e.getY();
        if(_mouseEdit) setCursorAt(e.getX());
        else repaint();
      }
      public void mouseReleased(MouseEvent e) {
        if(_zoom && !_mouseEdit && _dragX >= 0
           && Math.abs(e.getX() - _dragX) > 3 && Math.abs(e.getY() - _dragY) > 3) {
          double x1 = toX(_dragX), x2 = toX(e.getX());
          double y1 = toY(_dragY), y2 = toY(e.getY());
          _zLeft = Math.min(x1, x2);
          _zRight = Math.max(x1, x2);
          _zTop = Math.max(y1, y2);
          _zBottom = Math.min(y1, y2);
        }
        _dragX = -1;
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  /**
   * Sets how many series the panel holds; series already set keep their data and look.
   */
  public void numberOfSeries(int n) {
    DataSet[] data = new DataSet[n], alternate = new DataSet[n], frequency = new DataSet[n];
    Color[] color = new Color[n];
    int[] thickness = new int[n], dashing = new int[n];
    for(int i = 0; i < n; i++) {
      if(i < _series) {
        data[i] = _data[i];
        alternate[i] = _alternate[i];
        frequency[i] = _frequency[i];
        color[i] = _color[i];
        thickness[i] = _thickness[i];
        dashing[i] = _dashing[i];
      }
      else {
        color[i] = Color.blue;
        thickness[i] = 1;
      }
    }
    _data = data;
    _alternate = alternate;
    _frequency = frequency;
    _color = color;
    _thickness = thickness;
    _dashing = dashing;
    _series = n;
  }

  public void setDataSet(int i, DataSet d) {
    setDataSet(i, d, false);
  }

  /**
   * With autoScale the data limits are fitted to this series.
   */
  public void setDataSet(int i, DataSet d, boolean autoScale) {
    if(i >= _series) numberOfSeries(i + 1);
    _data[i] = d;
    if(autoScale && d != null && d.size() > 0) {
      setLinearDataLimits(xAt(i, 0), d.maxPeak(), xAt(i, d.size() - 1), d.minPeak());
    }
  }

  public void setAlternateDataSet(int i, DataSet d) {
    if(i >= _series) numberOfSeries(i + 1);
    _alternate[i] = d;
  }

  public DataSet alternateDataSet(int i) {
    return _alternate[i];
  }

  public void setAlternate(boolean alternate) {
    _useAlternate = alternate;
  }

  public void setFrequencyDataSet(int i, DataSet d) {
    if(i >= _series) numberOfSeries(i + 1);
    _frequency[i] = d;
  }

  public void setDataColor(int i, Color c) {
    if(i >= _series) numberOfSeries(i + 1);
    _color[i] = c;
  }

  public void setLineThickness(int i, int thickness) {
    if(i >= _series) numberOfSeries(i + 1);
    _thickness[i] = thickness;
  }

  /**
   * Draws series i dashed with dashes and gaps of the given length in pixels; 0 draws it solid.
   */
  public void setLineDashing(int i, int dash) {
    if(i >= _series) numberOfSeries(i + 1);
    _dashing[i] = dash;
  }

  /**
   * Sets the data limits and shows them (any zoom is dropped).
   */
  public void setLinearDataLimits(double left, double top, double right, double bottom) {
    _left = left;
    _top = top;
    _right = right;
    _bottom = bottom;
    resetZoom();
  }

  /**
   * As above, with the right limit given as a point number of the series' x axis.
   */
  public void setLinearDataLimits(double left, double top, int right, double bottom) {
    setLinearDataLimits(left, top, xAt(0, right), bottom);
  }

  /**
   * As above, with the left limit given as a point number of the series' x axis.
   */
  public void setLinearDataLimits(int left, double top, double right, double bottom) {
    setLinearDataLimits(xAt(0, left), top, right, bottom);
  }

  void resetZoom() {
    _zLeft = _left;
    _zRight = _right;
    _zTop = _top;
    _zBottom = _bottom;
  }

  public void setSps(double sps) {
    _sps = sps;
  }

  /**
   * The y axis shows a value times scale, with the given number of decimals.
   */
  public void setYAxisFormat(double scale, int digits) {
    _yScale = scale;
    _yDigits = digits;
  }

  public void setBottomTitle(String title, Font font, Color color) {
    _bottomTitle = title;
    _bottomFont = font;
    _bottomColor = color;
  }

  public void setLeftTitle(String title, Font font, Color color) {
    _leftTitle = title;
    _leftFont = font;
    _leftColor = color;
  }

  /**
   * The axis numbers in the first font and color; the cursor read-out in the second font; the
   * axes and grid lines in the second color.
   */
  public void setAxisLegends(Font axisFont, Font superFont, Color axisColor, Color gridColor) {
    _axisFont = axisFont;
    _superFont = superFont;
    _axisColor = axisColor;
    _gridColor = gridColor;
  }

  /**
   * Lines of text shown at the top right, beside the plot.
   */
  public void setExtendedRightLegend(String[] legend) {
    _rightLegend = legend;
  }

  public void extendedRightLegendFont(Font font, Color color) {
    _rightLegendFont = font;
    _rightLegendColor = color;
  }

  public void setGridMode(boolean grid) {
    _gridMode = grid;
  }

  public void setDacMode(boolean dac) {
    _dacMode = dac;
  }

  /**
   * The mouse zooms (this ends the data cursor mode).
   */
  public void setZoom(boolean zoom) {
    _zoom = zoom;
    if(zoom) {
      _mouseEdit = false;
      _cursorX = -1;
    }
  }

  /**
   * The mouse sets a data cursor (this ends the zoom mode).
   */
  public void setMouseEdit(boolean edit) {
    _mouseEdit = edit;
    if(edit) _zoom = false;
    else _cursorX = -1;
  }

  public void setZoomColor(Color c) {
    _zoomColor = c;
  }

  public void setKeyPressCallback(StringCallback callback) {
    _keyPressCallback = callback;
  }

  void setCursorAt(int x) {
    _cursorX = x;
    repaint();
  }

  DataSet shown(int i) {
    if(_useAlternate && _alternate[i] != null) return _alternate[i];
    return _data[i];
  }

  /**
   * The x value of point j of series i: its frequency, or else j itself.
   */
  double xAt(int i, int j) {
    DataSet f = (i < _series) ? _frequency[i] : null;
    if(f != null && j >= 0 && j < f.size()) return f.valueAt(j);
    return j;
  }

  double toX(int px) {
    return _zLeft + (px - _plot.x) * (_zRight - _zLeft) / Math.max(1, _plot.width);
  }

  double toY(int py) {
    return _zTop - (py - _plot.y) * (_zTop - _zBottom) / Math.max(1, _plot.height);
  }

  int toPx(double x) {
    double span = (_zRight - _zLeft == 0.) ? 1. : _zRight - _zLeft;
    return _plot.x + (int) Math.round((x - _zLeft) * _plot.width / span);
  }

  int toPy(double y) {
    double span = (_zTop - _zBottom == 0.) ? 1. : _zTop - _zBottom;
    return _plot.y + (int) Math.round((_zTop - y) * _plot.height / span);
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Insets in = getInsets();
    paintPlot(g, in.left, in.top, getWidth() - in.left - in.right,
              getHeight() - in.top - in.bottom, true);
  }

  /**
   * Draws the plot into the rectangle x, y, w, h of g; KPrintPanel uses it for a printed page.
   */
  void paintPlot(Graphics g, int x, int y, int w, int h, boolean screen) {
    Font axisFont = (_axisFont != null) ? _axisFont : getFont();
    FontMetrics am = g.getFontMetrics(axisFont);
    Font leftFont = (_leftFont != null) ? _leftFont : axisFont;
    Font bottomFont = (_bottomFont != null) ? _bottomFont : axisFont;
    Font rightFont = (_rightLegendFont != null) ? _rightLegendFont : axisFont;

    double yStep = niceStep((_zTop - _zBottom) * _yScale, Math.max(2, h / 60));
    double xStep = niceStep((_zRight - _zLeft) / _sps, Math.max(2, w / 100));
    DecimalFormat yf = format(_yDigits);
    DecimalFormat xf = format(digitsFor(xStep));

    int yLabelWidth = Math.max(am.stringWidth(yf.format(_zTop * _yScale)),
                               am.stringWidth(yf.format(_zBottom * _yScale)));
    int leftMargin = MARGIN + g.getFontMetrics(leftFont).getHeight() + MARGIN + yLabelWidth + MARGIN;
    int rightMargin = MARGIN + am.stringWidth(xf.format(_zRight / _sps)) / 2;
    if(_rightLegend != null) {
      FontMetrics rm = g.getFontMetrics(rightFont);
      int legendWidth = 0;
      for(int i = 0; i < _rightLegend.length; i++)
        if(_rightLegend[i] != null) legendWidth = Math.max(legendWidth, rm.stringWidth(_rightLegend[i]));
      rightMargin = Math.max(rightMargin, legendWidth + 2*MARGIN);
    }
    int bottomMargin = MARGIN + am.getHeight() + g.getFontMetrics(bottomFont).getHeight() + MARGIN;
    int topMargin = MARGIN + am.getHeight() / 2;
    Rectangle plot = new Rectangle(x + leftMargin, y + topMargin,
                                   Math.max(1, w - leftMargin - rightMargin),
                                   Math.max(1, h - topMargin - bottomMargin));
    Rectangle saved = _plot;
    _plot = plot;

    // axes, ticks and grid
    g.setFont(axisFont);
    if(yStep > 0.) {
      for(double v = Math.ceil(_zBottom * _yScale / yStep) * yStep; v <= _zTop * _yScale + yStep*1e-9; v += yStep) {
        int py = toPy(v / _yScale);
        g.setColor(_gridColor);
        if(_gridMode) g.drawLine(plot.x, py, plot.x + plot.width, py);
        else g.drawLine(plot.x - 4, py, plot.x, py);
        g.setColor(_axisColor);
        String s = yf.format(Math.abs(v) < yStep*1e-9 ? 0. : v);
        g.drawString(s, plot.x - MARGIN - am.stringWidth(s), py + am.getAscent() / 2);
      }
    }
    if(xStep > 0.) {
      for(double v = Math.ceil(_zLeft / _sps / xStep) * xStep; v <= _zRight / _sps + xStep*1e-9; v += xStep) {
        int px = toPx(v * _sps);
        g.setColor(_gridColor);
        if(_gridMode) g.drawLine(px, plot.y, px, plot.y + plot.height);
        else g.drawLine(px, plot.y + plot.height, px, plot.y + plot.height + 4);
        g.setColor(_axisColor);
        String s = xf.format(Math.abs(v) < xStep*1e-9 ? 0. : v);
        g.drawString(s, px - am.stringWidth(s) / 2, plot.y + plot.height + MARGIN + am.getAscent());
      }
    }
    g.setColor(_gridColor);
    g.drawRect(plot.x, plot.y, plot.width, plot.height);

    // titles and legend
    g.setColor(_bottomColor);
    g.setFont(bottomFont);
    FontMetrics bm = g.getFontMetrics();
    g.drawString(_bottomTitle, plot.x + (plot.width - bm.stringWidth(_bottomTitle)) / 2,
                 y + h - MARGIN - bm.getDescent());
    g.setColor(_leftColor);
    g.setFont(leftFont);
    FontMetrics lm = g.getFontMetrics();
    if(g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.translate(x + MARGIN + lm.getAscent(), plot.y + (plot.height + lm.stringWidth(_leftTitle)) / 2);
      g2.rotate(-Math.PI / 2);
      g2.drawString(_leftTitle, 0, 0);
      g2.dispose();
    }
    else {
      g.drawString(_leftTitle, x + MARGIN, plot.y - lm.getDescent());
    }
    if(_rightLegend != null) {
      g.setColor(_rightLegendColor);
      g.setFont(rightFont);
      FontMetrics rm = g.getFontMetrics();
      int ly = plot.y + rm.getAscent();
      for(int i = 0; i < _rightLegend.length; i++) {
        if(_rightLegend[i] != null) g.drawString(_rightLegend[i], plot.x + plot.width + MARGIN, ly);
        ly += rm.getHeight();
      }
    }

    // series
    Graphics gc = g.create();
    gc.clipRect(plot.x, plot.y, plot.width + 1, plot.height + 1);
    for(int i = 0; i < _series; i++) {
      DataSet d = shown(i);
      if(d == null || d.size() == 0 || _color[i] == null) continue;
      gc.setColor(_color[i]);
      Stroke old = null;
      if(gc instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D) gc;
        old = g2.getStroke();
        float t = Math.max(1, _thickness[i]);
        if(_dashing[i] > 0)
          g2.setStroke(new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                       new float[] { _dashing[i], _dashing[i] }, 0f));
        else g2.setStroke(new BasicStroke(t));
      }
      int n = d.size();
      int[] xs = new int[_dacMode ? 2*n : n];
      int[] ys = new int[xs.length];
      int k = 0;
      for(int j = 0; j < n; j++) {
        double v = d.valueAt(j);
        if(Double.isNaN(v) || Double.isInfinite(v)) continue;
        int px = toPx(xAt(i, j));
        int py = toPy(v);
        if(_dacMode && k > 0) {
          xs[k] = px;
          ys[k] = ys[k-1];
          k++;
        }
        xs[k] = px;
        ys[k] = py;
        k++;
      }
      gc.drawPolyline(xs, ys, k);
      if(old != null) ((Graphics2D) gc).setStroke(old);
    }
    gc.dispose();

    // mouse: zoom rectangle or data cursor
    if(screen && _zoom && !_mouseEdit && _dragX >= 0) {
      g.setColor(_zoomColor);
      g.drawRect(Math.min(_dragX, _mouseX), Math.min(_dragY, _mouseY),
                 Math.abs(_mouseX - _dragX), Math.abs(_mouseY - _dragY));
    }
    if(screen && _mouseEdit && _cursorX >= plot.x && _cursorX <= plot.x + plot.width && _series > 0
       && shown(0) != null && shown(0).size() > 0) {
      DataSet d = shown(0);
      double cx = toX(_cursorX);
      int j = 0;
      for(int m = 1; m < d.size(); m++)
        if(Math.abs(xAt(0, m) - cx) < Math.abs(xAt(0, j) - cx)) j = m;
      g.setColor(_zoomColor);
      int px = toPx(xAt(0, j));
      g.drawLine(px, plot.y, px, plot.y + plot.height);
      g.setFont((_superFont != null) ? _superFont : axisFont);
      g.drawString(format(digitsFor(1. / _sps)).format(xAt(0, j) / _sps) + ", "
                   + format(_yDigits).format(d.valueAt(j) * _yScale),
                   plot.x + MARGIN, plot.y + g.getFontMetrics().getAscent() + MARGIN);
    }
    if(!screen) _plot = saved;
  }

  /**
   * A step of 1, 2 or 5 times a power of ten that gives about the wanted number of ticks.
   */
  static double niceStep(double span, int ticks) {
    if(!(span > 0.) || Double.isInfinite(span)) return 0.;
    double raw = span / ticks;
    double p = Math.pow(10., Math.floor(Math.log10(raw)));
    double m = raw / p;
    if(m < 1.5) return p;
    if(m < 3.5) return 2.*p;
    if(m < 7.5) return 5.*p;
    return 10.*p;
  }

  static int digitsFor(double step) {
    if(!(step > 0.) || step >= 1.) return 0;
    return Math.min(9, (int) Math.ceil(-Math.log10(step) - 1e-9));
  }

  static DecimalFormat format(int digits) {
    DecimalFormat f = new DecimalFormat();
    f.setMinimumFractionDigits(digits);
    f.setMaximumFractionDigits(digits);
    f.setGroupingUsed(false);
    return f;
  }
}
