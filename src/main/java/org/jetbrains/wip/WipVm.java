/*
 * Holds the command processor and this VM's one suspend context manager.
 */
package org.jetbrains.wip;

public class WipVm {
  public final WipCommandProcessor commandProcessor;
  private final WipSuspendContextManager suspendContextManager;

  public WipVm(WipCommandProcessor commandProcessor) {
    // Assigned first, because the manager's constructor reads commandProcessor to register its
    // pause handler.
    this.commandProcessor = commandProcessor;
    suspendContextManager = new WipSuspendContextManager(this);
  }

  public WipSuspendContextManager getSuspendContextManager() { return suspendContextManager; }
}
