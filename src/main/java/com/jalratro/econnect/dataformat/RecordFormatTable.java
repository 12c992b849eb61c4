/*
 * Keeps record layouts in definition order, with a name map for lookup, and reads or writes them
 * as line-based text. loadFromStream walks the lines with a current record: a "::" header selects
 * or creates a record, and each later field line is appended to it or replaces a same-named field
 * in place. A record named as a parent must already be in the table when its child's header is
 * read. saveToStream writes the records in list order, with inherited fields as ordinary field
 * lines.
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
 * 資料記錄格式表，保存所有記錄格式描述並可由文字定義檔載入或儲存。
 * 支援以下功能：
 * 1. 記錄的繼承能力：以「父記錄;父記錄@記錄名稱=標籤」繼承父記錄的欄位。
 * 2. 記錄內部欄位別名能力：以「基本欄位@別名欄位=標籤;寬度」建立別名欄位。
 */
public class RecordFormatTable implements Serializable {

  private static final long serialVersionUID = -6776759287179703151L;

  public static final String RECORD_INDICATOR = "::"; // 如果字串開頭為此值，則代表開始一則記錄格式描述資訊

  /* 紀錄資料結構 */
  private HashMap<String, RecordFormat> recordTable = new HashMap<String, RecordFormat>(); // 記錄格式描述資料雜湊表物件，可以快速存取指定記錄格式描述物件
  /**
   * Holds the same records as recordTable, in insertion order, which is the order saveToStream
   * writes them.
   */
  private ArrayList<RecordFormat> recordList = new ArrayList<RecordFormat>(); // 記錄格式描述資料指標陣列物件

  public RecordFormatTable() {
  }

  /**
   * 由指定的 Stream 物件建立資料紀錄格式表
   */
  public RecordFormatTable(InputStream is) throws IOException, FormatException {
    this();
    loadFromStream(is);
  }

  /**
   * 由指定檔案建立資料記錄格式表
   */
  public RecordFormatTable(String filename) throws IOException, FormatException {
    this();
    loadFromFile(filename);
  }

