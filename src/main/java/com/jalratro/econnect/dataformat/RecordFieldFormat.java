/*
 * Describes one field of a record layout: its name, label, type code, length, decimal places,
 * display width and letter case, and, for an alias, the name of its base field. Every constructor
 * ends in initialize, which checks the name and forces length and decimal to fit the type, so a
 * built object holds adjusted values. A field can be built from a semicolon spec string, from
 * separate values, or as an alias that copies another field's storage attributes. RecordFormat
 * sets and clears the owner reference when it inserts or removes the field, and getIndex and
 * getOrdinal read the owner's field list.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.DataModel;

import java.io.Serializable;
import java.text.MessageFormat;

public class RecordFieldFormat implements Serializable {

  private static final long serialVersionUID = -390390899634704066L;

  /* 各項屬性的極大值 */
  public static final int MAX_LENGTH_OF_NAME = 60;
  public static final int MAX_SIZE_OF_NUMBER = 32;
  public static final int MAX_SIZE_OF_DECIMAL = 32;
  /* 數字欄位類型的建議屬性值 */
  public static final int SIZE_OF_DOUBLE = 20;
  public static final int DECIMAL_OF_DOUBLE = 6;
  public static final int SIZE_OF_INTEGER = 15;
  /* 文字欄位及二進位欄位類型的極大長度 */
  public static final int MAX_LENGTH_OF_CHAR = 32767;
  public static final int MAX_LENGTH_OF_BINARY = 2147483647;


  /* 欄位型別 */
  public static final int TYPE_NUMBER = 1;       // 數字格式
  public static final int TYPE_DATE = 11;        // 日期格式
  public static final int TYPE_TIME = 12;        // 時間格式
  public static final int TYPE_TIMESTAMP = 13;   // 日期时间格式
  public static final int TYPE_CHAR = 21;        // 固定長度字元格式
  public static final int TYPE_VARCHAR = 22;     // 不定長度字元格式
  public static final int TYPE_CLOB = 23;        // 字元大塊物件, 文字型別
  public static final int TYPE_BINARY = 31;      // 固定長度二進位格式
  public static final int TYPE_VARBINARY = 32;   // 不定長度二進位格式
  public static final int TYPE_BLOB = 33;        // 二进位大塊物件型別
  public static final int TYPE_OBJECT = 41;      // 物件序列化欄位資料型別

  /**
   * Package-private so that RecordFormat can set it in insertField and clear it in removeField; it
   * is null while the field belongs to no record.
   */
  RecordFormat owner; // 本欄位所屬的記錄格式描述資料
  private String name; // 欄位名稱
  private String label; // 欄位標籤
  private int type; // 欄位型別
  private int length; // 欄位長度
  private int decimal; // 欄位小數位
  private int width; // 欄位寬度
  private CharacterCase characterCase; // 字元大小寫屬性

  /**
   * Non-null only for fields built by the alias constructor or cloned from one; RecordFormatTable
   * writes it back as the "base@alias" form.
   */
  private String aliasFor = null; // 別名欄位所指向的基本欄位名稱

  /* 取得欄位型別描述 */
  public String getTypeDescription() {
    return DataType.getDescription(type);
  }

  /*
   * 檢查並設定欄位格式描述資訊，依欄位型別調整長度及小數位
   */
  private void initialize(String name, String label, int type, int length,
        int decimal, int width, CharacterCase characterCase) throws FormatException {

    // The name must be 1 to 60 characters long.
    if (1 > name.length()) {
      throw new FormatException("Missing field name.");
    } else if (MAX_LENGTH_OF_NAME < name.length()) {
      throw new FormatException(MessageFormat.format(
            "Field name ''{0}'' exceeds length limit.", name));
    }

    switch (type) {
    // For numbers, a length of 0 asks for defaults: length becomes 20, and a decimal of 0 or less
    // becomes 6. So (0, 2) gives (20, 2) and (0, 0) gives (20, 6). With a length given, a negative
    // decimal is raised to 0, and (10, 12) is refused because decimal exceeds length.
    case TYPE_NUMBER:
      if (0 == length) { // 只處理預留為 0 的格式
        length = SIZE_OF_DOUBLE;
        if (0 >= decimal) {
          decimal = DECIMAL_OF_DOUBLE;
        }
      }
      if (1 > length) {
        throw new FormatException(name+": Invalid field length.");
      }
      if (0 > decimal) {
        decimal = 0;
      }
      if (decimal > MAX_SIZE_OF_DECIMAL) {
        throw new FormatException(MessageFormat.format(
            name+": Field decimal {0} exceeds limit.", decimal));
      }
      if (decimal > length) {
        throw new FormatException(
              name+": Field decimal can not be greater than field length.");
      }
      break;
    // Date and time types ignore the supplied length and take the digit count of their pattern.
    case TYPE_DATE:
      length = 8; // yyyyMMdd
      decimal = 0;
      break;
    case TYPE_TIME:
      length = 6; // HHmmss
      decimal = 0;
      break;
    case TYPE_TIMESTAMP:
      length = 14; // yyyyMMddHHmmss
      decimal = 0;
      break;
    case TYPE_CHAR:
      if (1 > length) {
        throw new FormatException(name+": Invalid field length.");
      }
      decimal = 0;
      break;
    case TYPE_VARCHAR:
      if (1 > length) {
        throw new FormatException(name+": Invalid field length.");
      }
      decimal = 0;
      break;
    // Large-object and serialized types get length 0, so they add nothing to the owning record's
    // length.
    case TYPE_CLOB: // 文字型大容量物件
      length = 0;
      decimal = 0;
      break;
    case TYPE_BINARY:
      if (1 > length) {
        throw new FormatException(name+": Invalid field length.");
      }
      decimal = 0;
      break;
    case TYPE_VARBINARY:
      if (1 > length) {
        throw new FormatException(name+": Invalid field length.");
      }
      decimal = 0;
      break;
    case TYPE_BLOB: // 二進制大容量物件
      length = 0;
      decimal = 0;
      break;
    case TYPE_OBJECT: // 物件序列化類型欄位資料
      length = 0;
      decimal = 0;
      break;
    default:
      throw new FormatException(name+": Invalid field type: "+type+".");
    }

    this.name = name;
    // A null label falls back to the name; an empty label is kept as it is.
    if (null != label) {
      this.label = label;
    } else {
      this.label = name;
    }
    this.type = type;
    this.length = length;
    this.decimal = decimal;

    // A negative width asks for a derived value: the larger of the label's byte count in the
    // platform charset and the length capped at 30. Label "Amount" with length 20 gives 20; label
    // "Memo" on a length-0 CLOB gives 4.
    if (0 > width) {
      this.width = Math.max(this.label.getBytes().length,
            Math.min(this.length, 30)); // 欄位寬度建議值
    } else {
      this.width = width;
    }

    this.characterCase = characterCase;
  }

  /* 由分號分隔字串建立欄位物件（以「記錄名稱.欄位名稱」形式時，複製該欄位的格式）*/
  public RecordFieldFormat(String spec) throws FormatException {
    /* 準備欄位資料 */
    String name, label;
    int type, length, decimal, width;
    CharacterCase characterCase;
    String part;

    /* 找到句點 */
    int semicolonOffset = spec.indexOf(';');
    // Only the text before the first semicolon is searched for a dot, so a dot in the label or a
    // later part does not make the spec a reference. "Cust.Id;x" looks up record "Cust" and field
    // "Id", and ";x" is dropped.
    String reference = semicolonOffset >= 0 ? spec.substring(0, semicolonOffset) : spec;
    int dotOffset = reference.indexOf('.'); // 句點前後分別為記錄名稱及欄位名稱

    // A dot in the name part makes the spec a "record.field" reference: every attribute is copied
    // from that field in the default DataModel's table, which must already hold the record. The
    // copy is not marked as an alias.
    if (dotOffset >= 0) { // 指向另一欄位
      spec = reference;
      /* 取得另一欄位格式物件 */
      RecordFormat recordFormat = DataModel.getDefault().getFormatTable()
            .getRecord(spec.substring(0, dotOffset));
      if (null == recordFormat) {
        throw new FormatException(spec.substring(0, dotOffset)
              +": Invalid record name.");
      }
      RecordFieldFormat rff = recordFormat.getField(spec
            .substring(dotOffset + 1));
      if (null == rff) {
        throw new FormatException(spec.substring(dotOffset + 1)
              +": Invalid field name in record "
              +spec.substring(0, dotOffset)+".");
      }

      /* 取得各項格式屬性值 */
      name = rff.name;
      label = rff.label;
      type = rff.type;
      length = rff.length;
      decimal = rff.decimal;
      width = rff.width;
      characterCase = rff.characterCase;
    } else { // 僅指到本欄位, 依結構分解
      /* 以;字元分開字串 */
      String[] specParts = spec.split(";");

      // Parts follow the order name;label;type;length;decimal;width;case and are trimmed. A
      // missing length or decimal becomes 0. A missing width becomes -1, so initialize derives it.
      part = specParts.length > 0 ? specParts[0].trim() : "";
      name = part;
      part = specParts.length > 1 ? specParts[1].trim() : "";
      label = part;
      part = specParts.length > 2 ? specParts[2].trim() : "";
      type = DataType.getType(part);
      part = specParts.length > 3 ? specParts[3].trim() : "";
      try {
        length = Integer.parseInt(part.length() == 0 ? "0" : part);
      } catch (NumberFormatException nfe) {
        throw new FormatException(name+": Invalid field length.");
      }
      part = specParts.length > 4 ? specParts[4].trim() : "";
      try {
        decimal = Integer.parseInt(part.length() == 0 ? "0" : part);
      } catch (NumberFormatException nfe) {
        throw new FormatException(name+": Invalid field decimal.");
      }
      part = specParts.length > 5 ? specParts[5].trim() : "";
      try {
        width = Integer.parseInt(part.length() == 0 ? "-1" : part);
      } catch (NumberFormatException nfe) {
        throw new FormatException(name+": Invalid field width.");
      }
      part = specParts.length > 6 ? specParts[6].trim() : "";
      // The match ignores letter case, so "u" and "l" work too; anything else, including the "N"
      // that saveToStream writes, gives normal.
      if (part.equalsIgnoreCase("U")) {
        characterCase = CharacterCase.upperCase;
      } else if (part.equalsIgnoreCase("L")) {
        characterCase = CharacterCase.lowerCase;
      } else {
        characterCase = CharacterCase.normal;
      }
    }

    // Both branches pass through initialize, so a referenced field's copied values are checked
    // again.
    initialize(name, label, type, length, decimal, width,  characterCase);
  }

  /* 由各別分開的欄位資訊建立新的欄位格式物件 */
  public RecordFieldFormat(String name, String label, int type, int length,
        int decimal, int width,  CharacterCase characterCase)
        throws FormatException {

    initialize(name, label, type, length, decimal, width,  characterCase);
  }

  /* 由典型欄位資訊建立新的欄位格式物件 */
  public RecordFieldFormat(String name, String label, int type, int length,
        int decimal) throws FormatException {

    this(name, label, type, length, decimal, -1, CharacterCase.normal);
  }

  /** 建立別名欄位 */
  public RecordFieldFormat(String name, String label, int width,
        RecordFieldFormat rff) throws FormatException {

    // A negative width keeps the base field's width. The alias takes type, length, decimal and
    // case from the base but has its own name and label.
    this(name, label, rff.type, rff.length, rff.decimal, width < 0 ? rff.width
          : width, rff.characterCase);
    // Set after the chained constructor returns, because initialize does not touch aliasFor.
    this.aliasFor = rff.getName();
  }

  public RecordFormat getOwner() {
    return owner;
  }

  public int getIndex() {
    // Returns -1 for a field with no owner; otherwise it is the position in the owner's ordered
    // list.
    return null == owner ? -1 : owner.getFields().indexOf(this);
  }

  public String getName() {
    return name;
  }

  /**
   * Renaming does not update the owner's name map, which stays keyed by the name used when the
   * field was inserted.
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getType() {
    return type;
  }

  public int getLength() {
    return length;
  }

  public int getDecimal() {
    return decimal;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Unlike the constructors, a negative width here is stored as it is and not derived.
   */
  public void setWidth(int width) {
    this.width = width;
  }

  public CharacterCase getCharacterCase() {
    return characterCase;
  }

  public boolean isAlias() {
    if (null != aliasFor)
      return true;
    else
      return false;
  }

  public String getAliasFor() {
    return aliasFor;
  }

  /**
   * Unlike getIndex, this dereferences owner, so the field must belong to a record.
   */
  public int getOrdinal() {
    return owner.getFields().indexOf(this);
  }

  /**
   * Six of the eleven types have a fixed size; one variable-size field makes the whole
   * RecordFormat non-fixed.
   */
  public boolean isFixed() {
    if (TYPE_NUMBER == type
       || TYPE_DATE == type
       || TYPE_TIME == type
       || TYPE_TIMESTAMP == type
       || TYPE_CHAR == type
       || TYPE_BINARY == type)
      return true;
    else
      return false;
  }

  /**
   * Compares only storage attributes; name, label, width, case and alias status are ignored, so an
   * alias matches its base field.
   */
  public boolean isSameAs(RecordFieldFormat other) {
    if (type == other.type && length == other.length && decimal == other.decimal)
      return true;
    else
      return false;
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // Rebuilt through the full constructor, so the values are checked again and the copy starts
    // with no owner. FormatException is unchecked, which is why clone can call the constructor
    // without declaring it.
    RecordFieldFormat target = new RecordFieldFormat(name, label, type, length,
          decimal, width,  characterCase);
    target.aliasFor = this.aliasFor;
    return target;
  }
}
