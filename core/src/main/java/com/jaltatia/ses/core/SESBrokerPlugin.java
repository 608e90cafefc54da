package com.jaltatia.ses.core;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a plugin for ActiveMQ that provides a service wrapper around
 * the ActiveMQ BrokerService.
 */
public class SESBrokerPlugin implements BrokerPlugin {

	private final static Log log = LogFactory.getLog(SESBrokerPlugin.class);
	/**
	 * 5 * 60 * 1000 + 50000 = 350000 msec, which is 5 min 50 s.
	 */
	long delay = 5 * 60 * 1000L + 50000;

	@Override
	public Broker installPlugin(final Broker broker) throws Exception {
		log.info("Plugin SESBrokerPlugin installed with delay: " + delay + " msec");
		// These are JVM-wide system properties, and they are set before the filter and its timer
		// exist.
		SSLOptions.setBrokerOptions();
		return new SESBrokerFilter(broker, delay);
	}

	/**
	 * Sets the delay for use in a TimerTask mecanism that starts the shutdown
	 * phase of the BrokerService.
	 * 
	 * @param newDelay
	 *            The time in msec before the shutdown of the BrokerService.
	 */
	public void setDelay(final long newDelay) {
		// Only filters installed after this call use the new value.
		delay = newDelay;
	}

	/**
	 * Gets the delay for use in a TimerTask mecanism that starts the shutdown
	 * phase of the BrokerService in msec.
	 * 
	 * @return delay The time in msec before the shutdown of the BrokerService.
	 */
	public long getDelay() {
		return delay;
	}


}
