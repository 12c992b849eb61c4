/*
 * Holds a set of named record formats, kept both in a name-keyed map for lookup and in a list that
 * fixes their order, and reads and writes them as line-based text. Loading walks the text once:
 * each '::' header line selects or creates the current record, and each following line adds or
 * overrides a field of that record. Parents and alias targets must therefore be defined above the
 * lines that name them. Saving writes the list back in order as header and field lines.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.util.StringUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A record format table consists of one or multiple record format(s).
 */
public class RecordFormatTable implements Serializable {
  private static final long serialVersionUID = -6776759287179703151L;

  /**
   * Marks a record header line. A line must be longer than this prefix to count as a header, so a
   * bare '::' falls through to field parsing and defines nothing.
   */
  public static final String RECORD_INDICATOR = "::";

  /**
   * Name index used by getRecord and by insertRecord to reject duplicate names; it must hold the
   * same records as recordList.
   */
  private HashMap<String, RecordFormat> recordTable = new HashMap<String, RecordFormat>();

  /**
   * Order in which the records were defined, which saveToStream follows when writing them out.
   */
  private ArrayList<RecordFormat> recordList = new ArrayList<RecordFormat>();

  public RecordFormatTable() {
    super();
  }

  public RecordFormatTable(InputStream inputStream) throws IOException,
      FormatException {
    this();
    loadFromStream(inputStream);
  }

  public RecordFormatTable(String fileName) throws IOException,
      FormatException {
    this();
    loadFromFile(fileName);
  }

