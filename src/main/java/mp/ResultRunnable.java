package mp;

import mp.lib.ActionResult;

final class ResultRunnable implements Runnable {
    private ActionResult acionResult;
    private ActionThread asynch;

    ResultRunnable(ActionThread asynch, ActionResult acionResult) {
        this.asynch = asynch;
        this.acionResult = acionResult;
    }

    @Override
    public void run() {
        // Runs on the main handler; the result is dropped when no listener is bound.
        if (asynch.service.listener != null) {
            // The token is cleared only if no newer action has replaced it.
            if (asynch.token == asynch.service.actionToken) {
                asynch.service.actionToken = 0;
            }
            asynch.service.listener.onActionResult(acionResult);
            // The action is passed on with a null payment.
            asynch.service.listener.startAction(asynch.action, null, asynch.token);
        }
    }
}
