package com.jalratro.econnect;

import com.jalratro.econnect.dataformat.RecordFormatTable;

/**
 * A data model: the record formats that field specs of the form "record.field" refer to. The
 * default one holds the formats of the service's package_define_file.
 */
public class DataModel {
	/**
	 * Holds an empty format table until setDefault replaces it.
	 */
	private static DataModel defaultModel = new DataModel(new RecordFormatTable());
	private final RecordFormatTable formatTable;

	public DataModel(RecordFormatTable formatTable) {
		this.formatTable = formatTable;
	}

	public static DataModel getDefault() {
		return defaultModel;
	}

	/**
	 * Only later getDefault calls see the new model; callers that already fetched one keep it.
	 */
	public static void setDefault(DataModel model) {
		defaultModel = model;
	}

	public RecordFormatTable getFormatTable() {
		return formatTable;
	}
}
