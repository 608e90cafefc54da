package com.jaltatia.ses.core;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConsumerBrokerExchange;
import org.apache.activemq.broker.jmx.BrokerView;
import org.apache.activemq.command.MessageAck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a Filter wrapper around the BrokerService in ActiveMQ.
 * Primarily, it handles setting up the set up of a TimeBomb to shutdown an
 * ActiveMQ instance if is isn't used for a duration of time.
 * 
 */
public class SESBrokerFilter extends BrokerFilter {

	private final static Log log = LogFactory.getLog(SESBrokerFilter.class);
	Timer timer = new Timer();
	private long delay = 0;

	/**
	 * Constructs a BrokerFilter to shutdown the current BrokerService after the
	 * given delay.
	 * 
	 * @param next
	 *            The parent BrokerService
	 * @param delay
	 *            The delay in msec after the current BroekrService should be
	 *            stopped.
	 */
	public SESBrokerFilter(final Broker next, final long delay) {
		super(next);
		this.delay = delay;
		reArmTimeBomb();

		/* Delete the pid file AMQ uses when the VM exits */
		File pidFile = new File("/var/run/activemq.pid");
		if (pidFile.exists()) {
			// Registered only if the file exists when the filter is built.
			pidFile.deleteOnExit();
		}

	}

	/**
	 * Reset the delay after an activemq is sent to the BrokerService. This
	 * method will reset a TimerTask that will execute the primary method to end
	 * the current BrokerService.
	 */
	private synchronized void reArmTimeBomb() {
		// A cancelled Timer accepts no new tasks, so it is replaced after cancel. Cancelling also
		// drops the pending task, so only the latest countdown can fire.
		timer.cancel();
		timer = new Timer();
		// Delay is in msec. Zero fires at once, and a negative value makes schedule throw.
		timer.schedule(
			new TimerTask() {
				@Override
				public void run(){
					try {
						/* 
						 * The following end the current timer to prevent this from call repeating.
						 * At this point we can terminate the Active MQ service. 
						 */
						timer.cancel();
						log.info("Shutdown BrokerService");
						/* This will shutdown the activemq service. */
						getBrokerService().stop();
						// Blocks until the stop has finished, so the JVM is only terminated after
						// ActiveMQ is fully down.
						getBrokerService().waitUntilStopped();
						/* Get admin access to the current broker we are going to ensure that the VM is shutdown. */
     					BrokerView bv = getBrokerService().getAdminView();
						/* Ensure that the JVM terminates once ActiveMQ is done shutting down. */
     					bv.terminateJVM(0);
					} catch (Exception e) {
     					log.error("reArmTimeBomb.TimerTask ", e);
					}
				}
			}, 
			delay
		);
		if (log.isDebugEnabled()) {
			// Built only at debug level. For example, a delay of 350000 logs a time 5 min 50 s
			// from now.
			final String time = new Date(System.currentTimeMillis() + delay).toString();
			log.debug("TimeBomb set to " + time);
		}
	}

	@Override
	public void acknowledge(final ConsumerBrokerExchange consumerExchange,
			final MessageAck ack) throws Exception {
		super.acknowledge(consumerExchange, ack);
		// Runs after the ack is delegated, so a failed acknowledge never re-arms. It matches any
		// destination whose name ends in "request-down".
		boolean reset = ack.getDestination().toString().endsWith("request-down"); 

		/* Only resets the TimeBomb when the activemq destination "request-down" is used. */
		if (reset) {
			reArmTimeBomb();
		}

	}

}