  /**
   * Merges the definitions into this table rather than replacing it: a header naming an existing
   * record updates its label and parents, and a field line naming an existing field updates that
   * field in place. Any exception on a line, including the FormatException for unknown parents or
   * alias bases, is caught by the per-line handler, printed, and the line skipped, so loading
   * continues to the end of the stream.
   */
  public void loadFromStream(InputStream inputStream) throws IOException,
      FormatException {
    StringBuffer buffer = new StringBuffer();
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        inputStream));
    String line;
    // The record that field lines apply to; it stays null until the first header, so field lines
    // above any header are ignored.
    RecordFormat recordFormat = null;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      // Each trimmed line goes through StringUtilities.utf8ToUnicode, reusing one buffer across
      // all lines.
      line = StringUtilities.utf8ToUnicode(line, buffer);
      try {
        int index = 0;
        // Removes every tab, including ones inside names and labels. The index is not advanced
        // because the next character shifts into the removed slot.
        while ((index = line.indexOf("\t", index)) >= 0) {
          line = line.substring(0, index) + line.substring(index + 1, line.length());
        }
        // Blank lines and lines starting with ';', '#' or '//' are treated as comments.
        if ((line.length() == 0) || (line.charAt(0) == ';')
            || (line.charAt(0) == '#')
            || ((line.length() >= 2) && (line.charAt(0) == '/') && (line
                .charAt(1) == '/')))
          continue;
        if ((line.length() > RECORD_INDICATOR.length())
            && (line.indexOf(RECORD_INDICATOR) == 0)) {
          line = line.substring(RECORD_INDICATOR.length());

          // Header layout is [parent1;parent2@]name[=label]. The scan stops at the first '=', and
          // the last '@' before it ends the parent list. Example: 'Base@Order=Order data' gives
          // parents 'Base', name 'Order' and label 'Order data'.
          int equIndex = -1;
          int atIndex = -1;
          for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '=') {
              equIndex = i;
              break;
            } else if (line.charAt(i) == '@')
              atIndex = i;

          String baseNames = null;
          String recordName;
          if (atIndex >= 0) {
            baseNames = line.substring(0, atIndex);
            recordName = equIndex >= 0 ? line.substring(atIndex + 1, equIndex)
                : line.substring(atIndex + 1);
          } else
            recordName = equIndex > 0 ? line.substring(0, equIndex) : line;
          String description = equIndex > 0 ? line.substring(equIndex + 1)
              : null;

          // Each parent must already be in the table from an earlier header. Otherwise the
          // FormatException discards this header, and the field lines after it then apply to the
          // previously selected record.
          RecordFormat[] baseRecords = null;
          if (baseNames != null) {
            String[] records = baseNames.split(";");
            baseRecords = new RecordFormat[records.length];
            for (int i = 0; i < records.length; i++) {
              baseRecords[i] = getRecord(records[i]);
              if (baseRecords[i] == null)
                throw new FormatException("Unknown parent record name: "
                    + records[i]);
            }
          }

          // An unknown name creates a record whose label defaults to its name. A known name keeps
          // its fields and only has the given label and parents applied.
          recordFormat = getRecord(recordName);
          if (recordFormat == null) {
            recordFormat = new RecordFormat(recordName, description == null ? recordName
                : description, baseRecords);
            recordTable.put(recordFormat.getName(), recordFormat);
            recordList.add(recordFormat);
          } else {
            if (description != null)
              recordFormat.setLabel(description);
            if (baseNames != null)
              recordFormat.bindParents(baseRecords);
          }
        } else {
          if (recordFormat != null) {
            // Alias field layout is base@alias[=label;width]. An empty alias reuses the base name,
            // and a missing or non-numeric width becomes -1.
            int equIndex = -1;
            int atIndex = -1;
            for (int i = 0; i < line.length(); i++)
              if (line.charAt(i) == '=') {
                equIndex = i;
                break;
              } else if (line.charAt(i) == '@')
                atIndex = i;
            RecordFieldFormat fieldFormat = null;
            if (atIndex >= 0) {
              String name = line.substring(0, atIndex);
              String alias = equIndex >= 0 ? line.substring(atIndex + 1,
                  equIndex) : line.substring(atIndex + 1);
              if (alias.length() == 0)
                alias = name;
              String[] attributes = (equIndex >= 0 ? line
                  .substring(equIndex + 1) : "").split(";");
              String description = attributes.length > 0 ? attributes[0] : null;
              int width;
              try {
                width = Integer.parseInt(attributes.length > 1 ? attributes[1]
                    : "-1");
              } catch (NumberFormatException exception) {
                width = -1;
              }
              // The base field must already exist in the current record, so an alias line has to
              // come after the field it points to.
              RecordFieldFormat alieeFor = recordFormat.getField(name);
              if (alieeFor == null)
                throw new FormatException("Unknown alias base field name: "
                    + name);
              fieldFormat = new RecordFieldFormat(alias, description == null ? alias
                  : description, width, alieeFor);
            } else if (equIndex > 0)
              fieldFormat = new RecordFieldFormat(line.substring(0, equIndex)
                  + ";" + line.substring(equIndex + 1));
            // A repeated field name overwrites the existing field's label, length, decimal, width
            // and case in place, keeping its position. Its type and alias target are not copied.
            if (fieldFormat != null) {
              RecordFieldFormat originFieldFormat = recordFormat
                  .getField(fieldFormat.getName());
              if (originFieldFormat == null)
                recordFormat.appendField(fieldFormat);
              else {
                originFieldFormat.setLabel(fieldFormat.getLabel());
                originFieldFormat.setLength(fieldFormat.getLength());
                originFieldFormat.setDecimal(fieldFormat.getDecimal());
                originFieldFormat.setWidth(fieldFormat.getWidth());
                originFieldFormat.setCharacterCase(fieldFormat.getCharacterCase());
              }
            }
          }
        }
      } catch (Throwable e) {
        // Failures are only printed to standard output; the caller is not told which lines were
        // skipped.
        System.out.println("Failed to parse data model line: " + line);
      }
    }
  }

  public void loadFromFile(String fileName) throws IOException,
      FormatException {
    // The file is closed after loading, even when loading throws.
    try (InputStream input = new FileInputStream(fileName)) {
      loadFromStream(input);
    }
  }

  /**
   * Writes records in list order with a blank line between them, each as a '::name=label' header
   * followed by its fields; parent links are not written. Alias fields become
   * 'base@alias=label;width', and plain fields become 'name=label;type;length;decimal;width;case',
   * where case is U, L or N. Closing the writer at the end also closes outputStream.
   */
  public void saveToStream(OutputStream outputStream) throws IOException {
    String lineSeparator = System.getProperty("line.separator");
    StringBuffer buffer = new StringBuffer();
    BufferedWriter writer = new BufferedWriter(
    		new OutputStreamWriter(outputStream));
    for (int i = 0; i < recordList.size(); i++) {
      RecordFormat recordFormat = recordList.get(i);
      if (i > 0)
        writer.write(lineSeparator);
      writer.write(RECORD_INDICATOR + recordFormat.getName() + "="
          + recordFormat.getLabel() + lineSeparator);
      for (int j = 0; j < recordFormat.fieldCount(); j++) {
        RecordFieldFormat field = (RecordFieldFormat) recordFormat.getFields().get(j);
        if (field.isAlias())
          writer.write(StringUtilities.unicodeToUtf8(field.getAliasFor() + "@" + field.getName() + "="
              + field.getLabel() + ";" + field.getWidth() + lineSeparator, buffer));
        else
          writer.write(StringUtilities.unicodeToUtf8(field.getName() + "=" + field.getLabel() + ";" + field.getType()
              + ";" + field.getLength() + ";" + field.getDecimal() + ";"
              + field.getWidth() + ";"
              + (field.getCharacterCase() == CharacterCase.upperCase ? "U"
                  : (field.getCharacterCase() == CharacterCase.lowerCase ? "L" : "N")) + lineSeparator, buffer));
      }
    }
    writer.close();
  }

  public void saveToFile(String fileName) throws IOException {
    FileOutputStream stream = new FileOutputStream(fileName);
    saveToStream(stream);
    stream.close();
  }

  /**
   * Returns the index of the new record, which is the last position in the list.
   */
  public int appendRecord(RecordFormat recordFormat) throws FormatException {
    insertRecord(recordFormat, recordList.size());

    return recordList.size() - 1;
  }

  /**
   * Rejects a name already in the table. Otherwise the record goes into the map and at the given
   * list position, shifting later records up.
   */
  public void insertRecord(RecordFormat recordFormat, int index)
      throws FormatException {
    if (recordTable.containsKey(recordFormat.getName()))
      throw new FormatException(MessageFormat.format(
          "Duplicate record name ''{0}''.", recordFormat.getName()));

    recordTable.put(recordFormat.getName(), recordFormat);
    recordList.add(index, recordFormat);
  }

  /**
   * A null argument leaves the map untouched and removes a null entry from the list, if there is
   * one.
   */
  public void removeRecord(RecordFormat recordFormat) {
    if (recordFormat != null)
      recordTable.remove(recordFormat.getName());
    recordList.remove(recordFormat);
  }

  /**
   * Counted from the map, which matches the list as long as both are changed only through this
   * class.
   */
  public int recordCount() {
    return recordTable.size();
  }

  /**
   * Returns the live map. Changes made through it bypass the duplicate-name check and must be
   * mirrored in the record list.
   */
  public HashMap<String, RecordFormat> getRecordTable() {
    return recordTable;
  }

  /**
   * Returns the live list; it must stay in step with the map.
   */
  public ArrayList<RecordFormat> getRecordList() {
    return recordList;
  }

  public RecordFormat getRecord(String recordName) {
    return recordTable.get(recordName);
  }
}
