/*
 * Pairs a key field name with its old value and a new value that starts at 0 until set.
 */
package com.jaltatia.ses.ds.data;

class KeyMap
{
  String mFieldName;
  int mOldValue;
  int mNewValue;

  public KeyMap(String aFieldName, int aOldValue)
  {
    this.mFieldName = aFieldName;
    this.mOldValue = aOldValue;
  }
}
