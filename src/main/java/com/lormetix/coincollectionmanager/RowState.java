/*
 * Holds the top text lines, bottom text lines and float values of one row, and formats them as
 * strings. topText and bottomText wrap each line in spaces and join the lines with newlines.
 * toString lists every field value followed by "|".
 */
package com.lormetix.coincollectionmanager;

import java.util.List;

public class RowState
{
  String[] topLines;
  String[] bottomLines;
  /**
   * values and enabled are parallel arrays of length valueCount; they start as 0 and true.
   */
  float[] values;
  boolean[] enabled;
  /**
   * Kept as the caller's list reference.
   */
  List<Integer> ids;
  boolean showIds;
  
  
  public RowState(int topLinesCount, int bottomLinesCount, int valueCount, List<Integer> queries, List<Integer> ids, boolean showIds)
  {
    super();
    topLines = new String[topLinesCount];
    bottomLines = new String[bottomLinesCount];
    values = new float[valueCount];
    enabled = new boolean[valueCount];
    for (int i = 0; i < valueCount; i++)
    {
      values[i] = 0;
      enabled[i] = true;
    }
    this.ids = ids;
    this.showIds = showIds;
  }
  

  public String topText()
  {
    StringBuilder builder = new StringBuilder();
    // With no lines the result is "". Lines {"A", "B"} give " A \n B "; a later line that is null
    // shows as empty text.
    if (topLines.length > 0)
    {
      builder = new StringBuilder(" "+topLines[0]+" ");
      for (int i = 1; i < topLines.length; i++)
      {
        builder.append("\n ");
        builder.append(topLines[i] != null ? topLines[i] : "");
        builder.append(" ");
      }
    }
    
    return builder.toString();
  }
  
  public String bottomText()
  {
    // Same format as topText: {"X", "Y"} gives " X \n Y ".
    StringBuilder builder = new StringBuilder();
    if (bottomLines.length > 0)
    {
      builder = new StringBuilder(" "+bottomLines[0]+" ");
      for (int i = 1; i < bottomLines.length; i++)
      {
        builder.append("\n ");
        builder.append(bottomLines[i] != null ? bottomLines[i] : "");
        builder.append(" ");
      }
    }
    
    return builder.toString();
  }
  
  @Override
  public String toString()
  {
    // Top {"A"}, bottom {"B"} and values {1.5} produce "A|B|1.5|"; null lines print as "null".
    StringBuilder builder = new StringBuilder();
    
    for (String topLine : topLines)
    {
      builder.append(topLine);
      builder.append("|");
    }
    for (String bottomLine : bottomLines)
    {
      builder.append(bottomLine);
      builder.append("|");
    }
    for (float value : values)
    {
      builder.append(value);
      builder.append("|");
    }
    
    return builder.toString();
  }
}