  /**
   * 從 Stream 物件中讀取記錄格式資料，並解析形成資料模型的記錄格式資料物件結構
   *
   * @throws IOException
   *           讀取失敗
   * @throws FormatException
   *           資料格式錯誤
   */
  public void loadFromStream(InputStream is) throws IOException, FormatException {

    StringBuffer sbuf = new StringBuffer();

    /* Stream 輸入包裹器, 用以讀取每行資料模型定義資料 */
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    RecordFormat lastRecord = null;

    // An IOException from readLine ends loading and propagates. An exception while parsing a
    // single line is caught below and that line is skipped.
    while (null != (line = br.readLine())) {
      line = StringUtilities.utf8ToUnicode(line.trim(), sbuf);
      try {
        /* 去除字串中的定位字元 */
        int offset = 0;
        // The offset is not advanced after a removal, because the next character has moved into
        // that position; this way a run of tabs is fully removed.
        while ((offset = line.indexOf("\t", offset))>=0) {
          line = line.substring(0, offset) + line.substring(offset+1, line.length());
        }

        /* 處理有效的一列資料模型欄位及記錄描述 */
        if (line.length() == 0
              || (line.charAt(0) == ';')
              || (line.charAt(0) == '#')
              || ((line.length() >= 2) && (line.charAt(0) == '/') && (line
                    .charAt(1) == '/'))) {
          /* 空白列或註解資料 */
        } else if (line.length() > RECORD_INDICATOR.length()
              && (line.indexOf(RECORD_INDICATOR) == 0)) { // 記錄指示字串

          line = line.substring(RECORD_INDICATOR.length());
          // The fields under a refused header belong to no record.
          lastRecord = null;

          /* 尋找分隔字元 = 及繼承字元 @ 的位置 */
          int eqndx = -1, atndx = -1; 

          // The scan stops at the first '=', so only an '@' before it counts, and if there are
          // several the last one is used. In "::A;B@C=Customer" the parents are "A;B", the record
          // is "C" and the label is "Customer".
          for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '=') {
              eqndx = i;
              break;
            } else if (line.charAt(i) == '@') {
              atndx = i;
            }

          String parentList = null;
          String recordName;
          if (atndx >= 0) {
            parentList = line.substring(0, atndx);
            recordName = eqndx >= 0 ? line.substring(atndx + 1, eqndx) : line
                  .substring(atndx + 1);
          } else {
            // Without '@', an '=' in the first position is not taken as a separator, so "::=X"
            // names a record "=X" with no label.
            recordName = eqndx > 0 ? line.substring(0, eqndx) : line;
          }

          String recordLabel = eqndx > 0 ? line.substring(eqndx + 1) : null;
          RecordFormat[] parents = null;

          if (null != parentList) {
            /* 找出繼承的記錄名稱清單 */
            String[] parentNames = parentList.split(";");
            parents = new RecordFormat[parentNames.length];
            for (int i = 0; i < parentNames.length; i++) {
              parents[i] = getRecord(parentNames[i]);
              if (null == parents[i]) {
                throw new FormatException("Unknown parent record name: " + parentNames[i]);
              }
            }
          }

          /* 取得既有的記錄格式描述（用來處理重覆定義的情況） */
          lastRecord = getRecord(recordName);

          if (null == lastRecord) { // 本記錄目前無記錄格式描述物件
            /* 建立新的記錄格式、把記錄加到雜湊表及指標陣列內 */
            lastRecord = new RecordFormat(recordName, (null == recordLabel) ? recordName
                  : recordLabel, parents);

            recordTable.put(lastRecord.getName(), lastRecord);
            recordList.add(lastRecord);
          } else {
            if (null != recordLabel) {
              lastRecord.setLabel(recordLabel);
            }
            /* 若有繼承，則綁定父記錄與該記錄之間的繼承關係 */
            if (null != parentList) {
              /* 父記錄中尚未存在於目前記錄的欄位會被加到目前記錄中 */
              lastRecord.bindParents(parents);
            }
          }
        } else if (null != lastRecord) {
          /* 處理目前記錄內的欄位 */
          int eqndx = -1, atndx = -1;

          /* 尋找分隔字元 = 及別名字元 @ 的位置 */
          for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '=') {
              eqndx = i;
              break;
            } else if (line.charAt(i) == '@') {
              atndx = i;
            }

          RecordFieldFormat newField = null;

          // Alias lines take the form "base@alias=label;width". The base must already be a field
          // of the current record, and a missing or non-numeric width becomes -1, so the alias
          // keeps the base field's width.
          if (atndx >= 0) { // 為別名欄位
            String baseName = line.substring(0, atndx);
            String aliasName = eqndx >= 0 ? line.substring(atndx + 1, eqndx) : line
                  .substring(atndx + 1);

            String aliasSpec = eqndx >= 0 ? line.substring(eqndx + 1) : "";
            String[] aliasParts = aliasSpec.split(";");
            String aliasLabel = aliasParts.length > 0 ? aliasParts[0] : null;
            int aliasWidth;
            try {
              aliasWidth = Integer.parseInt(aliasParts.length > 1 ? aliasParts[1] : "-1");
            } catch (NumberFormatException nfe) {
              aliasWidth = -1; // 負值表示沿用基本欄位的寬度
            }

            /* 取得基本欄位 */
            RecordFieldFormat baseField = lastRecord.getField(baseName);
            if (null == baseField) {
              throw new FormatException("Unknown alias base field name: "
                    + baseName);
            }

            /* 建立別名欄位物件 */
            newField = new RecordFieldFormat(aliasName, (null == aliasLabel) ? aliasName
                  : aliasLabel, aliasWidth, baseField);
          } else if (eqndx > 0) { // 為一般欄位

            /* 建立欄位描述物件 */
            newField = new RecordFieldFormat(line.substring(0, eqndx) + ";"
                  + line.substring(eqndx + 1));
          }

          if (null != newField) {

            /* 檢查欄位名稱是否存於本記錄內 */
            RecordFieldFormat rff = lastRecord.getField(newField.getName());

            /* 如果欄位是第一次出現在本記錄，則將之加到本記錄內；若否，則將本欄位替換進去 */
            if (null == rff) {
              lastRecord.appendField(newField);
            } else { // 替換欄位（保留原位置）
              // Removing first and then inserting at the old index keeps the field's position,
              // because removal shifts later fields back by one. With the old field gone, the name
              // check in insertField passes.
              int fieldIndex = lastRecord.getFields().indexOf(rff);
              lastRecord.removeField(rff);
              lastRecord.insertField(newField, fieldIndex);
            }
          }
        }
      } catch (Exception e) {
        // A parse error does not stop loading: the line is printed to standard output and the next
        // line is read. If the failing line was a header, the current record was already cleared
        // before the error.
        System.out.println("Failed to parse data model line: " + line);
      }
    }
  }

  /**
   * 從指定檔名內讀取資料紀錄格式描述，並解析形成資料模型的紀錄格式資料物件結構
   *
   * @throws IOException
   *           讀取失敗
   * @throws FormatException
   *           資料格式錯誤
   */
  public void loadFromFile(String fileName) throws IOException, FormatException {
    // The file is closed once it has been read, or has failed to be.
    try (FileInputStream fis = new FileInputStream(fileName)) {
      loadFromStream(fis);
    }
  }

  /**
   * 將資料記錄格式描述資料儲存到 Stream 物件中
   *
   * @throws IOException
   *           寫入失敗
   */
  public void saveToStream(OutputStream os) throws IOException {

    String lineSeparator = System.getProperty("line.separator");

    StringBuffer sbuf = new StringBuffer();

    /* Stream 輸出包裹器 */
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

    // A blank line separates consecutive records.
    for (int i = 0; i < recordList.size(); i++) {
      RecordFormat record = recordList.get(i);
      if (i > 0) // 不是第一筆記錄
        bw.write(lineSeparator);

      /* 寫出記錄標籤資料 */
      bw.write(RECORD_INDICATOR + record.getName() + "=" + record.getLabel()
            + lineSeparator);

      /* 寫出記錄欄位格式資料清單 */
      for (int n = 0; n < record.fieldCount(); n++) {
        RecordFieldFormat rff = record.getFields().get(n);
        // Alias lines are written in the same "base@alias=label;width" form that loadFromStream
        // parses.
        if (rff.isAlias()) {
          bw.write(StringUtilities.unicodeToUtf8(rff.getAliasFor() + "@" + rff.getName() + "=" + rff.getLabel()
                + ";" + rff.getWidth() + lineSeparator, sbuf));
        } else {
          // The type is written as its numeric code, and the letter case as U, L or N.
          bw.write(StringUtilities.unicodeToUtf8(rff.getName() + "=" + rff.getLabel()
                + ";"
                + rff.getType()
                + ";"
                + rff.getLength()
                + ";"
                + rff.getDecimal()
                + ";"
                + rff.getWidth()
                + ";"
                + (rff.getCharacterCase() == CharacterCase.upperCase ? "U"
                      : rff.getCharacterCase() == CharacterCase.lowerCase ? "L"
                            : "N") + lineSeparator, sbuf));
        }
      }
    }
    // Closing the writer also closes the OutputStream passed in, so the caller cannot write to it
    // afterwards.
    bw.close();
  }

  /**
   * 將資料記錄格式描述資料儲存到指定之檔案中
   *
   * @throws IOException
   *           寫入失敗
   */
  public void saveToFile(String fileName) throws IOException {
    FileOutputStream fos = new FileOutputStream(fileName);
    saveToStream(fos);
    fos.close();
  }

  /** 新增記錄到表尾端 */
  public int appendRecord(RecordFormat record) throws FormatException {
    insertRecord(record, recordList.size());
    return recordList.size() - 1;
  }

  /** 新增記錄到指定位置 */
  public void insertRecord(RecordFormat record, int idx) throws FormatException {
    /* 檢查記錄名稱是否唯一 */
    if (recordTable.containsKey(record.getName())) {
      // Record names must be unique within the table; the check uses the name map.
      throw new FormatException(MessageFormat.format(
            "Duplicate record name ''{0}''.", record.getName()));
    }

    /* 記錄記錄格式描述到雜湊表內 */
    recordTable.put(record.getName(), record);

    /* 記錄記錄格式描述到指標陣列資料結構內 */
    recordList.add(idx, record);
  }

  /** 由記錄表中移除指定記錄 */
  public void removeRecord(RecordFormat record) {
    // Removes the record by name from the map and by identity from the list; its fields and their
    // owners are untouched.
    recordTable.remove(record.getName());
    recordList.remove(record);
  }

  public int recordCount() {
    // Counted from the name map, which matches recordList as long as records are added through
    // insertRecord or loadFromStream.
    return recordTable.size();
  }

  /**
   * The live map; changes made through it skip the uniqueness check and can leave the map and
   * recordList disagreeing.
   */
  public HashMap<String, RecordFormat> getRecordTable() {
    return recordTable;
  }

  /**
   * The live list, in the order saveToStream writes; changes made through it do not update
   * recordTable.
   */
  public ArrayList<RecordFormat> getRecordList() {
    return recordList;
  }

  public RecordFormat getRecord(String name) {
    return recordTable.get(name);
  }

}
