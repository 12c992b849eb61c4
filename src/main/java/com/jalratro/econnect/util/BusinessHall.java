package com.jalratro.econnect.util;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Admits a limited number of arrivals to its seats at a time; the others wait in a first come,
 * first served queue, where a privileged arrival goes before the plain ones.
 */
public class BusinessHall<T> {
	private final String name;
	private final int seatCount;
	private final int maxQueuers;
	private final Vector<T> seats = new Vector<T>();
	private final LinkedList<T> queue = new LinkedList<T>();
	/**
	 * Count of privileged arrivals at the head of the queue. They fill indexes 0 to
	 * privilegedQueuers-1.
	 */
	private int privilegedQueuers = 0;

	/**
	 * @param name name of the hall, told in its messages
	 * @param seatCount number of seats, 0 or less for no limit
	 * @param maxQueuers most arrivals that may wait, -1 for no limit
	 */
	public BusinessHall(String name, int seatCount, int maxQueuers) {
		this.name = name;
		this.seatCount = seatCount;
		this.maxQueuers = maxQueuers;
	}

	/**
	 * @return true when the arrival takes a seat now, false when it waits in the queue
	 * @throws Exception when no seat is free and the queue is full
	 */
	public synchronized boolean arrive(T arrival, boolean privileged) throws Exception {
		// An arrival that is already seated or waiting is not added twice. The call only reports
		// its state.
		if(seats.contains(arrival)) return true;
		if(queue.contains(arrival)) return false;
		if(seatCount <= 0 || seats.size() < seatCount) {
			seats.add(arrival);
			return true;
		}
		// When maxQueuers is 0 and no seat is free, the hall throws at once.
		if(maxQueuers >= 0 && queue.size() >= maxQueuers) {
			throw new Exception(name + ": all " + seatCount + " seats are taken and the queue of "
					+ maxQueuers + " is full");
		}
		if(privileged) {
			// A privileged arrival goes in after the privileged ones already waiting, so they keep
			// their order among themselves.
			queue.add(privilegedQueuers++, arrival);
		} else {
			queue.add(arrival);
		}
		return false;
	}

	/**
	 * @return true when the one that leaves held a seat
	 */
	public synchronized boolean leave(T arrival) {
		// Leaving frees the seat but seats nobody. The next one is seated only by next(true).
		return seats.remove(arrival);
	}

	/**
	 * @param occupy whether the next one takes the freed seat; false only tells who it is
	 * @return the first one in the queue, or null when nobody waits or no seat is free
	 */
	public synchronized T next(boolean occupy) {
		if(queue.isEmpty() || (seatCount > 0 && seats.size() >= seatCount)) return null;
		if(!occupy) return queue.getFirst();
		// While any privileged arrival waits, the head of the queue is privileged, so taking it
		// lowers the count.
		if(privilegedQueuers > 0) privilegedQueuers--;
		T arrival = queue.removeFirst();
		seats.add(arrival);
		return arrival;
	}

	/**
	 * @return true when the one that gives up was waiting in the queue
	 */
	public synchronized boolean giveUp(T arrival) {
		int index = queue.indexOf(arrival);
		if(index < 0) return false;
		queue.remove(index);
		// Only a removal from the privileged part of the queue lowers that count.
		if(index < privilegedQueuers) privilegedQueuers--;
		return true;
	}

	public synchronized int getOccupiedCount() {
		return seats.size();
	}

	public synchronized int getQueuerCount() {
		return queue.size();
	}

	public int getSeatCount() {
		return seatCount;
	}

	/**
	 * Returns a copy, so callers can iterate over it without holding the lock.
	 */
	public synchronized Vector<T> getSeats() {
		return new Vector<T>(seats);
	}

	public synchronized Vector<T> getQueue() {
		return new Vector<T>(queue);
	}

}
