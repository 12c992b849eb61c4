/*
 * Exposes a host's name, configuration properties and schedulers keyed by name.
 */
package com.jalratro.econnect.server;

import java.util.Hashtable;
import java.util.Properties;

public interface SchedulerContainable {

  public abstract String getName();

  public abstract Properties getParameters();

  public abstract Hashtable<String, TaskContainable> getSchedulers();

}
