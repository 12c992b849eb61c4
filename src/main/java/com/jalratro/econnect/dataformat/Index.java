package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Finds the records of a record set by the values of key fields.
 */
public class Index implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String[] keyFields;
	private final HashMap<Object, ArrayList<Record>> map = new HashMap<Object, ArrayList<Record>>();
	/**
	 * Holds the key each record was filed under, by identity, so remove still finds the right list
	 * after the record's key fields have changed.
	 */
	private final IdentityHashMap<Record, Object> keys = new IdentityHashMap<Record, Object>();

	public Index(String[] keyFields) {
		this.keyFields = keyFields;
	}

	/**
	 * Indexes all the records of the set anew.
	 */
	public void build(RecordSet recordSet) {
		map.clear();
		keys.clear();
		for (int i = 0; i < recordSet.recordCount(); i++) {
			add(recordSet.getRecord(i));
		}
	}

	public void add(Record record) {
		Object key = keyOf(record);
		keys.put(record, key);
		ArrayList<Record> list = map.get(key);
		if (list == null) map.put(key, list = new ArrayList<Record>());
		list.add(record);
	}

	/**
	 * Files the record under the key values it has now; adds it when it is not indexed.
	 */
	public void update(Record record) {
		remove(record);
		add(record);
	}

	public void remove(Record record) {
		// Removing a record that is not indexed does nothing, which lets update also add new
		// records.
		if (!keys.containsKey(record)) return;
		Object key = keys.remove(record);
		ArrayList<Record> list = map.get(key);
		list.remove(record);
		if (list.isEmpty()) map.remove(key);
	}

	/**
	 * @param key the value of the only key field, or the values of the key fields as Object[]
	 * @return the records with those values, or null when there are none
	 */
	public Record[] list(Object key) {
		// An Object[] key becomes a list because arrays hash by identity; keyOf files keys of
		// several fields as lists, so both sides must take the same form.
		ArrayList<Record> list = map.get(key instanceof Object[] ? Arrays.asList((Object[]) key) : key);
		return list == null ? null : list.toArray(new Record[0]);
	}

	private Object keyOf(Record record) {
		Object[] values = new Object[keyFields.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = record.getField(keyFields[i]).getAsObject();
		}
		// A single key field is filed by its bare value, so list can be given that value directly;
		// with two or more fields the list compares element by element.
		return values.length == 1 ? values[0] : Arrays.asList(values);
	}
}
