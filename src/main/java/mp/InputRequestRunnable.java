package mp;

import mp.lib.InputRequest;

/** Runs on the main handler; the request is dropped when no listener is bound. */
final class InputRequestRunnable implements Runnable {
    private final MpService service;
    private final InputRequest request;

    InputRequestRunnable(MpService service, InputRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.onInputRequested(request);
        }
    }
}
