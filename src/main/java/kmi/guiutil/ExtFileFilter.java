package kmi.guiutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that lists folders and the files whose names end with one extension
 * (e.g. ".evt"), upper or lower case.
 */
public class ExtFileFilter extends FileFilter {
  private String _ext;

  /** @param ext the extension with its dot, e.g. ".evt" */
  public ExtFileFilter(String ext) {
    _ext = ext.toLowerCase();
  }

  public boolean accept(File f) {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(_ext);
  }

  public String getDescription() {
    return "*" + _ext;
  }
}
