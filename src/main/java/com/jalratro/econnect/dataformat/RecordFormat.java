/*
 * Holds one record's ordered field list, a name-keyed map of the same fields, a running total of
 * field lengths, and a flag that stays true only while every field has a fixed size. insertField
 * and removeField keep the list, map, length, flag and each field's owner in step; appendField,
 * bindParents, clearFields and clone all go through them. Inheritance is applied when bound: the
 * parents' fields are cloned in, and later changes to a parent do not reach the child.
 */
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordFormat implements Serializable {

  private static final long serialVersionUID = -4539615345286264924L;

  public static final int MAX_LENGTH_OF_NAME = 30;

  private String name; // 記錄名稱
  private String label; // 記錄標籤
  private boolean fixed; // 是否為固定格式的資料記錄
  private int length; // 記錄長度
  private HashMap<String, RecordFieldFormat> fieldsByName = new HashMap<String, RecordFieldFormat>(); // 雜湊欄位物件
  private ArrayList<RecordFieldFormat> fields = new ArrayList<RecordFieldFormat>(); // 指標陣列

  /* 共通初始化作業 */
  private void initialize(String name, String label,  RecordFormat[] parents)
        throws FormatException {

    // Reset so that a record with no fields has length 0 and counts as fixed.
    this.length = 0;

    if (name.length() > MAX_LENGTH_OF_NAME) {
      throw new FormatException(MessageFormat.format(
            "Record name ''{0}'' exceeds length limit", name));
    }

    this.name = name;
    this.label = label;

    /* 設定為固定格式的資料記錄 */
    this.fixed = true;

    /* 清空欄位物件雜湊表及指標陣列資料結構 */
    fieldsByName.clear();
    fields.clear();

    if (null != parents)
      bindParents(parents);
  }

  /* 由分號分隔字串建立記錄物件（只有第一及第二個部份有效）*/
  public RecordFormat(String spec) throws FormatException {
    /* 以;字元分開字串 */
    String[] specParts = spec.split(";");

    // Only the name and label are read; an absent label becomes an empty string.
    String name = specParts.length > 0 ? specParts[0].trim() : ""; // 記錄名稱
    String label = specParts.length > 1 ? specParts[1].trim() : "";
    initialize(name, label, null);
  }

  /* 由各別分開的記錄資訊建立新的記錄格式物件 */
  public RecordFormat(String name, String label) throws FormatException {
    this(name, label, null);
  }

  /* 由各別分開的記錄資訊建立新的記錄格式物件, 附帶繼承資訊 */
  public RecordFormat(String name, String label, RecordFormat[] parents)
        throws FormatException {

    initialize(name, label, parents);
  }

  /* 綁定記錄的繼承關係 */
  public void bindParents(RecordFormat[] parents) {
    // Parents are scanned in array order and any name already present is skipped. So the first
    // parent that defines a name wins, and the record's own fields are never replaced.
    for (RecordFormat parent : parents) {
      for (RecordFieldFormat rff : parent.getFields()) {
        if (!fieldsByName.containsKey(rff.getName())) {
          this.appendField((RecordFieldFormat) rff.clone());
        }
      }
    }
  }

  public int appendField(RecordFieldFormat rff) throws FormatException {
    insertField(rff, fields.size());
    return fields.size() - 1; // 回傳新增欄位的順序編號
  }

  /* 紀錄新增欄位函數 */
  public void insertField(RecordFieldFormat rff, int idx)
        throws FormatException {

    /* 檢查欄位名稱是否唯一 */
    if (fieldsByName.containsKey(rff.getName())) {
      throw new FormatException(MessageFormat.format(
            "Duplicate field name ''{0}''.", rff.getName()));
    }

    /* 如果該欄位物件隸屬於其他紀錄，則將之移除 */
    if (null != rff.owner) {
      // A field belongs to at most one record, so it is detached from its previous owner first.
      // The duplicate check runs before this, so a refused field stays where it was.
      rff.owner.removeField(rff);
    }

    /* 記錄欄位物件到雜湊表內 */
    fieldsByName.put(rff.getName(), rff);

    /* 記錄欄位物件到指標陣列資料結構內 */
    fields.add(idx, rff);

    /* 增加記錄長度 */
    length += rff.getLength();

    /* 建立雙向參照關係 */
    rff.owner = this;

    /* 設定記錄的固定格式標識 */
    fixed = fixed && rff.isFixed();
  }

  public void removeField(RecordFieldFormat rff) {
    /* 扣除記錄長度 */
    length -= rff.getLength();

    /* 從記錄中刪除該欄位的參照 */
    fieldsByName.remove(rff.getName());
    fields.remove(rff);

    /* 移除雙向參照關係 */
    rff.owner = null;

    /* 重設記錄的固定格式標識 */
    fixed = true;
    // Recomputed from the remaining fields, because removing the only variable-size field makes
    // the record fixed again; the scan stops at the first non-fixed field.
    for (int i = 0; i < fields.size(); i++) {
      fixed = fixed && fields.get(i).isFixed();
      if (!fixed)
        break;
    }
  }

  public void clearFields() {
    // Walks backwards so that each removal leaves the indices still to visit unchanged.
    for (int i = fields.size() - 1; i >= 0; i--) {
      removeField(fields.get(i));
    }
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getLength() {
    return length;
  }

  public boolean isFixed() {
    return fixed;
  }

  public int fieldCount() {
    return fields.size();
  }

  /**
   * This is the live list, not a copy; adding or removing through it skips the map, length, flag
   * and owner updates.
   */
  public ArrayList<RecordFieldFormat> getFields() {
    return fields;
  }

  public RecordFieldFormat getField(String name) {
    return fieldsByName.get(name);
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // Fields are cloned into a new record without parents. Inherited fields are already copies, so
    // the clone has the same layout, and each field is owned by the clone.
    RecordFormat target = new RecordFormat(name, label);
    for (int i = 0; i < fields.size(); i++) {
      target.appendField((RecordFieldFormat) fields.get(i).clone());
    }
    return target;
  }

}
