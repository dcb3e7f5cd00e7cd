/*
 * Holds one element of the TTML tree with its attributes, children and resolved times, and writes
 * the tree back as markup for a given playback time. getEventTimes gathers the sorted, distinct
 * times of every p element and its descendants. getCues first sets each node's visible flag from
 * its times, then serializes the tree, leaving out hidden elements and their content. The flags
 * are shared state, so the text reflects the last time passed to getCues.
 */
package ttml;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.google.android.exoplayer2.text.Cue;
import util.TimeFormat;

/**
 * Represents the main tags in a TTML file: tt, body, p, span, br
 */
class TtmlNode implements TtmlContent {
  /** Marks a start or end time that is not set. */
  static final long TIME_UNSET = -9223372036854775807L;

  public final String tagName;
  public final String namespacePrefix;

  private final List<TtmlContent> children;
  /**
   * Created on the first addAttribute call. It is keyed by qualified name, so a repeated name
   * replaces the earlier value.
   */
  private Map<String, Attribute> attributes;

  long startTimeUs = TIME_UNSET;
  long endTimeUs = TIME_UNSET;
  /**
   * Starts true, and a node with neither time set never changes it.
   */
  private boolean visible;

  public TtmlNode(final String tagName, final String namespacePrefix) {
    this.tagName = tagName;
    this.namespacePrefix = namespacePrefix;

    children = new ArrayList<>();
    visible = true;
  }

  public static String qualifiedName(final String name, final String namespacePrefix) {
    StringBuilder sb = new StringBuilder();
    if (namespacePrefix != null && !namespacePrefix.isEmpty()) {
      sb.append(namespacePrefix).append(":");
    }
    sb.append(name);
    return sb.toString();
  }

  private void collectEventTimes(final TreeSet<Long> set, boolean parentCollects) {
    // Times are collected only from p elements and everything below them, so a body with begin=0
    // outside any p adds nothing.
    boolean collects = parentCollects || "p".equals(tagName);

    if (collects) {
      if (startTimeUs != TIME_UNSET) {
        set.add(startTimeUs);
      }
      if (endTimeUs != TIME_UNSET) {
        set.add(endTimeUs);
      }
    }
    for (int i = 0, n = children.size(); i < n; i++) {
      TtmlContent o = children.get(i);
      if (o instanceof TtmlNode) {
        ((TtmlNode)o).collectEventTimes(set, collects);
      }
    }
  }

  private void updateVisibility(final long timeUs) {
    if (startTimeUs != TIME_UNSET && endTimeUs != TIME_UNSET) {
      MediaLog.debug("Node", "set visible(" + TimeFormat.ms2clock(timeUs) + " (" + TimeFormat.ms2clock(startTimeUs) + " ~ " + TimeFormat.ms2clock(endTimeUs));
      // The node is visible on the half-open interval [start, end), so at exactly end it is
      // already hidden.
      visible = (startTimeUs <= timeUs && timeUs < endTimeUs);
    } else if (startTimeUs != TIME_UNSET) {
      visible = (startTimeUs <= timeUs);
    } else if (endTimeUs != TIME_UNSET) {
      visible = (timeUs < endTimeUs);
    }

    // Children are updated whatever this node's state; a hidden node's write skips its whole
    // subtree anyway.
    for (int i = 0, n = children.size(); i < n; i++) {
      TtmlContent o = children.get(i);
      if (o instanceof TtmlNode) {
        TtmlNode tn = (TtmlNode)o;
        tn.updateVisibility(timeUs);
      }
    }
  }

  public final String serialize(final int ppp) {
    StringBuilder sb = new StringBuilder();
    write(sb, ppp);
    return sb.toString();
  }

  public List<Cue> getCues(final long timeUs) {
    List<Cue> cues = new ArrayList<>();
    updateVisibility(timeUs);
    final String text = serialize(0);
    // Always returns exactly one cue holding the markup of the whole tree. If the root itself is
    // hidden, that text is empty.
    cues.add(new Cue.Builder().setText(text).build());

    return cues;
  }

  void setTimes(final long startTimeUs, final long endTimeUs) {
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
  }

  public final void addAttribute(final String n, final String p, final String v) {
    if (attributes == null) {
      attributes = new HashMap<>();
    }
    Attribute a = new Attribute(n, p, v);
    attributes.put(a.qualifiedName, a);
  }

  @Override
  public void write(final StringBuilder sb, final int ppp) {
    if (!visible) {
      return;
    }

    final String tagName = qualifiedName(this.tagName, namespacePrefix);
    sb.append("<").append(tagName);

    // Attributes come out in HashMap iteration order, not in source order.
    if (attributes != null && !attributes.isEmpty()) {
      for (Attribute a : attributes.values()) {
        sb.append(" " + a.qualifiedName + "=\"" + a.value + "\"");
      }
    }

    // A node with no children is written as a self-closing tag.
    if (children.isEmpty()) {
      sb.append(" />");
    } else {
      sb.append(">");
      for (int i = 0, n = children.size(); i < n; i++) {
        children.get(i).write(sb, ppp);
      }
      sb.append("</" + tagName + ">");
    }
  }

  public final void addChild(final TtmlContent content) {
    children.add(content);
  }

  public long[] getEventTimes() {
    // The TreeSet sorts the times and drops duplicates, giving the ascending array that
    // TtmlSubtitle searches.
    TreeSet<Long> set = new TreeSet<Long>();
    collectEventTimes(set, false);
    long[] eventTimes = new long[set.size()];
    int i = 0;
    for (Iterator<Long> it = set.iterator(); it.hasNext(); ) {
      eventTimes[i] = it.next().longValue();
      ++i;
    }
    return eventTimes;
  }

  private static class Attribute {
    final String name;
    final String prefix;
    final String qualifiedName;
    final String value;

    public Attribute(final String n, final String p, final String v) {
      name = n;
      prefix = p;
      value = v;
      qualifiedName = TtmlNode.qualifiedName(name, prefix);
    }
  }

}
