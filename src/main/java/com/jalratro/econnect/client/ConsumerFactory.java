package com.jalratro.econnect.client;

import java.util.Hashtable;

/**
 * Gives the consumer of a name, made once.
 */
public class ConsumerFactory {
	/**
	 * Consumers are never removed, so each name keeps one instance for the life of the class.
	 */
	private static final Hashtable<String, Consumer> consumers = new Hashtable<String, Consumer>();

	/**
	 * @param consumerClass the class of the consumer when it is made, a subclass of Consumer with
	 *            a constructor taking the name; null for Consumer
	 * @param name the name of the consumer
	 */
	public static synchronized Consumer getConsumer(String consumerClass, String name) throws Exception {
		// Synchronized, so each name gets one instance; consumerClass matters only on first
		// creation, and a failed construction caches nothing.
		Consumer consumer = consumers.get(name);
		if (consumer == null) {
			consumer = consumerClass == null ? new Consumer(name)
					: (Consumer) Class.forName(consumerClass).getConstructor(String.class).newInstance(name);
			consumers.put(name, consumer);
		}
		return consumer;
	}
}
