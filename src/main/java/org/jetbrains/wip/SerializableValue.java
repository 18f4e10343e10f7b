/*
 * Lets a debugger value be sent back to the page, either by object id or as a call argument.
 */
package org.jetbrains.wip;

import org.jetbrains.wip.protocol.runtime.CallArgument;

public interface SerializableValue {
  String getRefId();
  CallArgument createCallArgumentParam();
}
