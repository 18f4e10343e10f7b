// Stand-in for the IDE's debugger variable.
package org.jetbrains.debugger;

import org.jetbrains.debugger.values.Value;

public interface Variable {
  String getName();
  Value getValue();
  void setValue(Value value);
}
