/*
 * Reports one action result to the service's listener, then calls the listener's startAction again
 * with the same action and token but no payment; nothing happens when no listener is set.
 */
package mp;

import mp.lib.ActionResult;

final class ResultRunnable implements Runnable {
    private ActionResult actionResult;
    private ActionThread actionThread;

    ResultRunnable(ActionThread actionThread, ActionResult actionResult) {
        this.actionThread = actionThread;
        this.actionResult = actionResult;
    }

    @Override
    public void run() {
        if (actionThread.service.listener != null) {
            // Clears the service token only when it still belongs to this action: if tokens 5 and
            // then 6 were started, the result for 5 leaves 6 in place.
            if (actionThread.token == actionThread.service.actionToken) {
                actionThread.service.actionToken = 0;
            }
            actionThread.service.listener.onActionResult(actionResult);
            actionThread.service.listener.startAction(actionThread.action, null, actionThread.token);
        }
    }
}
