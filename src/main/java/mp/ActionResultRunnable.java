/*
 * Hands one action result to the service's current listener when run, and drops it if no listener
 * is bound at that moment.
 */
package mp;

import mp.lib.ActionResult;

final class ActionResultRunnable implements Runnable {
    private final MpService service;
    private final ActionResult result;

    ActionResultRunnable(MpService service, ActionResult result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.onActionResult(result);
        }
    }
}
