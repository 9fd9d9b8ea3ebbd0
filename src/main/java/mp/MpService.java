package mp;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

import mp.lib.ActionResult;
import mp.lib.DatabaseManager;
import mp.lib.DeviceUtils;
import mp.lib.InputRequest;
import mp.lib.MessageValidator;
import mp.lib.Operator;
import mp.lib.PaymentVerifier;
import mp.lib.model.Action;
import mp.lib.model.BillingAction;
import mp.lib.model.BillingTypeFourProcessor;
import mp.lib.model.BillingTypeOneProcessor;
import mp.lib.model.DefaultPaymentProcessor;
import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.ServiceConfiguration;
import mp.lib.model.StatusUpdateQueue;

/**
 * Bound payment service. Start intents carry a configuration bundle that picks and sets up a
 * payment processor, and bound clients run, cancel and feed that processor through the
 * LocalBinder. Processor callbacks are passed to the main thread as runnables through handler.
 * Input requests use a wait/notify handshake on lock, where onInputRequested blocks until
 * deliverResults or deliverAction supplies the input. processPayment matches an incoming message
 * to a stored payment, validating the message first when no payment is found, and reports
 * completed or verified payments.
 */
public class MpService extends Service implements PaymentProcessor.Listener { 
	
	ServiceConfiguration paymentConfig;
	private final Binder binder = new MpService.LocalBinder();
	/**
	 * Every runnable this service posts runs on the main thread, whichever thread the processor
	 * calls back on.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	private PaymentProcessor processor = null;

	PaymentProcessor.Listener listener = null;
	Map extras = null;
	Object lock = new Object();
	/**
	 * Token of the most recently started action; ResultRunnable clears it to 0 only when its own
	 * token still matches.
	 */
	volatile int actionToken = 0; 
	
	public MpService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

    public synchronized final void setExtras(Map value) {
        extras = value;
    }	
	
    public synchronized final void setListener(PaymentProcessor.Listener value) {
        listener = value;
    }    
    
