package com.belvatix.lib.scrollview;

/**
 * Indices, visible parts and react tags of the first and last visible content items. An index of
 * -1 means no item is visible yet.
 */
public class VisibleItemsRange {
  public int minIdx = -1;
  public float minIdxVisiblePart;
  public int maxIdx = -1;
  public float maxIdxVisiblePart;
  public int fromReactTag;
  public int toReactTag;
}
