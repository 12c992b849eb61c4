package com.jalratro.econnect.dataformat;

/**
 * Marks a container of records.
 */
public interface RecordContainable {
}