    public final PaymentProcessor.Listener getListener() {
        return listener;
    }
    
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleIntent(intent);
		// Not sticky: the system does not restart the service with a null intent after it is
		// killed.
		return START_NOT_STICKY;
	}

	private void handleIntent(final Intent intent) {
		final Bundle serviceData = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		// Without the configuration bundle the intent changes nothing; with a bundle of zero
		// services, paymentConfig is replaced but the current processor is kept.
		if (serviceData != null) {
			paymentConfig = new ServiceConfiguration(this, serviceData);

			if (paymentConfig.getServiceCount() > 0) {
				// Each start with services replaces the processor, so any earlier processor is
				// stopped and discarded.
				if (processor != null) {
					releaseProcessor();
				}
				if (processor == null) {
					if (paymentConfig.getBillingType() == 1) {
						processor = new BillingTypeOneProcessor();
					} else if (paymentConfig.getBillingType() == 4) {
						processor = new BillingTypeFourProcessor();
					} else {
						processor = new DefaultPaymentProcessor();
					}
					processor.initialize(this, DatabaseManager.getInstance(getApplicationContext()));
					processor.setConfiguration(paymentConfig);
					processor.setListener(this);
				}
				// The operator's country and network codes are passed to the processor as the mcc
				// and mnc parameters.
				final Operator operator = DeviceUtils.getOperator(this);
				processor.setParameter("mcc", operator.getMcc());
				processor.setParameter("mnc", operator.getMnc());
			}
		}
	}

    /**
     * Requires a processor from an earlier start intent; the extras from setExtras are passed
     * along with the payment.
     */
    public final void runPayment(final Payment paymentData) {
        processor.process(paymentData, extras);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		releaseProcessor();
	}

    private void releaseProcessor() {
        if (processor != null) {
            processor.stop();
            processor.setListener(null);
            processor = null;
        }
    }	
    
    public final void cancelPayment(final Payment paymentData) {
        // For billing types 1 and 4 the payment is reset to status 0 under its own lock; the
        // processor is then stopped but kept, so a later runPayment reuses it.
        synchronized (paymentData) {
            if (paymentConfig.getBillingType() == 1 || paymentConfig.getBillingType() == 4) {
                paymentData.setStatus(0);
            }
        }
        if (processor != null) {
            if (processor instanceof BillingTypeOneProcessor) {
                ((BillingTypeOneProcessor) processor).cancel();
            } else if (processor instanceof BillingTypeFourProcessor) {
                ((BillingTypeFourProcessor) processor).cancel();
            }
            processor.stop();
        }
    }	    
    
    @Override
    public final void onPaymentUpdated(final Payment paymentData) {
        // Saves the payment, starts the status update service when queued status updates are
        // waiting, then notifies on the main thread.
        paymentData.save(this);
        final StatusUpdateQueue statusReceiptManager = new StatusUpdateQueue(this);
        statusReceiptManager.load();
        if (statusReceiptManager.size() > 0) {
            StatusUpdateService.start(this);
        }
        handler.post(new PaymentUpdateRunnable(this, paymentData));
    }    

    public final boolean processPayment(final String billingRef, final String message, final String receivedAt) {
        final DatabaseManager messageManager = DatabaseManager.getInstance(getApplicationContext());
        final SQLiteDatabase db = messageManager.openDatabase();
        // When no stored payment matches, the validator processes the message first and the lookup
        // is repeated, so a payment it records can still be found.
        Payment payment = Payment.find(db, message, billingRef);
        final boolean ret;
        if (payment != null) {
            messageManager.closeDatabase();
            ret = dispatchPending(payment);
        } else {
            final MessageValidator messageValidator = new MessageValidator(this, db);
            messageValidator.validate(message, receivedAt, billingRef);
            payment = Payment.find(db, message, billingRef);
            messageManager.closeDatabase();
            ret = dispatchPending(payment);
        }
        return ret;
    }    
    
    private boolean dispatchPending(final Payment payment) {
        if (payment != null) {
            // Status 2 is reported as completed at once. Status 1 is verified only within
            // 10,800,000 ms of its timestamp, so a payment 2 hours (7,200,000 ms) old is verified
            // but one 4 hours old is not. After verification, status 1 or 2 is saved and reported;
            // anything else returns false.
            if (payment.getStatus() == 2) {
                payment.save(this);
                handler.post(new CompletedPaymentRunnable(this, payment));
                return true;
            }
            if (payment.getStatus() == 1 && System.currentTimeMillis() - payment.getTimestamp() < 10800000/* 3hr*/) {
                final DatabaseManager messageManager = DatabaseManager.getInstance(getApplicationContext());
                final PaymentVerifier auth = new PaymentVerifier(this, messageManager.openDatabase());
                auth.verify(payment);
                if (payment.getStatus() == 1 || payment.getStatus() == 2) {
                    payment.save(this);
                    handler.post(new VerifiedPaymentRunnable(this, payment));
                    return true;
                } else {
                    messageManager.closeDatabase();
                }
            }
        }
        return false;
    }    
    
    public final void deliverResults(final Map results) {
        // Each result becomes a processor parameter, and the values must be strings; the notify
        // then wakes the thread blocked in onInputRequested.
        for (String key : (Set<String>) results.keySet()) {
            processor.setParameter(key, (String) results.get(key));
        }
        synchronized (lock) {
            lock.notify();
        }
    }    
    
    public final void deliverAction(final Action action) {
        processor.handleAction(action);
        synchronized (lock) {
            lock.notify();
        }
    }    
    
    public final class LocalBinder extends Binder {
        public LocalBinder() {

        }

        public MpService getService() {
            return MpService.this;
        }
    }

	// blocks until deliverResults or deliverAction supplies the requested input
	@Override
	public final void onInputRequested(final InputRequest smsData) {
        // Must not be called on the main thread: the posted request runs there and could not run
        // while this thread waits. An interrupt ends the wait early and is swallowed.
        handler.post(new InputRequestRunnable(this, smsData));
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

	@Override
	public final void onActionResult(final ActionResult actionResult) {
        handler.post(new ActionResultRunnable(this, actionResult));
    }

    @Override
    public final void startAction(final BillingAction action, final Payment payment, final int token) {
        // Recording the token before the thread starts lets a result for an older token leave the
        // newer one in place.
        this.actionToken = token;
        new ActionThread(this, payment, action, token).start();
    }

}
